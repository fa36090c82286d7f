/*
 * Binds the six TextViews of the buy_row_54 layout, whose root is a LinearLayout, to final fields.
 * inflate inflates the layout without attaching it, optionally adds it to a parent, and passes the
 * root to bind. bind looks up each id under the root and throws, naming the first id it did not
 * find.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

/**
 * Instances are made only by bind, after all six lookups succeed, so no field is ever null.
 */
public final class BuyRow54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textCount;

  @NonNull
  public final TextView textGood;

  @NonNull
  public final TextView textPrice;

  @NonNull
  public final TextView textRest;

  @NonNull
  public final TextView textSum;

  @NonNull
  public final TextView textUnit;

  private BuyRow54Binding(@NonNull LinearLayout rootView, @NonNull TextView textCount,
      @NonNull TextView textGood, @NonNull TextView textPrice, @NonNull TextView textRest,
      @NonNull TextView textSum, @NonNull TextView textUnit) {
    this.rootView = rootView;
    this.textCount = textCount;
    this.textGood = textGood;
    this.textPrice = textPrice;
    this.textRest = textRest;
    this.textSum = textSum;
    this.textUnit = textUnit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyRow54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyRow54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent is given to the inflater only so it can build LayoutParams. Attaching is done
    // separately so that bind receives the row root and not parent.
    View root = inflater.inflate(R.layout.buy_row_54, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked in the order textCount, textGood, textPrice, textRest, textSum, textUnit. If
   * textPrice and textUnit are both missing, only textPrice is reported.
   */
  @NonNull
  public static BuyRow54Binding bind(@NonNull View rootView) {
    // On the first missing child, leave the block with its id still in "id"
    int id;
    missingId: {
      id = R.id.textCount;
      TextView textCount = ViewBindings.findChildViewById(rootView, id);
      if (textCount == null) {
        break missingId;
      }

      id = R.id.textGood;
      TextView textGood = ViewBindings.findChildViewById(rootView, id);
      if (textGood == null) {
        break missingId;
      }

      id = R.id.textPrice;
      TextView textPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPrice == null) {
        break missingId;
      }

      id = R.id.textRest;
      TextView textRest = ViewBindings.findChildViewById(rootView, id);
      if (textRest == null) {
        break missingId;
      }

      id = R.id.textSum;
      TextView textSum = ViewBindings.findChildViewById(rootView, id);
      if (textSum == null) {
        break missingId;
      }

      id = R.id.textUnit;
      TextView textUnit = ViewBindings.findChildViewById(rootView, id);
      if (textUnit == null) {
        break missingId;
      }

      // The cast requires the bound view to be a LinearLayout; any other root type fails with
      // ClassCastException.
      return new BuyRow54Binding((LinearLayout) rootView, textCount, textGood, textPrice, textRest,
          textSum, textUnit);
    }
    // id holds the id of the lookup that failed, and getResourceName turns it into a readable
    // package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
