package net.jayschwa.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Stand-in for the slider preference library (not served): a preference whose dialog holds a
 * SeekBar. It stores a float from 0 to 1 under its key. OK asks the change listener first and
 * stores the new value only if the listener accepts it.
 */
public class SliderPreference extends DialogPreference {

    /**
     * Number of SeekBar steps between 0 and 1.
     */
    private static final int STEPS = 100;

    private float value;
    private SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The current value, from 0 to 1.
     */
    public float getValue() {
        return value;
    }

    /**
     * android:defaultValue is read as a float.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index) {
        return attributes.getFloat(index, 0);
    }

    /**
     * Takes the stored value, or stores the default when nothing is stored yet.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedFloat(value);
        } else {
            value = (Float) defaultValue;
            persistFloat(value);
        }
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        int padding = Math.round(24 * getContext().getResources().getDisplayMetrics().density);
        seekBar.setPadding(padding, padding, padding, padding);
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round(value * STEPS));
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        float newValue = (float) seekBar.getProgress() / STEPS;
        if (callChangeListener(newValue)) {
            value = newValue;
            persistFloat(value);
        }
    }
}
