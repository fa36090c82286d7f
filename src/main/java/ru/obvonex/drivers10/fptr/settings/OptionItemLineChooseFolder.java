package ru.obvonex.drivers10.fptr.settings;

/** A folder path setting, chosen with FolderChooserDialog. */
public class OptionItemLineChooseFolder extends OptionItemLineEdit {
    public OptionItemLineChooseFolder(String key, String text, String textHint) {
        super(key, text, textHint);
        type = itemType.itLineChooseFolder;
    }
}
