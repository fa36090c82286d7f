package ru.obvonex.drivers10.fptr.settings;

/** A whole-number setting edited in the list row, optionally limited to a range (-1: no limit). */
public class OptionItemNumericEdit extends OptionItemLineEdit {
    private int min = -1;
    private int max = -1;

    public OptionItemNumericEdit(String key, String text, String textHint) {
        super(key, text, textHint);
        type = itemType.itNumericEdit;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
