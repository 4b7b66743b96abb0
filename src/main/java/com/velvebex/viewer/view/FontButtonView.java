/*
 * Button that applies a font face and a translated label given as XML attributes of the
 * FontTextView styleable. Only the attribute-set constructors parse them; the context-only
 * constructor leaves the defaults.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.util.Language;

public class FontButtonView extends Button {

    Context context;
    private String fontName;
    private String fontNameBold;
    private String textId;
    String TAG = this.getClass().getName();

    public FontButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    public FontButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public FontButtonView(Context context) {
        super(context);
    }

    /**
     * fontName must match a FontManager.FONT_FACE constant; an unknown name makes valueOf throw,
     * which is caught, so the default typeface stays. textId is a string resource name resolved at
     * runtime through getIdentifier and passed to Language.getString. fontNameBold is only stored
     * for the getter.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);

        fontName = values.getString(R.styleable.FontTextView_fontName);
        fontNameBold = values.getString(R.styleable.FontTextView_fontNameBold);
        textId = values.getString(R.styleable.FontTextView_textId);

        if (fontName != null) {
            try {
                this.setTypeface(FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontName)));
            } catch (Exception e) {
            }
        }

        if (textId != null)
            this.setText(Language.getString(context,
                    context.getResources().getIdentifier(textId, "string",
                            context.getPackageName())));

        // The TypedArray is recycled only after all three values are read.
        values.recycle();
    }

    public String getFontNameBold() {
        return fontNameBold;
    }
}
