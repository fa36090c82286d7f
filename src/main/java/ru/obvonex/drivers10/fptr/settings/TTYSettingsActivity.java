/*
 * Builds the serial settings screen in code: a text field for the port file and a spinner of baud
 * rates built from a JSON list in the extras. The lists keys and names are filled in step, so a
 * spinner position matches a rate key. result() maps the selected position back to its key and
 * returns it with the trimmed file path.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.obvonex.drivers10.fptr.R;

/**
 * The serial (COM) connection of the register: the port file and the baud rate (extras ComFile,
 * BaudRate; BaudRateList is the driver's list of rates as [{"key","description"}]), handed back
 * in the result when the screen is left.
 */
public class TTYSettingsActivity extends ConnectionSettingsActivity {
    private EditText editFile;
    private Spinner spinnerBaudRate;
    /**
     * Rate keys in spinner order; the key at index i belongs to the adapter's name at i.
     */
    private final List<String> keys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fptrTtyTitle);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView label = new TextView(this);
        label.setText(R.string.fptrComFile);
        root.addView(label);
        editFile = new EditText(this);
        editFile.setSingleLine(true);
        root.addView(editFile);

        label = new TextView(this);
        label.setText(R.string.fptrBaudRate);
        root.addView(label);
        spinnerBaudRate = new Spinner(this);
        root.addView(spinnerBaudRate);
        setContentView(root);

        // The rate list is always read from the intent extras, even after recreation. The current
        // file and rate come from the saved state when one exists.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        Bundle source = savedInstanceState != null ? savedInstanceState : extras;
        List<String> names = new ArrayList<>();
        // A malformed list, or an entry without "key", stops parsing at that point. Entries read
        // before it stay, and keys and names remain the same length. A missing description falls
        // back to the key.
        try {
            JSONArray list = new JSONArray(extras.getString("BaudRateList", "[]"));
            for (int i = 0; i < list.length(); i++) {
                keys.add(list.getJSONObject(i).getString("key"));
                names.add(list.getJSONObject(i).optString("description", keys.get(i)));
            }
        } catch (JSONException | NullPointerException ignored) {
        }
        String baudRate = source.getString("BaudRate", "");
        // A current rate that is not in the list is appended as its own entry so it stays
        // selected. For example, the list 9600, 115200 with BaudRate 57600 gives three entries,
        // with 57600 last.
        if (!baudRate.isEmpty() && !keys.contains(baudRate)) {
            keys.add(baudRate);
            names.add(baudRate);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBaudRate.setAdapter(adapter);
        // indexOf returns -1 for an empty or unknown rate, which leaves the spinner on its first
        // entry.
        int index = keys.indexOf(baudRate);
        if (index >= 0)
            spinnerBaudRate.setSelection(index);
        editFile.setText(source.getString("ComFile", ""));
    }

    @Override
    protected Intent result() {
        Intent intent = new Intent();
        intent.putExtra("ComFile", editFile.getText().toString().trim());
        int pos = spinnerBaudRate.getSelectedItemPosition();
        // The position is -1 when the spinner has no entries, and the rate is then returned as an
        // empty string.
        intent.putExtra("BaudRate", pos >= 0 && pos < keys.size() ? keys.get(pos) : "");
        return intent;
    }
}
