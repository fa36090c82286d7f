/*
 * Implements an Android menu item that lives outside a real menu and can be passed between
 * components as a Parcelable. It keeps only an id, a title, an icon, an intent and an enabled
 * flag. The icon can only be set from a drawable resource id: setIcon decodes it into a mutable
 * bitmap and wraps it in a BitmapDrawable. Only that id is written to the parcel, so the reading
 * constructor decodes the icon again. Checkable, visible, shortcut, submenu and action-view calls
 * keep no state and return fixed values.
 */
package ru.quadato.app;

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

class DrariLixMenuItem implements MenuItem, Parcelable, MenuItem.OnMenuItemClickListener {
    String title;
    int id = 0;
    /**
     * Resource id of the current icon, kept because the parcel stores this id instead of the
     * bitmap; 0 means no icon has been set.
     */
    int iconRes = 0;
    /**
     * Replaced together with bitmap by setIcon(int); the drawable wraps that same bitmap.
     */
    Drawable icon;
    Intent intent;
    Bitmap bitmap;
    boolean enabled = true;
    /**
     * Required by the Parcelable contract; it rebuilds items through the Parcel constructor.
     */
    public static final Parcelable.Creator<DrariLixMenuItem> CREATOR = new Parcelable.Creator<DrariLixMenuItem>() {
        public DrariLixMenuItem createFromParcel(Parcel in) {
            return new DrariLixMenuItem(in);
        }

        public DrariLixMenuItem[] newArray(int size) {
            return new DrariLixMenuItem[size];
        }
    };

    public DrariLixMenuItem(){}
    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, title, icon resource
     * id, enabled as 1 or 0, and intent. Changing one side without the other misreads every later
     * field.
     */
    public DrariLixMenuItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // Rebuilds the bitmap from the resource id; an item parceled with iconRes 0 has no icon.
        int res = in.readInt();
        if (res != 0)
            setIcon(res);
        enabled = (in.readInt() == 1);
        intent = in.readParcelable(Intent.class.getClassLoader());
        this.setOnMenuItemClickListener(this);
    }

    public boolean onMenuItemClick(MenuItem item){
        // Logs a user action that names the item's title, then returns false so the click is
        // reported as not handled.
        Log.logUserAction("Нажатие на '" + item.getTitle() +"'");
        return false;
    }

    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getItemId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCheckable() {
        return false;
    }

    public boolean isChecked() {
        return false;
    }

    public MenuItem setCheckable(boolean checkable) {
        return this;
    }

    public MenuItem setChecked(boolean checked) {
        return this;
    }

    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MenuItem setIcon(Drawable icon) {
        // Always throws, because icons can only come from a resource id, which is the value
        // writeToParcel stores.
        throw new UnsupportedOperationException("Use setIcon(int iconRes)");
    }

    public MenuItem setIcon(int iconRes) {
        // Reads resources through Globals.context, so that context must be set before any icon is
        // assigned, including while an item is being unparceled.
        Bitmap bitmap0 = BitmapFactory.decodeResource(Globals.context.getResources(), iconRes);
        // Copies the decoded image into a mutable ARGB_8888 bitmap, then recycles the decoded
        // original, which must not be used afterwards.
        bitmap = bitmap0.copy(Bitmap.Config.ARGB_8888, true);
        bitmap0.recycle();

        icon = new BitmapDrawable(bitmap);
        BitmapDrawable drawable = (BitmapDrawable) icon;
        // Draws the icon at the bitmap's own density, so the drawable is not rescaled to a default
        // density.
        drawable.setTargetDensity(bitmap.getDensity());
        this.iconRes = iconRes;
        return this;
    }

    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public MenuItem setTitle(CharSequence title) {
        // Any other CharSequence type, such as spanned text, is stored as plain text.
        this.title = title == null ? null : title.toString();
        return this;
    }

    public MenuItem setTitle(int title) {
        // Stores the number itself as text, so 42 becomes "42"; the argument is not looked up as a
        // string resource.
        this.title = Integer.toString(title);
        return this;
    }
    public MenuItem setTitleCondensed(CharSequence title) {
        return this;
    }

    public boolean isVisible() {
        return true;
    }

    public MenuItem setVisible(boolean visible) {
        return this;
    }

    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeInt(iconRes);
        out.writeInt(enabled ? 1 : 0);
        // Uses flags 0 for the intent; a null intent is also written and is read back as null.
        out.writeParcelable(intent, 0);
    }

	public char getAlphabeticShortcut() {
		return 0;
	}

	public int getGroupId() {
		return 0;
	}

	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	public char getNumericShortcut() {
		return 0;
	}

	public int getOrder() {
		return 0;
	}

	public SubMenu getSubMenu() {
		return null;
	}

	public CharSequence getTitleCondensed() {
		return null;
	}

	public boolean hasSubMenu() {
		return false;
	}

	public void setShowAsAction(int actionEnum) {
	}

	public ActionProvider getActionProvider() {
		return null;
	}

	public View getActionView() {
		return null;
	}

	public boolean isActionViewExpanded() {
		return false;
	}

	public MenuItem setActionProvider(ActionProvider actionProvider) {
		// Returns null instead of the item, so callers must not chain further calls on the result;
		// the other action-view and expand-listener setters below do the same.
		return null;
	}

	public MenuItem setActionView(View view) {
		return null;
	}

	public MenuItem setActionView(int resId) {
		return null;
	}

	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean expandActionView() {
		return false;
	}

	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return null;
	}

	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		// The listener is not stored: a click reaches onMenuItemClick when a caller invokes it.
		return this;
	}
}
