/*
 * Renders MenuItem objects as rows with the icon on the left and the title on the right, dimming
 * disabled items and making them unclickable.
 */
package ru.pelsatro.app;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Адаптер для Activity-меню
 * <p/>
 * Адаптер для DrariLixMenuItem-объектов - строится в два столбца,
 * в левом - иконка пункта, в правом - текст пункта меню
 */
public class MenuItemsAdapter extends ArrayAdapter<MenuItem> {

    public MenuItemsAdapter(Context context, List<MenuItem> menuItems) {
        // Resource id 0 is passed because getView builds every row in code and never inflates a
        // layout resource.
        super(context, 0, menuItems);
    }

    @Override
    public boolean isEnabled(int position) {
        MenuItem item = getItem(position);
        // A ListView does not dispatch clicks for rows where this returns false, so disabled items
        // stay inert.
        return item.isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = getItem(position);

        // Each call builds a fresh row rather than refilling convertView.
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(item.getIcon());
        float density = getContext().getResources().getDisplayMetrics().density;
        // Padding of 8 dp converted to pixels; at density 2.0 this gives 16 px on every side.
        int minimumWidth = (int) (8f * density);
        imageView.setPadding(minimumWidth, minimumWidth, minimumWidth, minimumWidth);
        if (!item.isEnabled()) {
            // Multiplies each colour channel by 0x6F/0xFF (about 0.44) and adds nothing, which
            // darkens the icon of a disabled item.
            imageView.setColorFilter(new LightingColorFilter(0x6F6F6F6F, 0x00000000));
        }

        TextView textView = new TextView(getContext());
        textView.setText(item.getTitle());
        textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        content.addView(imageView);
        content.addView(textView);

        return content;
    }
}
