/*
 * Models a settings option picked from a JSON array of objects, each holding a "key" and a
 * "description". selectedItem is an index into that array. The stored value is the selected
 * entry's key and the label is its description. The first index recorded by setSelectedItem or a
 * matching setValueAsString becomes the baseline, and isValueChanged compares the current
 * selection against it.
 */
package ru.obvonex.drivers10.fptr.settings;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OptionItemSpinner extends OptionItem {

    private JSONArray values; // массив с данными для открытия списка
    /**
     * Defaults to 0, the first entry, until a value is set.
     */
    private int selectedItem;
    /**
     * -1 means no baseline recorded yet; once set, later selections never replace it.
     */
    private int firstValue = -1;
    private String prompt;

    public OptionItemSpinner(String key, String text, String textHint, JSONArray values) {
        super(key, text, textHint);
        type = itemType.itSpinner;
        this.values = values;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        if (firstValue == -1)
            firstValue = selectedItem;
        this.selectedItem = selectedItem;
    }

    /**
     * Descriptions are collected in array order, and entries missing an object or a description
     * are skipped, so the result can be shorter than the array.
     */
    public String[] getNames() {
        List<String> keyArrayList = new LinkedList<>();
        for (int index = 0; index < values.length(); index++) {
            try {
                keyArrayList.add(values.getJSONObject(index).getString("description"));
            } catch (JSONException e) {
                continue;
            }
        }
        return keyArrayList.toArray(new String[0]);
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    @Override
    public String getValueAsString() {
        // Any index outside the array, including -1 after the spinner reports nothing selected,
        // yields an empty string.
        if (selectedItem >= 0 && selectedItem < values.length()) {
            try {
                return values.getJSONObject(selectedItem).getString("key");
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    public String getLabel() {
        if (selectedItem >= 0 && selectedItem < values.length()) {
            try {
                return values.getJSONObject(selectedItem).getString("description");
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public void setValueAsString(String value) {
        try {
            // Linear search for the first entry whose key equals value; if nothing matches, both
            // the selection and the baseline stay as they were. A JSONException thrown by any
            // entry before the match stops the search at that point.
            for (int index = 0; index < values.length(); index++) {
                if (values.getJSONObject(index).getString("key").equals(value)) {
                    if (firstValue == -1)
                        firstValue = index;
                    selectedItem = index;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            firstValue = 0;
            selectedItem = 0;
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean isValueChanged() {
        // If an item is loaded at index 2 and the user picks 0, this is true; picking 2 again
        // makes it false, and an item that was never set reports false.
        return firstValue != -1 && firstValue != selectedItem;
    }
}
