/*
 * Holds typed references to the fourteen child views of a good_row_icon_54 layout whose root is a
 * LinearLayout: a check box, a clickable MaterialCardView, an AsyncImageView photo, three
 * LinearLayout containers, seven numbered text cells and a title. Its fields match the plain row
 * binding's, except that imagePhoto takes the place of cardRow. inflate passes the new root to
 * bind, which resolves every child once by ID in a fixed order. bind throws, naming the first
 * absent view, so a returned instance has no null fields.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.drarilix.multiversion.photo.AsyncImageView;
import ru.pelsatro.R;

public final class GoodRowIcon54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final MaterialCardView clickableItem;

  /**
   * Typed as AsyncImageView, so the layout's imagePhoto element must be that class or a subclass;
   * a mismatched type throws ClassCastException at the assignment in bind.
   */
  @NonNull
  public final AsyncImageView imagePhoto;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final LinearLayout layoutTitle;

  @NonNull
  public final LinearLayout layoutWide;

  @NonNull
  public final TextView textCell1;

  @NonNull
  public final TextView textCell2;

  @NonNull
  public final TextView textCell3;

  @NonNull
  public final TextView textCell4;

  @NonNull
  public final TextView textCell5;

  @NonNull
  public final TextView textCell6;

  @NonNull
  public final TextView textCell7;

  @NonNull
  public final TextView textTitle;

  /**
   * Parameters follow the order of the lookups in bind; a view added to the layout needs a field,
   * a parameter here and a lookup there.
   */
  private GoodRowIcon54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
      @NonNull MaterialCardView clickableItem, @NonNull AsyncImageView imagePhoto,
      @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
      @NonNull LinearLayout layoutWide, @NonNull TextView textCell1, @NonNull TextView textCell2,
      @NonNull TextView textCell3, @NonNull TextView textCell4, @NonNull TextView textCell5,
      @NonNull TextView textCell6, @NonNull TextView textCell7, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.clickableItem = clickableItem;
    this.imagePhoto = imagePhoto;
    this.layout1 = layout1;
    this.layoutTitle = layoutTitle;
    this.layoutWide = layoutWide;
    this.textCell1 = textCell1;
    this.textCell2 = textCell2;
    this.textCell3 = textCell3;
    this.textCell4 = textCell4;
    this.textCell5 = textCell5;
    this.textCell6 = textCell6;
    this.textCell7 = textCell7;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoodRowIcon54Binding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodRowIcon54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only supplies layout params. addView below attaches
    // when asked and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.good_row_icon_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodRowIcon54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Setting id before each search means a break carries the first missing ID out. For example,
    // if layoutTitle is absent, id is R.id.layoutTitle and textCell1 onward are never searched.
    missingId: {
      id = R.id.checkMark;
      CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.clickableItem;
      MaterialCardView clickableItem = ViewBindings.findChildViewById(rootView, id);
      if (clickableItem == null) {
        break missingId;
      }

      id = R.id.imagePhoto;
      AsyncImageView imagePhoto = ViewBindings.findChildViewById(rootView, id);
      if (imagePhoto == null) {
        break missingId;
      }

      id = R.id.layout1;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.layoutTitle;
      LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.layoutWide;
      LinearLayout layoutWide = ViewBindings.findChildViewById(rootView, id);
      if (layoutWide == null) {
        break missingId;
      }

      id = R.id.textCell1;
      TextView textCell1 = ViewBindings.findChildViewById(rootView, id);
      if (textCell1 == null) {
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

      id = R.id.textCell5;
      TextView textCell5 = ViewBindings.findChildViewById(rootView, id);
      if (textCell5 == null) {
        break missingId;
      }

      id = R.id.textCell6;
      TextView textCell6 = ViewBindings.findChildViewById(rootView, id);
      if (textCell6 == null) {
        break missingId;
      }

      id = R.id.textCell7;
      TextView textCell7 = ViewBindings.findChildViewById(rootView, id);
      if (textCell7 == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout and throws ClassCastException for any other root
      // type.
      return new GoodRowIcon54Binding((LinearLayout) rootView, checkMark, clickableItem, imagePhoto,
          layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3, textCell4, textCell5,
          textCell6, textCell7, textTitle);
    }
    // Reached only via a break; the resource name of id goes into the NullPointerException message
    // instead of the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
