package com.lorsalix.backuphelper.Cleaner.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.lorsalix.backuphelper.R;

/**
 * A CheckBox that shows one of three states by swapping its button drawable. The inherited checked
 * flag is true only in STATUS_CHECKED, so the halftone state reads as unchecked to CheckBox
 * callers.
 */
public class ThreeStatusCheckBox extends CheckBox {
    
    private static final String TAG = ThreeStatusCheckBox.class.getSimpleName();
    
    /**
     * The status values are distinct bits, but setCheckStatus accepts only one of them at a time.
     */
    public static final int STATUS_CHECKED = 1;
    public static final int STATUS_UNCHECKED = 2;
    public static final int STATUS_HALFTONE = 4;
    
    /**
     * 0 while the base constructor runs, which calls setChecked before the drawables are read.
     */
    private int checkStatus;
    
    private Drawable checkedDrawable, uncheckedDrawable, halftoneDrawable;
    
    public ThreeStatusCheckBox(Context context) {
        this(context, null);
    }
    
    public ThreeStatusCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }
    
    public ThreeStatusCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ThreeStatusCheckBox);
        try {
            // Attributes are read by index 0..2 within R.styleable.ThreeStatusCheckBox, so that
            // order must stay checked, unchecked, halftone.
            checkedDrawable = typedArray.getDrawable(0);
            uncheckedDrawable = typedArray.getDrawable(1);
            halftoneDrawable = typedArray.getDrawable(2);
        } finally {
            if(typedArray != null) {
                typedArray.recycle();
            }
        }
        
        // The status follows the checked flag the base constructor set from android:checked.
        // Without a drawable for that status, the style's default button stays in place until a
        // status is set.
        checkStatus = isChecked() ? STATUS_CHECKED : STATUS_UNCHECKED;
        Drawable buttonDrawable = isChecked() ? checkedDrawable : uncheckedDrawable;
        if(buttonDrawable != null) {
            setButtonDrawable(buttonDrawable);
        }
    }
    
    
    @Override
    public void setChecked(boolean checked) {
        // Called by the base constructor: only the checked flag is set, the button is kept.
        if(0 == checkStatus) {
            super.setChecked(checked);
            return;
        }
        setCheckStatus(checked ? STATUS_CHECKED : STATUS_UNCHECKED);
    }
    
    public int getCheckStatus() {
        return checkStatus;
    }
    
    /**
     * Any value other than the three constants is ignored, and drawable, status and checked flag
     * are left unchanged. A drawable missing from the attributes is passed on as null.
     */
    public void setCheckStatus(int checkStatus) {
        Drawable buttonDrawable;
        switch (checkStatus) {
            case STATUS_CHECKED:
                buttonDrawable = checkedDrawable;
                break;
            case STATUS_UNCHECKED:
                buttonDrawable = uncheckedDrawable;
                break;
            case STATUS_HALFTONE:
                buttonDrawable = halftoneDrawable;
                break;
            default:
                return;
        }
        setButtonDrawable(buttonDrawable);
        this.checkStatus = checkStatus;
        // The field is set before super.setChecked, because CheckBox may call back into the
        // overridden setChecked and would otherwise see a stale status.
        super.setChecked(STATUS_CHECKED == checkStatus ? true : false);
    }
    
}
