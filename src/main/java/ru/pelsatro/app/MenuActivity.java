/*
 * Shows a full-screen list of menu entries passed in the starting Intent and launches the chosen
 * entry's Intent. onCreate unpacks the "Items" parcelables into a list for MenuItemsAdapter. The
 * shared click listener runs the item's own click callback, then starts its Intent, optionally
 * behind a password dialog, and closes this activity.
 */
package ru.pelsatro.app;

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
import ru.pelsatro.app.main_form.DrariLixMenuItem;

/**
 * Создаёт активити-меню
 * <p/>
 * Создаётся MenuActivity интентом, через свойства Intent-объекта передаются в активити-меню параметры создания экрана.
 * Параметрами служат:
 * • Items: массив, должен содержать объекты типа DrariLixMenuItem
 * • Title: в виде строки - текст заголовка окна
 */
public class MenuActivity extends Activity {

    /**
     * The activity's only view, created in onCreate and filled by MenuItemsAdapter.
     */
    ListView listMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the handler as the process-wide default for threads that have no handler of
        // their own; each creation of this activity replaces it again.
        Thread.setDefaultUncaughtExceptionHandler(new DrariLixUncaughtExceptionHandler());
        listMenu = new ListView(this);
        AbsListView.LayoutParams laMenu = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
        listMenu.setLayoutParams(laMenu);
        setContentView(listMenu);
        listMenu.setOnItemClickListener(onMenuItemClick);

        // Every element of "Items" must be a DrariLixMenuItem. A missing extra is not handled here.
        Parcelable[] parcel = getIntent().getParcelableArrayExtra("Items");
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        for (Parcelable parcelable : parcel)
            items.add((DrariLixMenuItem) parcelable);
        MenuItemsAdapter adapter = new MenuItemsAdapter(this, items);
        listMenu.setAdapter(adapter);

        setTitle(getIntent().getStringExtra("Title"));
    }

    AdapterView.OnItemClickListener onMenuItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem item = (MenuItem) parent.getItemAtPosition(position);
            ((MenuItem.OnMenuItemClickListener) item).onMenuItemClick(item);
            final Intent intent = item.getIntent();
            if (intent == null)
                return;
            // Extras may hold the app's own Parcelable classes, so the app class loader is set
            // before any extra is read to let them be unparcelled.
            intent.setExtrasClassLoader(getApplication().getClassLoader());
            if (intent.getBooleanExtra("PasswordProtected", false)) {
                // The prompt appears only when the current database has a non-empty settings
                // password; with an empty one a protected item opens straight away.
                if (!UserSettings.INSTANCE.getSettingsPassword(Globals.CurrentDatabase.Database).isEmpty()) {
                    PasswordDialog dlg = new PasswordDialog(MenuActivity.this, UserSettings.INSTANCE.getSettingsPassword(Globals.CurrentDatabase.Database));
                    dlg.setOnSuccessListener(new Runnable() {

                        public void run() {
                            startActivity(intent);
                            // Starting and finishing happen only once the dialog reports success;
                            // the return below keeps the direct start from running in the
                            // meantime.
                            finish();
                        }
                    });
                    dlg.show();
                    return;
                }
            }
            startActivity(item.getIntent());
            finish();

        }

    };

}
