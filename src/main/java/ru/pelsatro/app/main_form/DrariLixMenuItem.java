/*
 * A standalone Android menu item that keeps its state in plain fields, so it can be shown by an
 * adapter and passed through a Parcel without a real Menu. Setters store a value and return this
 * for chaining. writeToParcel and the Parcel constructor must agree on field order: id, title,
 * icon resource id, enabled flag as an int, then the intent. onMenuItemClick logs the tap and then
 * forwards it to the listener set through setOnMenuItemClickListener. Checking, shortcuts, action
 * views and submenus are answered with fixed constants, and their setters store nothing.
 */
package ru.pelsatro.app.main_form;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;

/** Класс элемента меню */
public class DrariLixMenuItem implements MenuItem, Parcelable, MenuItem.OnMenuItemClickListener {
    /**
     * iconRes is the only icon data written to a Parcel; 0 means no resource, and the Parcel
     * constructor then leaves the icon null.
     */
    int
		iconRes = 0, /* id of resource of the icon */
		id = 0; /* item id */
	boolean enabled = true;
    Drawable icon; /* item icon */
    String title; /* item title */
	Intent intent; /* intent associated with this item */
	/**
	 * A count shown by ItemButtonAdapter only when it is above 0; it is neither written to nor
	 * read from a Parcel.
	 */
	private int badge = 0;

	/**
	 * May hold this item itself, which onMenuItemClick checks so that it does not call itself
	 * again.
	 */
	private MenuItem.OnMenuItemClickListener listener = null; /* OnClickListener*/
    
    /** Конструктор */
    public DrariLixMenuItem() {}

    /** Конструктор из Parcel'a. */
    public DrariLixMenuItem(Parcel parcel) {
		// Reads must follow the order used by writeToParcel exactly, or every later field is
		// misread.
		id = parcel.readInt();
    	title = parcel.readString();
    	// Only the resource id crosses the parcel. An icon set from a Drawable or a file is
    	// rebuilt from iconRes, and if iconRes was never set, no icon is restored.
    	// The badge is not written, so it comes back as 0.
    	int res = parcel.readInt();
    	if (res != 0)
    		setIcon(res);
    	enabled = parcel.readInt() == 1;
    	// The Intent class loader is passed so the nested Intent can be rebuilt.
    	intent = parcel.readParcelable(Intent.class.getClassLoader());
    	// A restored item listens to itself. Its click handler then only logs the tap, and the
    	// outer listener is lost across parcelling.
    	setOnMenuItemClickListener(this);
    }

	@Override
    protected Object clone() throws CloneNotSupportedException {
		// Built with new rather than super.clone, so the class does not need Cloneable; the
		// listener is not copied and the icon Drawable is shared by reference.
		DrariLixMenuItem item = new DrariLixMenuItem();
    	item.icon = icon;
    	item.iconRes = iconRes;
    	item.title = title;
    	item.intent = intent;
    	item.id = id;
    	item.enabled = enabled;
		item.badge = badge;
    	return item;
    }
	@Override
	public boolean equals(Object obj) {
		if(obj == null || getClass() != obj.getClass())
			return false;
		DrariLixMenuItem item = (DrariLixMenuItem) obj;
		// The listener is part of equality, so a clone, which has no listener, equals its source
		// only when the source has none either.
		return iconRes == item.iconRes && id == item.id &&
				enabled == item.enabled && badge == item.badge &&
				Objects.equals(icon, item.icon) && Objects.equals(title, item.title) &&
				Objects.equals(intent, item.intent) && Objects.equals(listener, item.listener);
	}
	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, multiplying by 31 at each step, so equal
		// items give equal hashes.
		return ((((((Objects.hashCode(icon) * 31 + iconRes) * 31 + Objects.hashCode(title)) * 31 +
				Objects.hashCode(intent)) * 31 + id) * 31 + Boolean.hashCode(enabled)) * 31 +
				badge) * 31 + Objects.hashCode(listener);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Globals.context must already be set, or building the log text fails.
		Log.logUserAction(Globals.context.getString(R.string.tapOnItem) + " '" + menuItem.getTitle() + "'");
		if (listener != null && listener != this)
			listener.onMenuItemClick(menuItem);
		// Always reports the click as not consumed, whatever the forwarded listener returned.
		return false;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}
	
	@Override
	public Intent getIntent() {
		return intent;
	}
	
	@Override
	public int getItemId() {
		return id;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
    @Override
	public MenuItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
    /**
     * Установить изображение.
     * @param file путь к файлу изображения
     * @param imageRes id ресурса изображения, сохраняемый для записи в Parcel
     */
    @SuppressWarnings("SameParameterValue")
    public MenuItem setIcon(String file, int imageRes) {
        // The stored resource id is independent of the file; after parcelling, the item shows that
        // resource, not the file's image. If the file cannot be decoded, decodeFile returns null
        // and the Drawable wraps no bitmap.
        iconRes = imageRes;
		Bitmap bitmap = BitmapFactory.decodeFile(file);
    	icon = new BitmapDrawable(Globals.context.getResources(), bitmap);
    	return this;
    }
    
    @Override
    public MenuItem setIcon(Drawable icon) {
    	// iconRes is left as it was, so a parcelled copy shows the earlier resource icon, or none
    	// if no resource was set.
    	this.icon = icon;
		return this;
    }

    @Override
	public MenuItem setIcon(int imageRes) {
		// If the resource cannot be loaded, the icon becomes null while iconRes still records the
		// id.
		icon = ContextCompat.getDrawable(Globals.context, imageRes);
    	iconRes = imageRes;
		return this;
	}

    @Override
    public MenuItem setIntent(Intent intent) {
    	this.intent = intent;
    	return this;
    }

    @Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    	this.listener = listener;
		return this;
	}

    @Override
	public MenuItem setTitle(CharSequence value) {
		// CharSequence values that are not Strings, such as spanned text, are stored as plain text.
		this.title = value == null ? null : value.toString();
		return this;
	}

	@Override
	public MenuItem setTitle(int id) {
		// The string is resolved once, here, so later configuration changes do not update the
		// title.
		this.title = Globals.context.getString(id);
		return this;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
    	parcel.writeString(title);
    	parcel.writeInt(iconRes);
    	parcel.writeInt(enabled ? 1 : 0);
    	// Flags 0 means the Intent is written with no special return-value handling.
    	parcel.writeParcelable(intent, 0);
	}
	public void setBadge(int value) {
		badge = value;
	}
	/**
	 * The value is boxed from an int, so it is never null here.
	 */
	public Integer getBadge() {
		return badge;
	}

	public static final Parcelable.Creator<DrariLixMenuItem> CREATOR = new Parcelable.Creator<DrariLixMenuItem>() {
		 public DrariLixMenuItem createFromParcel(Parcel in) {
		     return new DrariLixMenuItem(in);
		 }
		 public DrariLixMenuItem[] newArray(int size) {
		     return new DrariLixMenuItem[size];
		 }
	};

	// MenuItem
	@Override
	public int getOrder() {
		// Every item reports order 0, so the order on screen comes from the array given to the
		// adapter.
		return 0;
	}
	@Override
	public boolean collapseActionView() {
		return false;
	}
	@Override
	public boolean expandActionView() {
		return false;
	}
    @Override
	public int describeContents() {
		// The content holds no file descriptors, so no special flags are needed.
		return 0;
	}
    @Override
	public ActionProvider getActionProvider() {
		return null;
	}
    @Override
	public View getActionView() {
		return null;
	}
    @Override
	public char getAlphabeticShortcut() {
		return 0;
	}
    @Override
	public int getGroupId() {
		return 0;
	}
    @Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}
    @Override
	public char getNumericShortcut() {
		return 0;
	}
    @Override
	public SubMenu getSubMenu() {
		return null;
	}
    @Override
	public CharSequence getTitleCondensed() {
		return null;
	}
    @Override
	public boolean hasSubMenu() {
		return false;
	}
    @Override
	public boolean isActionViewExpanded() {
		return false;
	}
	@Override
	public boolean isCheckable() {
		return false;
	}
    @Override
	public boolean isChecked() {
		return false;
	}
    @Override
	public boolean isVisible() {
		// Items are always visible; setVisible below does not change this.
		return true;
	}
	@Override
	public MenuItem setActionProvider(ActionProvider provider) {
		return null;
	}
    @Override
	public MenuItem setActionView(int resId) {
		return null;
	}
    @Override
	public MenuItem setActionView(View view) {
		return null;
	}
    @Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}
    @Override
	public MenuItem setCheckable(boolean checkable) {
		return this;
	}
    @Override
	public MenuItem setChecked(boolean checked) {
		return this;
	}
    @Override
	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}
    @Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener expandListener) {
		return null;
	}
    @Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}
    @Override
	public void setShowAsAction(int actionEnum) {
	}
    @Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}
    @Override
	public MenuItem setTitleCondensed(CharSequence title) {
		return this;
	}
    @Override
	public MenuItem setVisible(boolean visible) {
		return this;
	}
}
