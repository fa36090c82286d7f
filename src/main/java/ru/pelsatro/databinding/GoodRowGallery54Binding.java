/*
 * Holds typed references to the check box, the clickable FrameLayout and the ViewPager2 photo
 * pager inside a good_row_gallery_54 layout whose root is a LinearLayout. inflate feeds the new
 * root into bind, which finds the three children by ID and throws, naming the first one it cannot
 * find.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import ru.pelsatro.R;

public final class GoodRowGallery54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final FrameLayout clickableItem;

  @NonNull
  public final ViewPager2 pagerPhoto;

  private GoodRowGallery54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
      @NonNull FrameLayout clickableItem, @NonNull ViewPager2 pagerPhoto) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.clickableItem = clickableItem;
    this.pagerPhoto = pagerPhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoodRowGallery54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodRowGallery54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false lets parent give layout params without attaching. The view is
    // added afterwards only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.good_row_gallery_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodRowGallery54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run checkMark, clickableItem, pagerPhoto. id holds the ID just searched, so a break
    // reports the first missing one.
    missingId: {
      id = R.id.checkMark;
      CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.clickableItem;
      FrameLayout clickableItem = ViewBindings.findChildViewById(rootView, id);
      if (clickableItem == null) {
        break missingId;
      }

      id = R.id.pagerPhoto;
      ViewPager2 pagerPhoto = ViewBindings.findChildViewById(rootView, id);
      if (pagerPhoto == null) {
        break missingId;
      }

      // The cast needs the bound root to be a LinearLayout; otherwise ClassCastException is
      // thrown.
      return new GoodRowGallery54Binding((LinearLayout) rootView, checkMark, clickableItem,
          pagerPhoto);
    }
    // The integer ID is converted to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
