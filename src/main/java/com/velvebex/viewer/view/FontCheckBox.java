/*
 * CheckBox that reads fontName, fontNameBold and textId from the FontTextView styleable in its
 * attribute-set constructors, applying the font face and label. The context-only constructor skips
 * parsing.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;

public class FontCheckBox extends CheckBox {

    private String fontName;
    private String fontNameBold;
    private String textId;

    public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context,attrs);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public FontCheckBox(Context context) {
        super(context);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);

        fontName = values.getString(R.styleable.FontTextView_fontName);
        fontNameBold = values.getString(R.styleable.FontTextView_fontNameBold);
        textId = values.getString(R.styleable.FontTextView_textId);

        // A name missing from FontManager.FONT_FACE throws in valueOf; the exception is swallowed
        // and the default typeface stays.
        if (fontName != null) {
            try {
                this.setTypeface(FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontName)));
            } catch (Exception e) {
            }
        }

        // The label is looked up by resource name and set from that identifier directly, without
        // Language.getString, so it comes from the standard resources.
        if (textId != null)
            this.setText(context.getResources().getIdentifier(textId, "string",
                    context.getPackageName()));

        values.recycle();
    }

    public String getFontNameBold() {
        return fontNameBold;
    }

}
