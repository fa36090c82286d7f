/*
 * A standalone MenuItem that keeps an id, a title, an icon built from a resource, an enabled flag
 * and an intent, and can travel in a Parcel. writeToParcel writes the id, title, icon resource,
 * enabled as 1 or 0, and then the intent. The Parcel constructor reads them back in that order and
 * rebuilds the icon from its resource id. The other MenuItem methods keep no state and return
 * fixed values, and clicks handled here are logged as user actions.
 */
package ru.rendafen.app;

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

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;

class DrariLixMenuItem implements MenuItem, Parcelable,MenuItem.OnMenuItemClickListener {

	/**
	 * icon and bitmap are set together by setIcon(int); iconRes is what gets parcelled, with 0 for
	 * none.
	 */
	Drawable icon;
    Bitmap bitmap;
    String title;
    int iconRes = 0;
    int id = 0;
    Intent intent;
    boolean enabled = true;
    

    /**
     * Leaves every field at its default: no title, no icon, id 0, enabled.
     */
    public DrariLixMenuItem() {
		super();
	}
    
    public DrariLixMenuItem(Parcel p) {
	    super();
        id = p.readInt();
        title = p.readString();
        // The icon travels as a resource id, and the bitmap is rebuilt here from it; a written
        // value of 0 means no icon was set.
        int res = p.readInt();
        if (res != 0) setIcon(res);
        enabled = p.readInt()==1;
        // Intent's class loader is needed to unmarshal the Intent; a null intent written to the
        // parcel reads back as null.
        intent = p.readParcelable(Intent.class.getClassLoader());
        setOnMenuItemClickListener(this);
    }
    
    @Override
	public boolean onMenuItemClick(MenuItem item) {
		// Logs a line with the item's title in quotes, then returns false so the click is not
		// consumed and normal handling continues.
		String pr = "Нажатие на '"+item.getTitle()+"'";
		Log.logUserAction(pr);
		return false;
	}

	// Data
	@Override
	public Drawable getIcon() {
        return icon;
	}
    
	
	public Bitmap getBitmap() {
        return bitmap;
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

	// Setters

	
	@Override
	public MenuItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		// Only the resource id is written to a parcel, so an icon given as a Drawable could not be
		// restored and is refused.
		throw new  UnsupportedOperationException("Use setIcon(int iconRes)");
	}
	

	@Override
	public MenuItem setIcon(int iconRes) {
		// The decoded bitmap is copied into a mutable ARGB_8888 one and the source recycled, so
		// only the copy stays in memory.
		Bitmap srcBitmap = BitmapFactory.decodeResource(Globals.context.getResources(), iconRes);
		bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
		srcBitmap.recycle();
		// Target density is set to the bitmap's own, so the drawable keeps the bitmap's size
		// instead of rescaling for the screen.
		icon = new BitmapDrawable(bitmap);
		((BitmapDrawable)icon).setTargetDensity(bitmap.getDensity());
        // Kept so writeToParcel can send the icon as its id.
        this.iconRes = iconRes; 
		return this;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		// Converts to a plain String, so styling of a Spannable is not kept.
		this.title = title == null ? null : title.toString();
		return this;
	}

	@Override
	public MenuItem setTitle(int title) {
		// Looks up the string resource and stores its text.
		this.title = Globals.context.getResources().getString(title);
		return this;
	}
	// Unsupported methods section

	@Override
	public boolean collapseActionView() {
		// Action views are not kept, so expand and collapse report that nothing happened.
		return false;
	}

	@Override
	public boolean expandActionView() {
		return false;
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
	public int getOrder() {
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
		// Always visible; setVisible below stores nothing.
		return true;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		// Action providers, action views and expand listeners are not kept.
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
	public MenuItem setOnActionExpandListener(
			OnActionExpandListener listener) {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(
			OnMenuItemClickListener menuItemClickListener) {
		// The given listener is not stored; the item itself is returned.
		return this;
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

	// Parcelable section
	@Override
	public int describeContents() {
		// Reports no special contents such as file descriptors.
		return 0;
	}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the Parcel constructor's reads exactly; changing one
        // without the other misreads every later field.
        out.writeInt(id);
        out.writeString(title);
        out.writeInt(iconRes);
        out.writeInt(enabled?1:0);
        out.writeParcelable(intent, 0);
    }

	/**
	 * Parcel readers find this static field by its name CREATOR when building items from a parcel.
	 */
	public static final Parcelable.Creator<DrariLixMenuItem> CREATOR = new Parcelable.Creator<DrariLixMenuItem>() { 
		public DrariLixMenuItem createFromParcel(Parcel in) { return new DrariLixMenuItem(in); } 

		public DrariLixMenuItem[] newArray(int size) { 
			return new DrariLixMenuItem[size]; 
	    }
	};


}
