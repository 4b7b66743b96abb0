/*
 * An EditText that shows a clear icon at its right edge while it is focused and holds non-blank
 * text, and empties the field when that icon is tapped. In init the view registers itself as its
 * own touch, focus and text listener. The overridden setters only store any outside listener,
 * which is then called after the view's own handling instead of replacing it. Focus and text
 * changes decide whether the icon shows, through setClearIconVisible, and onTouch uses whether the
 * right drawable is present to decide if a tap hits the icon. After a clear, the optional Listener
 * hears didClearText.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;

public class FontClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener,
        TextWatcher {
    /**
     * The icon to show: the right drawable from the layout, or else a platform default. It is kept
     * while hidden so it can be put back.
     */
    private Drawable clearIcon;
    /**
     * Outside touch listener; it gets every event that the icon does not consume.
     */
    private OnTouchListener touchListener;
    /**
     * Outside focus listener, called after icon visibility has been updated.
     */
    private OnFocusChangeListener focusListener;
    private String fontName, fontNameBold;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void didClearText();
    }

    public FontClearableEditText(Context context) {
        super(context);
        init();
    }

    public FontClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
        init();
    }

    public FontClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
        init();
    }

    /**
     * Reads fontName and fontNameBold from the FontTextView styleable, but applies only fontName,
     * as a FONT_FACE enum name resolved through FontManager. A name with no matching constant
     * makes valueOf throw, and the catch keeps the default typeface. The TypedArray is recycled
     * after reading.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        fontName = values.getString(R.styleable.FontTextView_fontName);
        fontNameBold = values.getString(R.styleable.FontTextView_fontNameBold);
        if (fontName != null) {
            try {
                setTypeface(FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontName)));
            } catch (Exception e) {
            }
        }
        values.recycle();
    }

    public String getFontNameBold() {
        return fontNameBold;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Stores the listener instead of registering it, because init registered this view through
        // super; registering here would replace the icon handling.
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        focusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Index 2 is the right drawable, which is present only while the icon is visible, so a
        // hidden icon never intercepts touches.
        if (getCompoundDrawables()[2] != null) {
            float clearButtonStart;
            float clearButtonEnd;

            // The hit area is the icon's intrinsic width to the left of the right padding edge.
            // For example, width 400, padding 16 and icon 48 give any x above 336; y is not
            // checked.
            clearButtonEnd = getWidth() - getPaddingRight();
            clearButtonStart = (clearButtonEnd - clearIcon.getIntrinsicWidth());
            if (event.getX() > clearButtonStart) {
                // The clear happens only on ACTION_UP, but returning true for DOWN and MOVE as
                // well keeps the whole gesture away from the text and the outside listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // setText("") triggers onTextChanged, which hides the icon while the field is
                    // focused.
                    setText("");
                    if (listener != null)
                        listener.didClearText();
                }
                return true;
            }
        }
        // Returning false without an outside listener lets the EditText's own touch handling run,
        // so cursor placement still works.
        if (touchListener != null)
            return touchListener.onTouch(v, event);
        else
            return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus hides the icon, and so does whitespace-only text, which counts as empty.
        setClearIconVisible(hasFocus && getText().toString().trim().length() > 0);
        if (focusListener != null)
            focusListener.onFocusChange(v, hasFocus);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the icon while focused with non-blank text and hides it once the text is blank.
        if (isFocused()) {
            final String text =s.toString().trim();
            setClearIconVisible(text.length() > 0);
        }
    }

    private void init() {
        // Compound drawables come in left, top, right, bottom order.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null)
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set once here
        // or the icon has no size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Starts hidden; after this, visibility follows focus and text changes.
        setClearIconVisible(false);
        // These use super because the overridden setters only store listeners and would not
        // register this view.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable imgRight = visible ? clearIcon : null;
        // Leaves the left, top and bottom drawables as they are and replaces only the right one.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], imgRight, getCompoundDrawables()[3]);
    }
}
