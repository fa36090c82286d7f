/*
 * Builds its list view in code and fills it from the menu items in the launching intent. On a tap
 * it runs the item's own click handler, then starts the item's intent and closes itself. If that
 * intent has a true "PasswordProtected" extra and the current database has a settings password, a
 * password dialog must succeed first.
 */
package ru.quadato.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.drarilix.common.DrariLixUncaughtExceptionHandler;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.PasswordDialog;
import ru.drarilix.multiversion.preferences.UserSettings;

/**
 * Full-screen list of menu items passed as DrariLixMenuItem parcelables in the "Items" extra, titled
 * by the "Title" extra.
 */
public class MenuActivity extends Activity {
	ListView listMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for uncaught exceptions each time this screen
		// is created.
		Thread.setDefaultUncaughtExceptionHandler(new DrariLixUncaughtExceptionHandler());
		
		listMenu = new ListView(this);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		listMenu.setLayoutParams(layoutParams);
		setContentView(listMenu);
		listMenu.setOnItemClickListener(onMenuItemClick);
		
		Parcelable[] drarilixMenuItems = getIntent().getParcelableArrayExtra("Items");
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		// The "Items" extra must be present and hold only DrariLixMenuItem objects, because each
		// element is cast without a check.
		for (Parcelable item : drarilixMenuItems)
			menuItems.add((DrariLixMenuItem) item);
		MenuItemsAdapter adapter = new MenuItemsAdapter(this, menuItems);
		listMenu.setAdapter(adapter);
		setTitle(getIntent().getStringExtra("Title"));
	}

	AdapterView.OnItemClickListener onMenuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			final MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
			((MenuItem.OnMenuItemClickListener) menuItem).onMenuItemClick(menuItem);
			
			final Intent	intent;
	        intent = menuItem.getIntent();
	        if (intent == null) return ;
	        // Extras may hold the app's own classes, so they are unmarshalled with the application
	        // class loader.
	        intent.setExtrasClassLoader(getApplication().getClassLoader());
	        
	        // An empty stored password skips the dialog even for protected items.
	        if (intent.getBooleanExtra("PasswordProtected", false) && !UserSettings.INSTANCE.getSettingsPassword(Globals.CurrentDatabase.Database).isEmpty()) {
	        	PasswordDialog d = new PasswordDialog(MenuActivity.this, UserSettings.INSTANCE.getSettingsPassword(Globals.CurrentDatabase.Database));
	        	d.setOnSuccessListener(new Runnable() {
					public void run() {
						startActivity(intent);
						finish();
					}
				});
	        	d.show();
	        	
	        } else {
				startActivity(menuItem.getIntent());
				finish();
	        }
		}
	};
}
