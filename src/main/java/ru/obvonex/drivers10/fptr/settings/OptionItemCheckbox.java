/*
 * A boolean setting that remembers its first assigned value in order to tell whether it changed;
 * its string form is "true" or "false", and any other string parses as false.
 */
package ru.obvonex.drivers10.fptr.settings;

/** A yes/no setting, stored in the settings JSON as a boolean. */
public class OptionItemCheckbox extends OptionItem {
    private boolean checked;
    private Boolean firstValue = null;

    public OptionItemCheckbox(String key, String text, String textHint) {
        super(key, text, textHint);
        type = itemType.itCheckBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Only the first assignment, such as loading the stored value, becomes the baseline for
        // isValueChanged.
        if (firstValue == null)
            firstValue = checked;
        this.checked = checked;
    }

    @Override
    public String getValueAsString() {
        return String.valueOf(checked);
    }

    @Override
    public void setValueAsString(String value) {
        setChecked(Boolean.parseBoolean(value));
    }

    @Override
    public boolean isValueChanged() {
        // Before any value is set this reports no change, and setting the first value back again
        // also reads as unchanged.
        return firstValue != null && firstValue != checked;
    }
}
