/*
 * A TextView that, when inflated with attributes, applies a FontManager typeface named by fontName
 * and a localized text named by textId. fontNameBold is only stored and returned by its getter.
 * The one-argument constructor reads no attributes.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.util.Language;

public class FontTextView extends TextView {

    String TAG = this.getClass().getName();
    private String fontName, fontNameBold, textId;
    Context context;

    public FontTextView(Context context){
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }
    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        fontName = values.getString(R.styleable.FontTextView_fontName);
        fontNameBold = values.getString(R.styleable.FontTextView_fontNameBold);
        // textId is a string resource name that getIdentifier resolves in the app package. Because
        // this runs after the super constructor, the text from Language.getString replaces any
        // android:text set in the layout.
        textId = values.getString(R.styleable.FontTextView_textId);
        if (fontName != null){
            try {
                // A name that matches no FONT_FACE constant makes valueOf throw, and the catch
                // leaves the default typeface.
                setTypeface(FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontName)));
            } catch (Exception e) {
            }
        }
        if (textId != null)
            setText(Language.getString(context,context.getResources().getIdentifier(textId, "string", context.getPackageName())));
        values.recycle();
    }
    public String getFontNameBold(){
        return fontNameBold;
    }
}
