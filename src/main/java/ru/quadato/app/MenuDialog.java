/*
 * Dialog listing menu items built from parallel arrays in the Param intent. On a tap it starts the
 * chosen item's intent for a result from the owner activity, then dismisses itself.
 */
package ru.quadato.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Диалог со списком пунктов меню.
 * Пункты задаются в {@link #Param} ключами "Titles", "Icons" и "Intents"
 */

public class MenuDialog extends Dialog {
	ListView listMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listMenu = new ListView(getContext());
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		listMenu.setLayoutParams(layoutParams);
		setContentView(listMenu);
		listMenu.setOnItemClickListener(onMenuItemClick);

// Создаем меню
			ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
			
			// Param must be assigned before the dialog is first shown, because onCreate reads it.
			// Titles sets the item count, and Icons and Intents need at least as many entries.
			String[] titles   = Param.getStringArrayExtra("Titles");
			int[]    icons    = Param.getIntArrayExtra("Icons");
			Parcelable[] intents = Param.getParcelableArrayExtra("Intents");

			for (int i = 0; i<titles.length; i++) {
				DrariLixMenuItem item = new DrariLixMenuItem();
				item.setIcon(icons[i]);
				item.setTitle(titles[i]);
				item.setIntent ((Intent) intents[i]);
				menuItems.add(item);
			}
			
			MenuItemsAdapter adapter = new MenuItemsAdapter(getContext(),menuItems);
			listMenu.setAdapter(adapter);
		
		
		
		setTitle(Param.getStringExtra("Title"));
	}


	/**
	 * Besides the item arrays, it supplies the "Title" extra and the "StartForResult" request-code
	 * base.
	 */
	public Intent Param;



	
	AdapterView.OnItemClickListener onMenuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			final MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
			// The request code is the StartForResult base plus the row position. With a base of
			// 100, the third row returns 102 to onActivityResult.
			int startForResultCode =  (Param.getIntExtra("StartForResult", 0));
			getOwnerActivity().startActivityForResult(menuItem.getIntent(), startForResultCode+position);
			dismiss();
		}
	};
	
	public MenuDialog(Context context) {
		super(context);
	}
}
