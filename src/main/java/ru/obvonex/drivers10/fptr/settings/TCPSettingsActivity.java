/*
 * Builds the TCP settings screen in code as a padded vertical column with two labelled fields, and
 * fills them from a bundle. result() returns the trimmed texts under the same IPAddress and IPPort
 * keys they were read from.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.obvonex.drivers10.fptr.R;

/**
 * The TCP/IP connection of the register: address and port (extras IPAddress, IPPort), handed
 * back in the result when the screen is left.
 */
public class TCPSettingsActivity extends ConnectionSettingsActivity {
    private EditText editAddress;
    private EditText editPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fptrTcpTitle);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Converts 16 dp to pixels; at density 2.0 this is 32 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView label = new TextView(this);
        label.setText(R.string.fptrIpAddress);
        root.addView(label);
        editAddress = new EditText(this);
        editAddress.setSingleLine(true);
        // The URI variation suits host names and dotted addresses. The port field below accepts
        // digits only.
        editAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(editAddress);

        label = new TextView(this);
        label.setText(R.string.fptrIpPort);
        root.addView(label);
        editPort = new EditText(this);
        editPort.setSingleLine(true);
        editPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(editPort);
        setContentView(root);

        // A saved state, when present, is used instead of the intent extras as the source of both
        // values. With neither bundle the fields stay empty.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (source != null) {
            editAddress.setText(source.getString("IPAddress", ""));
            editPort.setText(source.getString("IPPort", ""));
        }
    }

    @Override
    protected Intent result() {
        Intent intent = new Intent();
        // Both values are trimmed and returned as strings. The port is not parsed or range-checked
        // here.
        intent.putExtra("IPAddress", editAddress.getText().toString().trim());
        intent.putExtra("IPPort", editPort.getText().toString().trim());
        return intent;
    }
}
