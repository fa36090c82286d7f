/*
 * Holds typed references to the views of the change_price layout: a LinearLayout root, two
 * OutlinedTextWidget inputs, three RadioButtons and a PriceTypeWidget. Callers either inflate the
 * layout through an inflate overload or hand an already inflated tree to bind. Both paths end in
 * bind, which looks up all six children by id and builds the binding only if none is missing.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.PriceTypeWidget;

public final class ChangePriceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final OutlinedTextWidget editChangePrice;

  @NonNull
  public final OutlinedTextWidget editSetPrice;

  @NonNull
  public final RadioButton radioChangePrice;

  @NonNull
  public final RadioButton radioSetPrice;

  @NonNull
  public final RadioButton radioSetPricetype;

  @NonNull
  public final PriceTypeWidget widgetPricetype;

  private ChangePriceBinding(@NonNull LinearLayout rootView,
      @NonNull OutlinedTextWidget editChangePrice, @NonNull OutlinedTextWidget editSetPrice,
      @NonNull RadioButton radioChangePrice, @NonNull RadioButton radioSetPrice,
      @NonNull RadioButton radioSetPricetype, @NonNull PriceTypeWidget widgetPricetype) {
    this.rootView = rootView;
    this.editChangePrice = editChangePrice;
    this.editSetPrice = editSetPrice;
    this.radioChangePrice = radioChangePrice;
    this.radioSetPrice = radioSetPrice;
    this.radioSetPricetype = radioSetPricetype;
    this.widgetPricetype = widgetPricetype;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePriceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangePriceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is left to the next step. With attachToParent true the parent must be non-null or
    // addView fails.
    View root = inflater.inflate(R.layout.change_price, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePriceBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup and read only after the block, so a break carries out the id
    // that came back null. Lookups follow field order, so the first absent view is the one
    // reported.
    missingId: {
      id = R.id.editChangePrice;
      OutlinedTextWidget editChangePrice = ViewBindings.findChildViewById(rootView, id);
      if (editChangePrice == null) {
        break missingId;
      }

      id = R.id.editSetPrice;
      OutlinedTextWidget editSetPrice = ViewBindings.findChildViewById(rootView, id);
      if (editSetPrice == null) {
        break missingId;
      }

      id = R.id.radioChangePrice;
      RadioButton radioChangePrice = ViewBindings.findChildViewById(rootView, id);
      if (radioChangePrice == null) {
        break missingId;
      }

      id = R.id.radioSetPrice;
      RadioButton radioSetPrice = ViewBindings.findChildViewById(rootView, id);
      if (radioSetPrice == null) {
        break missingId;
      }

      id = R.id.radioSetPricetype;
      RadioButton radioSetPricetype = ViewBindings.findChildViewById(rootView, id);
      if (radioSetPricetype == null) {
        break missingId;
      }

      id = R.id.widgetPricetype;
      PriceTypeWidget widgetPricetype = ViewBindings.findChildViewById(rootView, id);
      if (widgetPricetype == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; any other root type fails here with
      // ClassCastException, after all six lookups have succeeded.
      return new ChangePriceBinding((LinearLayout) rootView, editChangePrice, editSetPrice,
          radioChangePrice, radioSetPrice, radioSetPricetype, widgetPricetype);
    }
    // Example: with editSetPrice absent, editChangePrice passes and the second check breaks with
    // id still R.id.editSetPrice, so the message ends in id/editSetPrice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
