/*
 * Holds typed references to fourteen child views of the order_row_54 layout, whose root is a
 * LinearLayout. The inflate overloads build the tree and hand its root to bind; bind can also be
 * called directly on a root that is already inflated. bind checks each child in a fixed order and
 * builds the binding only once every one is found, so all public fields are non-null. The first
 * absent child ends the process with a NullPointerException that names its id.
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

import ru.pelsatro.R;

public final class OrderRow54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardRow;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final MaterialCardView clickableItem;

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
   * Private, so only bind creates instances, after checking every view against null; this
   * constructor only stores its arguments.
   */
  private OrderRow54Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardRow,
      @NonNull CheckBox checkMark, @NonNull MaterialCardView clickableItem,
      @NonNull LinearLayout layout1, @NonNull LinearLayout layoutTitle,
      @NonNull LinearLayout layoutWide, @NonNull TextView textCell1, @NonNull TextView textCell2,
      @NonNull TextView textCell3, @NonNull TextView textCell4, @NonNull TextView textCell5,
      @NonNull TextView textCell6, @NonNull TextView textCell7, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.cardRow = cardRow;
    this.checkMark = checkMark;
    this.clickableItem = clickableItem;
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
  public static OrderRow54Binding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is built without container layout params and is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderRow54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach and uses parent only for layout params; the branch below
    // performs the single addView when requested.
    View root = inflater.inflate(R.layout.order_row_54, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderRow54Binding bind(@NonNull View rootView) {
    // The first missing view breaks out to the exception below.
    int id;
    // Each failed lookup breaks out of this block with id still set to the view it was looking
    // for, and that id feeds the exception after the block.
    missingId: {
      // The id checked here is card_row, so a missing view is reported as id/card_row, not as the
      // field name.
      id = R.id.card_row;
      LinearLayout cardRow = ViewBindings.findChildViewById(rootView, id);
      if (cardRow == null) {
        break missingId;
      }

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

      // Reached only after all fourteen lookups succeed; the root is cast to LinearLayout, so a
      // layout whose root has another type ends in a ClassCastException.
      return new OrderRow54Binding((LinearLayout) rootView, cardRow, checkMark, clickableItem,
          layout1, layoutTitle, layoutWide, textCell1, textCell2, textCell3, textCell4, textCell5,
          textCell6, textCell7, textTitle);
    }
    // Example: if card_row is found but checkMark is not, id holds R.id.checkMark, the message
    // ends in id/checkMark, and the views after it are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
