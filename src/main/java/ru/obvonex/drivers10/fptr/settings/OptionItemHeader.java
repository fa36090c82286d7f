package ru.obvonex.drivers10.fptr.settings;

/** A group title in the settings list; its value is the title. */
public class OptionItemHeader extends OptionItem {
    private String title;

    public OptionItemHeader(String key, String title) {
        super(key, title, "");
        type = itemType.itHeader;
        this.title = title;
    }

    @Override
    public String getValueAsString() {
        return title;
    }

    @Override
    public void setValueAsString(String value) {
        title = value;
    }

    @Override
    public boolean isValueChanged() {
        return false;
    }
}
