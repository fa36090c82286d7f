/*
 * Shows a settings screen for an external barcode scanner, with a list of the phone's paired
 * Bluetooth devices and a checkbox that turns the scanner on or off. onCreate first calls
 * findBluetoothDevices, which fills three fields: two parallel arrays of device names and
 * addresses, and the summary text. Only then is the list preference built from those arrays. The
 * list shows names and stores the chosen address under ExternalBarcodeScannerDeviceAddress, and
 * onDeviceChange maps the new address back to a name for the summary.
 */
package ru.drarilix.multiversion.preferences;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Set;

import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.DrariLixPreferenceActivity;

public class ExternalBarcodeScannerSettingsActivity extends DrariLixPreferenceActivity {
	/**
	 * Parallel arrays in bonded-set order: index i in both refers to the same device, name here
	 * and address in entryValues.
	 */
	String[] entries = null;
	String[] entryValues = null;
	/**
	 * Summary under the device list: the matching paired device's name, or the raw saved address
	 * when no paired device matches.
	 */
	String currentDeviceName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		 
		// Must run before the list preference is built, because that code reads entries,
		// entryValues and currentDeviceName.
		findBluetoothDevices();
		
		// Добавление настроечных элементов
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
		getPreferenceManager().setSharedPreferencesName("Global");

		//Выбор устройства 		
		Preference preference = new ListPreference(this);
		preference.setTitle("Устройство");
		preference.setKey("ExternalBarcodeScannerDeviceAddress");
		
		ListPreference listPref = (ListPreference)preference; 
		listPref.setEntries(entries);
		listPref.setEntryValues(entryValues);		
		preference.setSummary(currentDeviceName);
		preference.setOnPreferenceChangeListener(onDeviceChange);
		getPreferenceScreen().addPreference(preference);

		//ИспользоватьСканер
		preference = new CheckBoxPreference(this);
		preference.setTitle("Использовать сканер");
		preference.setKey("UseExternalBarcodeScanner");
		getPreferenceScreen().addPreference(preference);
	}
	
	void findBluetoothDevices() {
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		entries = new String[devices.size()];
		entryValues = new String[devices.size()];
		String currentAddress = new AppPreferences(false).getExternalBarcodeScannerDeviceAddress();
		// Starts as the saved address, so the summary still shows something when that device is no
		// longer paired.
		currentDeviceName = currentAddress;
		int deviceCounter = 0;
		for(BluetoothDevice device : devices){
			entries[deviceCounter] = device.getName();
			entryValues[deviceCounter] = device.getAddress();
			// Matched by address, not name, because two paired devices may share a name.
			if (device.getAddress().equals(currentAddress))
				currentDeviceName = device.getName();				
			deviceCounter++;
		}
	}
	
	Preference.OnPreferenceChangeListener onDeviceChange = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Finds the chosen address in entryValues and shows the name at the same index; with
			// no match the summary stays as it was. Returning true lets the new value be saved.
			for (int i = 0; i < entryValues.length; i++)
				if (entryValues[i].equals(newValue))
					preference.setSummary(entries[i]); 
			return true;
		}
	};
	
}
