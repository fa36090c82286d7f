/*
 * Shows a dialog list built from parallel title, icon and Intent arrays carried in the public
 * Param intent, and launches the chosen Intent for a result through the owner activity. Param has
 * to be assigned before the dialog is first shown, because onCreate reads all of its extras.
 */
package ru.rendafen.app;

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

public class MenuDialog extends Dialog {

    ListView listMenu;
    public Intent Param;

    public MenuDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listMenu = new ListView(getContext());
        AbsListView.LayoutParams laMenu = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
        listMenu.setLayoutParams(laMenu);
        setContentView(listMenu);
        listMenu.setOnItemClickListener(onMenuItemClick);

        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        String[] titles = Param.getStringArrayExtra("Titles");
        int[] icons = Param.getIntArrayExtra("Icons");
        Parcelable[] pIntents = Param.getParcelableArrayExtra("Intents");

        // The loop runs over Titles, so Icons and Intents must hold at least as many entries;
        // index i pairs the three arrays.
        for (int i = 0; i < titles.length; i++) {
            DrariLixMenuItem menu = new DrariLixMenuItem();
            menu.setIcon(icons[i]);
            menu.setTitle(titles[i]);
            menu.setIntent((Intent) pIntents[i]);
            items.add(menu);
        }

        MenuItemsAdapter adapter = new MenuItemsAdapter(getContext(), items);
        listMenu.setAdapter(adapter);

        setTitle(Param.getStringExtra("Title"));
    }

    AdapterView.OnItemClickListener onMenuItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem item = (MenuItem) parent.getItemAtPosition(position);
            // Each row gets its own request code: with StartForResult set to 100, the third row
            // (position 2) uses 102; without the extra the base is 0.
            int requestCode = Param.getIntExtra("StartForResult", 0) + position;
            getOwnerActivity().startActivityForResult(item.getIntent(), requestCode);
            // The dialog closes as soon as the Intent is handed to the owner activity.
            dismiss();
        }
    };

}
