/*
 * Has the same three IDs and view types as the gallery row binding but inflates
 * good_row_gallery_large_54. It holds the check box, the clickable FrameLayout and the ViewPager2
 * photo pager under a LinearLayout root. bind finds each child once by ID and either returns a
 * complete instance or throws for the first absent ID.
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

public final class GoodRowGalleryLarge54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final FrameLayout clickableItem;

  @NonNull
  public final ViewPager2 pagerPhoto;

  private GoodRowGalleryLarge54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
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
  public static GoodRowGalleryLarge54Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached until the caller
    // adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodRowGalleryLarge54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent never reaches the inflater; attaching is done by addView below, which fails
    // with a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.good_row_gallery_large_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodRowGalleryLarge54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id holding the ID that failed. checkMark is
    // checked before clickableItem and pagerPhoto.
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

      return new GoodRowGalleryLarge54Binding((LinearLayout) rootView, checkMark, clickableItem,
          pagerPhoto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
