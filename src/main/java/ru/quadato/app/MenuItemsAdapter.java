/*
 * Draws each menu item as a horizontal row holding its icon and a large title. Each item's enabled
 * flag decides whether its row can be selected.
 */
package ru.quadato.app;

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

class MenuItemsAdapter extends ArrayAdapter<MenuItem> {
	public MenuItemsAdapter(Context context, List<MenuItem> items) {
		// Resource id 0 is never inflated, because getView builds every row in code.
		super(context, 0, items);
	}
	
	@Override
	public boolean isEnabled(int position) {
		MenuItem item = getItem(position);
		return item.isEnabled();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView iconImageView = new ImageView(getContext());
		iconImageView.setImageDrawable(item.getIcon());

		// Padding is 8 density-independent pixels, for example 12 px at density 1.5.
		int padding = (int) (8.0f * getContext().getResources().getDisplayMetrics().density);
		
		iconImageView.setPadding(padding, padding, padding, padding);
		
		if (! item.isEnabled()) {
			// Disabled items get a darkening multiply filter on the icon only. The title is left
			// unchanged.
			LightingColorFilter colorFilter = new LightingColorFilter(0x6f6f6f6f, 0);
			iconImageView.setColorFilter(colorFilter);
		}
		
		TextView titleTextView = new TextView(getContext());
		titleTextView.setText(item.getTitle());
		
		titleTextView.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);

		// Full height plus vertical centering keeps the title level with the padded icon.
		titleTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		titleTextView.setGravity(Gravity.CENTER_VERTICAL);
		
		layout.addView(iconImageView);
		layout.addView(titleTextView);
		
		return layout;
	}
}
