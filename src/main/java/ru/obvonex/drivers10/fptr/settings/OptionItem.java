package ru.obvonex.drivers10.fptr.settings;

/**
 * One line of the driver settings list: the setting's key (its name in the settings JSON), the
 * text shown and a hint under it. Subclasses hold the value and give it as a string.
 */
public abstract class OptionItem {

    public enum itemType {
        itText,
        itHeader,
        itCheckBox,
        itSpinner,
        itNumericEdit,
        itLineEdit,
        itDevice,
        itLineChooseFolder
    }

    public itemType type = itemType.itText;

    private final String name;
    private final String text;
    private final String textHint;
    private boolean enabled = true;

    public OptionItem(String key, String text, String textHint) {
        this.name = key;
        this.text = text;
        this.textHint = textHint;
    }

    public itemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getTextHint() {
        return textHint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract String getValueAsString();

    public abstract void setValueAsString(String value);

    /** Whether the user changed the value since it was first set. */
    public abstract boolean isValueChanged();
}
