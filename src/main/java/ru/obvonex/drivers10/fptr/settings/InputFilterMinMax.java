/*
 * Rejects edits to a numeric field whose resulting text could not be completed into a whole number
 * between min and max.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.text.InputFilter;
import android.text.Spanned;

/** Accepts an edit only while the resulting text is a whole number within [min, max], or the leading digits of one. */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit: the kept prefix, then the inserted
        // characters, then the kept suffix.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // An emptied field is allowed so the user can clear it before typing.
        if (result.isEmpty())
            return null;
        try {
            int value = Integer.parseInt(result);
            if ((value >= min && value <= max) || canGrowIntoRange(value))
                return null;
        } catch (NumberFormatException ignored) {
        }
        // Returning an empty string drops the inserted characters, while returning null keeps the
        // edit.
        return "";
    }

    private boolean canGrowIntoRange(int value) {
        // Zero and negative values are accepted only when they already lie within the range.
        if (value <= 0)
            return false;
        long low = value;
        long high = value;
        // Each pass adds one more digit. With min 100 and max 500, typing 5 tries 5–5, then 50–59,
        // then 500–599, which reaches 100, so the 5 is kept.
        while (low <= max) {
            if (high >= min)
                return true;
            low = low * 10;
            high = high * 10 + 9;
        }
        return false;
    }
}
