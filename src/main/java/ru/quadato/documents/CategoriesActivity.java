/*
 * Shows the category catalog for one table as a multiple-choice list and returns the checked
 * category ids. The catalog is the set of Properties rows with the given TableID and an empty
 * ObjectID. Ids already passed in the Categories extra start checked. idsList holds each row's id
 * at the same position as its label in the adapter, which is how finish maps checked positions
 * back to ids.
 */
package ru.quadato.documents;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.quadato.R;

public class CategoriesActivity extends DrariLixMaterialActivity {
	/**
	 * Parallel to the adapter: entry i is the PropertyID of list item i.
	 */
	final ArrayList<String> idsList = new ArrayList<String>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_52);
		Intent intent = getIntent();
		final String[] selectedIDs = intent.getStringArrayExtra("Categories");
		int tableId = intent.getIntExtra("TableId", -1);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice);
		ListView list = (ListView) findViewById(R.id.listCategories);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(android.R.id.empty));
		// GROUP BY collapses duplicate id and label pairs, and items are sorted by label.
		String Query = "SELECT PropertyID,Value FROM Properties WHERE TableID="
				+ Integer.toString(tableId)
				+ " AND  ObjectID = '' GROUP BY PropertyID,Value ORDER BY Value";
		Cursor Source = Globals.CurrentDatabase.Database.rawQuery(Query, null);
		while (Source.moveToNext()) {
			adapter.add(Source.getString(1));
			boolean isChecked = false;
			String id = Source.getString(0);
			idsList.add(id);
			for(int i=0; i < selectedIDs.length; i++) {
				if (selectedIDs[i].equals(id)) {
					isChecked = true;
					break;
				}	
			}
			// The item just added is the last one, so its position is the adapter count minus one.
			list.setItemChecked(adapter.getCount() - 1, isChecked);
		}
		Source.close();		
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - Категории");
	}

	@Override
	public void finish() {
		// Each time the screen finishes, returns the checked ids in the Categories extra with
		// RESULT_OK.
		ArrayList<String> selectedIds = new ArrayList<String>();
		ListView list = (ListView) findViewById(R.id.listCategories);
		SparseBooleanArray checkedItems = list.getCheckedItemPositions();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i))
				selectedIds.add(idsList.get(i));
		}
		String[] result = new String[selectedIds.size()];
		selectedIds.toArray(result);
		Intent intent = new Intent();
		intent.putExtra("Categories", result);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
