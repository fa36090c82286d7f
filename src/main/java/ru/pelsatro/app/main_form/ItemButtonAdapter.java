package ru.pelsatro.app.main_form;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelsatro.R;

/** Adapter of menu item buttons. */
public class ItemButtonAdapter extends BaseAdapter {
    private final MenuItem[] items;
	private final Context context;
	private final ColorMatrixColorFilter gsFilter;
	
    /**
     * Конструктор.
     * @param context контекст
     * @param items массив элеменов меню для отображения
     */
	public ItemButtonAdapter(Context context, MenuItem[] items) {
        this.context = context;
        this.items = items;
		
		// Each colour channel becomes 0.2 of (R+G+B) and alpha is kept, so a disabled icon is
		// drawn grey and darker. Example: pure red (255,0,0) becomes (51,51,51).
		ColorMatrix matrix = new ColorMatrix(new float[] {
                0.2F, 0.2F, 0.2F, 0, 0,
                0.2F, 0.2F, 0.2F, 0, 0,
                0.2F, 0.2F, 0.2F, 0, 0,
				0, 0, 0, 1, 0
		});
		gsFilter = new ColorMatrixColorFilter(matrix);
	}

    /**
     * Вернуть индекс элемента с идентификатором {@code id}.
     * @param id идентификатор элемента
     * @return индекс или -1, если не найден
     */
	public int indexOfId(int id) {
		// Throws if items is null, unlike getCount, which treats null as an empty list.
		for (int i = 0; i < items.length; ++i) {
			if (items[i].getItemId() == id)
				return i;
		}
		return -1;
	}
	
    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }
    @Override
    public Object getItem(int position) {
        return items[position];
    }
    @Override
    public long getItemId(int position) {
        return items[position].getItemId();
    }
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled per position, so disabled items are not
		// clickable.
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return items[position].isEnabled();
	}
	
	/** Включить или отключить элемент.
     * @param position позиция
     * @param enabled {@code true} включить элемент, {@code false} - отключить  */
	public void setItemEnabled(int position, boolean enabled) {
		items[position].setEnabled(enabled);
	}

	/** Вернуть элементы меню */
	public MenuItem[] getItems() {
		return items;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	MenuItem item = items[position];
        if (convertView == null) {
        	LayoutInflater inflater = LayoutInflater.from(context);
        	convertView = inflater.inflate(R.layout.item_button, parent, false);
        }
        // The colour filter is set or cleared on every bind because a recycled view may still
        // carry the previous item's state.
        ImageView iv = convertView.findViewById(R.id.imageIcon);
        if (item.isEnabled())
        	iv.clearColorFilter();
        else
        	iv.setColorFilter(gsFilter);
    	iv.setImageDrawable(item.getIcon());
    	TextView tv = convertView.findViewById(R.id.textLabel);
    	tv.setText(item.getTitle());
		// The badge view may be absent from the layout, and the null check allows that. If it is
		// present, every item must be a DrariLixMenuItem or the cast throws.
		tv = convertView.findViewById(R.id.menu_value);
    	if(tv != null) {
			Integer badge = ((DrariLixMenuItem)item).getBadge();
			// A badge of zero or below hides the view, which also clears a badge left on a
			// recycled view.
			if(badge != null && badge > 0) {
				tv.setText(String.valueOf(badge));
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
    	return convertView;
    }
}
