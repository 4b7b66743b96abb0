/*
 * A RadioButton that, when inflated with attributes, sets its typeface from the fontName attribute
 * through FontManager's FONT_FACE enum. Created in code without attributes, it keeps the default
 * typeface.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;

public class FontRadioButton extends RadioButton {

    private String fontName;

    public FontRadioButton(Context context){
        super(context);
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }
    public FontRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        fontName = values.getString(R.styleable.FontTextView_fontName);
        // If fontName is missing the default stays; a value that names no FONT_FACE constant
        // throws from valueOf, which is caught and ignored with the same result.
        if (fontName != null){
            try {
                setTypeface(FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontName)));
            } catch (Exception e) {
            }
        }
        // Hands the TypedArray back to the framework; it must not be read after this.
        values.recycle();
    }

}
