/*
 * Holds typed references to fourteen child views of the order_row_icon_54 layout, whose root is a
 * LinearLayout, including an AsyncImageView under the id imagePhoto. The inflate overloads build
 * the tree and pass its root to bind; callers with an inflated root can call bind directly. bind
 * checks each child in a fixed order and calls the private constructor only when all are present,
 * so no public field is ever null. The first absent child turns into a NullPointerException naming
 * its id, and the views after it are never checked.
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

public final class OrderRowIcon54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final MaterialCardView clickableItem;

  /**
   * The only view type in this row binding that comes from the drarilix photo package; bind
   * requires the view under R.id.imagePhoto to exist.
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
   * Private, so instances exist only through bind, which has already rejected every null view; the
   * constructor performs assignments only.
   */
  private OrderRowIcon54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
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
  public static OrderRowIcon54Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row is built without container layout params and returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderRowIcon54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach and uses parent only for layout params, so the addView
    // below is the only attach and happens at most once.
    View root = inflater.inflate(R.layout.order_row_icon_54, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, because addView is called on it without a
      // check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderRowIcon54Binding bind(@NonNull View rootView) {
    // The first missing view breaks out to the exception below.
    int id;
    // Every null check breaks out of this block with id still set to the view being sought; the
    // code after the block turns that id into the error message.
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

      // Checked third, after checkMark and clickableItem, so those two are always reported first
      // when more than one view is absent.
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

      // Only reachable after all fourteen lookups succeed; the root is cast to LinearLayout, and a
      // root of another type raises ClassCastException.
      return new OrderRowIcon54Binding((LinearLayout) rootView, checkMark, clickableItem,
          imagePhoto, layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3, textCell4,
          textCell5, textCell6, textCell7, textTitle);
    }
    // Example: if checkMark and clickableItem are found but imagePhoto is not, id equals
    // R.id.imagePhoto and the message ends in id/imagePhoto.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
