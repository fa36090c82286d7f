/*
 * Lets the user choose a paired Bluetooth device for the register and set two automatic on/off
 * flags, returning them as result extras. The screen is built in code: two checkboxes, a note when
 * no device is listed, and a list that fills the rest. A tap returns RESULT_OK with the flags plus
 * the tapped device's address and closes the screen, while Back or Up returns the flags alone. The
 * flags survive recreation because the result extras are written into the saved state and read
 * back before the launch extras.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.obvonex.drivers10.fptr.R;

/**
 * The Bluetooth connection of the register: a paired device is chosen from the list (its
 * MACAddress is handed back at once), and whether Bluetooth is switched on before and off after
 * the work (extras AutoEnableBluetooth, AutoDisableBluetooth).
 */
public class BluetoothSettingsActivity extends AppCompatActivity {
    private CheckBox checkEnable;
    private CheckBox checkDisable;
    /**
     * Runs parallel to the displayed names: the row at index i shows the device whose address is
     * at index i here, which the click handler relies on.
     */
    private final List<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fptrBluetoothTitle);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Converts 16 dp to pixels for the screen density, e.g. 32 px at density 2.0.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        checkEnable = new CheckBox(this);
        checkEnable.setText(R.string.setting_bt_enable);
        root.addView(checkEnable);
        checkDisable = new CheckBox(this);
        checkDisable.setText(R.string.setting_bt_disable);
        root.addView(checkDisable);

        List<String> names = new ArrayList<>();
        try {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    addresses.add(device.getAddress());
                    String name = device.getName();
                    // A device with a name shows it above its address on two lines; an unnamed
                    // device shows only its address.
                    names.add((name == null ? "" : name + "\n") + device.getAddress());
                }
            }
        } catch (SecurityException ignored) {
            // Without the Bluetooth permission no paired device can be listed.
        }
        // An empty list, whether from no adapter, no paired devices or a missing permission, gets
        // an explanatory line above it.
        if (names.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.fptrNoBondedDevices);
            root.addView(empty);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = result();
            intent.putExtra("MACAddress", addresses.get(position));
            setResult(RESULT_OK, intent);
            finish();
        });
        // A zero height with weight 1 makes the list take the space left below the checkboxes.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Saved state wins over the launch extras, so flags changed before a rotation are not
        // reset to the caller's values. The checkboxes have no ids, so Android would not restore
        // them on its own.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (source != null) {
            checkEnable.setChecked(source.getBoolean("AutoEnableBluetooth", false));
            checkDisable.setChecked(source.getBoolean("AutoDisableBluetooth", false));
        }
    }

    private Intent result() {
        Intent intent = new Intent();
        intent.putExtra("AutoEnableBluetooth", checkEnable.isChecked());
        intent.putExtra("AutoDisableBluetooth", checkDisable.isChecked());
        return intent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the two flags under the same keys that onCreate reads back.
        outState.putAll(result().getExtras());
    }

    @Override
    public void onBackPressed() {
        // Leaving without a tap still returns RESULT_OK, but the result has no MACAddress extra.
        setResult(RESULT_OK, result());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
