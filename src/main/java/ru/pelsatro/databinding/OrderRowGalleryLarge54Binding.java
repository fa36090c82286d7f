/*
 * Binds the order_row_gallery_large_54 layout, whose LinearLayout root holds a CheckBox, a
 * FrameLayout and a ViewPager2 under the same three ids that the gallery row binding uses. Either
 * inflate overload builds the tree and calls bind, which checks those children in order and builds
 * the binding only when all three exist. Otherwise it throws a NullPointerException that names the
 * first missing id.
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

public final class OrderRowGalleryLarge54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final FrameLayout clickableItem;

  @NonNull
  public final ViewPager2 pagerPhoto;

  private OrderRowGalleryLarge54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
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
  public static OrderRowGalleryLarge54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderRowGalleryLarge54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout id differs from the gallery row's; attaching is left to the branch below, and a
    // true flag there needs a non-null parent.
    View root = inflater.inflate(R.layout.order_row_gallery_large_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderRowGalleryLarge54Binding bind(@NonNull View rootView) {
    // The first missing view breaks out to the exception below.
    int id;
    // A failed lookup breaks out with id still naming that view, so the throw below reports
    // exactly the first view not found.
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

      // Every field is non-null at this point; the root cast to LinearLayout throws
      // ClassCastException if the layout root has another type.
      return new OrderRowGalleryLarge54Binding((LinearLayout) rootView, checkMark, clickableItem,
          pagerPhoto);
    }
    // For example, with checkMark and clickableItem present but pagerPhoto absent, id equals
    // R.id.pagerPhoto and the message ends in id/pagerPhoto.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
