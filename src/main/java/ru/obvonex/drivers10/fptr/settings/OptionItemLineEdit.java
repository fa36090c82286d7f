/*
 * Holds a text setting's value and remembers the first value assigned, so isValueChanged reports
 * any later edit. setValueAsString goes through setEdit.
 */
package ru.obvonex.drivers10.fptr.settings;

/** A text setting edited in the list row. */
public class OptionItemLineEdit extends OptionItem {
    private String edit = "";
    private String firstValue = null;

    public OptionItemLineEdit(String key, String text, String textHint) {
        super(key, text, textHint);
        type = itemType.itLineEdit;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        // Only the first call sets the baseline. A null first value leaves it unset, so the next
        // call becomes the baseline. A null value is stored as an empty string.
        if (firstValue == null)
            firstValue = edit;
        this.edit = edit == null ? "" : edit;
    }

    @Override
    public String getValueAsString() {
        return edit;
    }

    @Override
    public void setValueAsString(String value) {
        setEdit(value);
    }

    @Override
    public boolean isValueChanged() {
        return firstValue != null && !firstValue.equals(edit);
    }
}
