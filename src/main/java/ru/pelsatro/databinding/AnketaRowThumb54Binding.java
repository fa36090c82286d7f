/*
 * Holds typed references to the views of the anketa_row_thumb_54 layout: an ImageButton, a
 * ViewPager2 and four TextViews under a LinearLayout root. As with the icon row binding, both
 * inflate overloads route through bind. bind checks six ids in order and either returns a fully
 * populated binding or throws with the name of the first id it could not find.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import ru.pelsatro.R;

/**
 * Instances come only from bind through the private constructor, and every field is final, so a
 * binding always refers to the views of the tree it was built from.
 */
public final class AnketaRowThumb54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton imagePreview;

  @NonNull
  public final ViewPager2 pagerPhoto;

  @NonNull
  public final TextView textCell2;

  @NonNull
  public final TextView textCell3;

  @NonNull
  public final TextView textCell4;

  @NonNull
  public final TextView textTitle;

  private AnketaRowThumb54Binding(@NonNull LinearLayout rootView,
      @NonNull ImageButton imagePreview, @NonNull ViewPager2 pagerPhoto,
      @NonNull TextView textCell2, @NonNull TextView textCell3, @NonNull TextView textCell4,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.imagePreview = imagePreview;
    this.pagerPhoto = pagerPhoto;
    this.textCell2 = textCell2;
    this.textCell3 = textCell3;
    this.textCell4 = textCell4;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnketaRowThumb54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnketaRowThumb54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false gives the root layout params from the parent without attaching
    // it. The addView call below then does the attaching, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.anketa_row_thumb_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnketaRowThumb54Binding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The first failed lookup ends the block. For example, if pagerPhoto is absent, id holds
    // R.id.pagerPhoto at the break and the imagePreview already found is dropped.
    missingId: {
      id = R.id.imagePreview;
      ImageButton imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.pagerPhoto;
      ViewPager2 pagerPhoto = ViewBindings.findChildViewById(rootView, id);
      if (pagerPhoto == null) {
        break missingId;
      }

      id = R.id.textCell2;
      TextView textCell2 = ViewBindings.findChildViewById(rootView, id);
      if (textCell2 == null) {
        break missingId;
      }

      id = R.id.textCell3;
      TextView textCell3 = ViewBindings.findChildViewById(rootView, id);
      if (textCell3 == null) {
        break missingId;
      }

      id = R.id.textCell4;
      TextView textCell4 = ViewBindings.findChildViewById(rootView, id);
      if (textCell4 == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root type throws ClassCastException after
      // all six lookups succeed.
      return new AnketaRowThumb54Binding((LinearLayout) rootView, imagePreview, pagerPhoto,
          textCell2, textCell3, textCell4, textTitle);
    }
    // The numeric id is resolved to its full resource name so the message names the missing view
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
