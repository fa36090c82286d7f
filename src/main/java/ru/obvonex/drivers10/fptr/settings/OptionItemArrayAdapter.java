/*
 * Builds the row view for each OptionItem in a settings list and wires its widget so that user
 * edits write straight back into the item object. getView picks a layout from the item's type and
 * inflates it. It fills the label and hint for every non-header row, then a second switch binds
 * the widget for that type. Checkboxes and spinners commit on change, typed text commits only when
 * its field loses focus, and the folder field and its clear button write directly. The position of
 * the row last toggled or focused is kept in focusedPosition.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {

    private final Activity activity;
    private final List<OptionItem> list;
    /**
     * Starts at -1 before any row is touched, and is then overwritten by the checkbox and
     * text-field listeners with their row's position.
     */
    private int focusedPosition = -1; // Для хранения позиции фокусированного элемента

    /**
     * The same list backs the ArrayAdapter and this field, so getView reads items by position from
     * the caller's list, and the listeners mutate those items in place.
     */
    public OptionItemArrayAdapter(Activity activity, List<OptionItem> list) {
        super(activity, R.layout.fptr_option_item_text, list);
        this.activity = activity;
        this.list = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any type not listed here, including plain text rows, falls back to the text layout.
        int layout;
        switch (list.get(position).getType()) {
            case itHeader:
                layout = R.layout.fptr_option_item_header;
                break;
            case itCheckBox:
                layout = R.layout.fptr_option_item_checkbox;
                break;
            case itSpinner:
                layout = R.layout.fptr_option_item_spinner;
                break;
            case itNumericEdit:
                layout = R.layout.fptr_option_item_numeric_edit;
                break;
            case itDevice:
                layout = R.layout.fptr_option_item_device;
                break;
            case itLineEdit:
                layout = R.layout.fptr_option_item_line_edit;
                break;
            case itLineChooseFolder:
                layout = R.layout.fptr_option_item_choose_folder;
                break;
            default:
                layout = R.layout.fptr_option_item_text;
                break;
        }

        // A new view is inflated on every call instead of reusing convertView, so listeners and
        // tags from a recycled row never carry over to another item, at the cost of one inflation
        // per row shown.
        convertView = inflater.inflate(layout, parent, false);

        // Header rows are skipped here because they show their title through R.id.header in the
        // next switch.
        if (list.get(position).getType() != OptionItem.itemType.itHeader) {
            TextView text = convertView.findViewById(R.id.text);
            TextView textHint = convertView.findViewById(R.id.textHint);
            text.setText(list.get(position).getText());
            textHint.setText(list.get(position).getTextHint());
        }

        switch (list.get(position).getType()) {
            case itHeader: {
                final OptionItemHeader item = (OptionItemHeader) list.get(position);
                // Header rows get no click or long-click handling, so tapping a section title does
                // nothing.
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
                TextView text = convertView.findViewById(R.id.header);
                text.setText(item.getValueAsString());
                break;
            }
            case itCheckBox: {
                final OptionItemCheckbox item = (OptionItemCheckbox) list.get(position);
                final CompoundButton checkBox = convertView.findViewById(R.id.checkBox);
                checkBox.setChecked(item.isChecked());
                checkBox.setEnabled(item.isEnabled());
                // The item rides on the widget's tag, and the listener reads it back from the tag
                // to know which model object to update.
                checkBox.setTag(item);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((OptionItemCheckbox) buttonView.getTag()).setChecked(isChecked);
                        // position is the final parameter captured by this listener, so it records
                        // the row this view was built for.
                        focusedPosition = position;
                    }
                });
                break;
            }
            case itNumericEdit: {
                final OptionItemNumericEdit item = (OptionItemNumericEdit) list.get(position);
                final EditText editText = convertView.findViewById(R.id.edit);
                editText.setEnabled(item.isEnabled());
                // -1 means "no bound", and the range filter is applied only when both bounds are
                // set; for example, min 0 and max 255 installs it, while min 0 and max -1 leaves
                // the field unfiltered.
                if (item.getMin() != -1 && item.getMax() != -1)
                    editText.setFilters(new InputFilter[]{new InputFilterMinMax(item.getMin(), item.getMax())});
                editText.setText(item.getEdit());
                editText.setTag(item);
                // Хендлер на нажатие клавиши Готово
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done hides the keyboard and clears focus, and that loss of focus fires
                        // the blur branch below, which saves the text.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        // Returning true consumes every editor action, not only Done.
                        return true;
                    }
                });
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View vi, boolean hasFocus) {
                        EditText v = (EditText) vi;
                        // The item's value changes only on blur, so text still being typed in a
                        // focused field is not yet in the item.
                        if (!hasFocus) {
                            // OnBlur
                            ((OptionItemNumericEdit) v.getTag()).setEdit(v.getText().toString());
                        } else {
                            // OnFocus
                            focusedPosition = position; // Сохранение позиции фокусированного элемента
                        }
                    }
                });
                break;
            }
            case itLineEdit: {
                final OptionItemLineEdit item = (OptionItemLineEdit) list.get(position);
                final EditText editText = convertView.findViewById(R.id.edit);
                editText.setEnabled(item.isEnabled());
                editText.setText(item.getEdit());
                editText.setTag(item);
                // Хендлер на нажатие клавиши Готово
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Same Done handling as the numeric field: hiding the keyboard and
                        // clearing focus leads to the blur save below.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View vi, boolean hasFocus) {
                        EditText v = (EditText) vi;
                        // As with the numeric field, the typed text is stored in the item only
                        // when focus leaves the field.
                        if (!hasFocus) {
                            // OnBlur
                            ((OptionItemLineEdit) v.getTag()).setEdit(v.getText().toString());
                        } else {
                            // OnFocus
                            focusedPosition = position; // Сохранение позиции фокусированного элемента
                        }
                    }
                });
                break;
            }
            case itDevice: {
                // Device rows show their address in a separate field under the shared label and
                // hint.
                String deviceAddr = ((OptionItemDevice) list.get(position)).getDeviceAddr();

                TextView textDeviceAddr = convertView.findViewById(R.id.textDeviceAddr);
                textDeviceAddr.setText(deviceAddr);
                break;
            }
            case itSpinner: {

                final OptionItemSpinner spinnerItem = (OptionItemSpinner) list.get(position);

                final Spinner spinner = convertView.findViewById(R.id.spinner);
                // Entries come from getNames, which skips array entries without a description, so
                // spinner positions match indexes into the item's values only when every entry has
                // one.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, spinnerItem.getNames());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                spinner.setEnabled(spinnerItem.isEnabled());
                spinner.setPrompt(spinnerItem.getPrompt());
                // The stored index is applied before the listener is attached; every later
                // selection goes through setSelectedItem, which also fixes the change-tracking
                // baseline on its first call.
                spinner.setSelection(spinnerItem.getSelectedItem());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                        spinnerItem.setSelectedItem(pos);
                        activity.onContentChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // -1 marks no selection, and the item's getValueAsString and getLabel then
                        // return empty strings.
                        spinnerItem.setSelectedItem(-1);
                    }

                });
                break;
            }
            case itLineChooseFolder: {
                final OptionItemLineChooseFolder item = (OptionItemLineChooseFolder) list.get(position);
                final EditText edText = convertView.findViewById(R.id.edit);
                edText.setText(item.getEdit());
                edText.setEnabled(item.isEnabled());
                edText.setTag(item);
                edText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus opens the folder chooser through the activity, so this row
                        // type requires the adapter to be built with a SettingsActivity or the
                        // cast fails.
                        if (hasFocus) {
                            // Открываем FileChooser
                            ((SettingsActivity) activity).ChooseFolderClick(v);
                        } else {
                            // OnBlur
                            ((OptionItemLineChooseFolder) v.getTag()).setEdit(item.getEdit());
                        }
                    }

                });

                Button clearBtn = convertView.findViewById(R.id.clear_btn);
                clearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing writes the empty string to both the field and the item at once,
                        // without waiting for a blur.
                        edText.setText("");
                        item.setEdit("");
                    }
                });
                break;
            }
        }

        return convertView;
    }
}
