/*
 * Binds the inventory_row_54 layout: a LinearLayout root with five required TextViews that are
 * looked up once and kept as final fields. Callers either inflate the layout through one of the
 * two inflate overloads or pass an existing root to bind. Both paths end in the same id checks,
 * and a missing view makes bind throw instead of returning a partly filled binding.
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

public final class InventoryRow54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textCount;

  @NonNull
  public final TextView textGood;

  @NonNull
  public final TextView textPrice;

  @NonNull
  public final TextView textSum;

  @NonNull
  public final TextView textUnit;

  private InventoryRow54Binding(@NonNull LinearLayout rootView, @NonNull TextView textCount,
      @NonNull TextView textGood, @NonNull TextView textPrice, @NonNull TextView textSum,
      @NonNull TextView textUnit) {
    this.rootView = rootView;
    this.textCount = textCount;
    this.textGood = textGood;
    this.textPrice = textPrice;
    this.textSum = textSum;
    this.textUnit = textUnit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InventoryRow54Binding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no layout params from a container; use the three-argument
    // form when the row will be placed in one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InventoryRow54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.inventory_row_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InventoryRow54Binding bind(@NonNull View rootView) {
    int id;
    // The labeled block is a single exit for all failed lookups: any break skips the constructor
    // and lands on the throw below, so bind never returns with a null field.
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

      // The cast throws ClassCastException if the bound root is not a LinearLayout, even when all
      // five children were found.
      return new InventoryRow54Binding((LinearLayout) rootView, textCount, textGood, textPrice,
          textSum, textUnit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
