/*
 * An EditText that, when inflated with XML attributes, applies a FontManager typeface named by
 * fontName and a localized hint named by hintId. fontNameBold is only stored and returned by its
 * getter. The one-argument constructor reads no attributes, so it keeps the default typeface and
 * hint.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.util.Language;

public class FontEditText extends EditText {

    String TAG = this.getClass().getName();
    private String fontName, fontNameBold, hintId;
    Context context;

    public FontEditText(Context context){
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }
    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        fontName = values.getString(R.styleable.FontTextView_fontName);
        fontNameBold = values.getString(R.styleable.FontTextView_fontNameBold);
        // hintId holds a string resource name, not a numeric id. It is resolved with getIdentifier
        // in the app package, and the text is fetched through Language.getString.
        hintId = values.getString(R.styleable.FontTextView_hintId);
        if (fontName != null){
            try {
                // An unknown font name makes valueOf throw; the exception is swallowed and the
                // default typeface stays.
                setTypeface(FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontName)));
            } catch (Exception e) {
            }
        }
        if (hintId != null)
            setHint(Language.getString(context,context.getResources().getIdentifier(hintId, "string", context.getPackageName())));
        // Recycled only after every attribute has been read, since the TypedArray must not be used
        // afterwards.
        values.recycle();
    }
    public String getFontNameBold(){
        return fontNameBold;
    }
}
