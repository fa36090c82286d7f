/*
 * Holds typed references to the views of the good_unit_55 layout, whose root is a CardView. Either
 * inflate overload inflates the layout and hands the root to bind. bind looks up the required
 * children by ID in a fixed order and either returns a binding with every field set or throws
 * naming the first ID it could not find. The layout's table rows are bound as well as the text
 * views, so the rows themselves can be reached from code.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.belrorex.R;

public final class GoodUnit55Binding implements ViewBinding {
  /**
   * The root of the bound tree, exposed only through getRoot.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView labelRestStorage;

  @NonNull
  public final TableRow rowBarcode;

  @NonNull
  public final TableRow rowCoef;

  @NonNull
  public final TableRow rowPrice;

  @NonNull
  public final TableRow rowRestStorage;

  @NonNull
  public final TableRow rowRestTotal;

  @NonNull
  public final TableRow rowWeight;

  @NonNull
  public final TextView textBarcode;

  @NonNull
  public final TextView textCoef;

  @NonNull
  public final TextView textPrice;

  @NonNull
  public final TextView textRestStorage;

  @NonNull
  public final TextView textRestTotal;

  @NonNull
  public final TextView textUnitDescr;

  @NonNull
  public final TextView textWeight;

  private GoodUnit55Binding(@NonNull CardView rootView, @NonNull TextView labelRestStorage,
      @NonNull TableRow rowBarcode, @NonNull TableRow rowCoef, @NonNull TableRow rowPrice,
      @NonNull TableRow rowRestStorage, @NonNull TableRow rowRestTotal, @NonNull TableRow rowWeight,
      @NonNull TextView textBarcode, @NonNull TextView textCoef, @NonNull TextView textPrice,
      @NonNull TextView textRestStorage, @NonNull TextView textRestTotal,
      @NonNull TextView textUnitDescr, @NonNull TextView textWeight) {
    this.rootView = rootView;
    this.labelRestStorage = labelRestStorage;
    this.rowBarcode = rowBarcode;
    this.rowCoef = rowCoef;
    this.rowPrice = rowPrice;
    this.rowRestStorage = rowRestStorage;
    this.rowRestTotal = rowRestTotal;
    this.rowWeight = rowWeight;
    this.textBarcode = textBarcode;
    this.textCoef = textCoef;
    this.textPrice = textPrice;
    this.textRestStorage = textRestStorage;
    this.textRestTotal = textRestTotal;
    this.textUnitDescr = textUnitDescr;
    this.textWeight = textWeight;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static GoodUnit55Binding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoodUnit55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false because with true LayoutInflater returns the parent, not the
    // layout root; passing parent still lets it generate layout params for the root.
    View root = inflater.inflate(R.layout.good_unit_55, parent, false);
    // The root is added by hand so the return is always the layout root; attachToParent true with
    // a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoodUnit55Binding bind(@NonNull View rootView) {
    // Always holds the ID of the lookup in progress, so after a break the error names the view
    // that was missing.
    int id;
    // Leaving this block by any break skips the return and lands on the throw below.
    missingId: {
      // Lookups run in this fixed order and the first absent view is reported: if both rowCoef and
      // textWeight are missing, the message names rowCoef.
      id = R.id.labelRestStorage;
      TextView labelRestStorage = ViewBindings.findChildViewById(rootView, id);
      if (labelRestStorage == null) {
        break missingId;
      }

      id = R.id.rowBarcode;
      TableRow rowBarcode = ViewBindings.findChildViewById(rootView, id);
      if (rowBarcode == null) {
        break missingId;
      }

      id = R.id.rowCoef;
      TableRow rowCoef = ViewBindings.findChildViewById(rootView, id);
      if (rowCoef == null) {
        break missingId;
      }

      id = R.id.rowPrice;
      TableRow rowPrice = ViewBindings.findChildViewById(rootView, id);
      if (rowPrice == null) {
        break missingId;
      }

      id = R.id.rowRestStorage;
      TableRow rowRestStorage = ViewBindings.findChildViewById(rootView, id);
      if (rowRestStorage == null) {
        break missingId;
      }

      id = R.id.rowRestTotal;
      TableRow rowRestTotal = ViewBindings.findChildViewById(rootView, id);
      if (rowRestTotal == null) {
        break missingId;
      }

      id = R.id.rowWeight;
      TableRow rowWeight = ViewBindings.findChildViewById(rootView, id);
      if (rowWeight == null) {
        break missingId;
      }

      id = R.id.textBarcode;
      TextView textBarcode = ViewBindings.findChildViewById(rootView, id);
      if (textBarcode == null) {
        break missingId;
      }

      id = R.id.textCoef;
      TextView textCoef = ViewBindings.findChildViewById(rootView, id);
      if (textCoef == null) {
        break missingId;
      }

      id = R.id.textPrice;
      TextView textPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPrice == null) {
        break missingId;
      }

      id = R.id.textRestStorage;
      TextView textRestStorage = ViewBindings.findChildViewById(rootView, id);
      if (textRestStorage == null) {
        break missingId;
      }

      id = R.id.textRestTotal;
      TextView textRestTotal = ViewBindings.findChildViewById(rootView, id);
      if (textRestTotal == null) {
        break missingId;
      }

      id = R.id.textUnitDescr;
      TextView textUnitDescr = ViewBindings.findChildViewById(rootView, id);
      if (textUnitDescr == null) {
        break missingId;
      }

      id = R.id.textWeight;
      TextView textWeight = ViewBindings.findChildViewById(rootView, id);
      if (textWeight == null) {
        break missingId;
      }

      // A root that is not a CardView fails here with ClassCastException rather than the
      // missing-ID exception.
      return new GoodUnit55Binding((CardView) rootView, labelRestStorage, rowBarcode, rowCoef,
          rowPrice, rowRestStorage, rowRestTotal, rowWeight, textBarcode, textCoef, textPrice,
          textRestStorage, textRestTotal, textUnitDescr, textWeight);
    }
    // Reached only through a break; getResourceName gives the full package:id/entry name of the ID
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here surfaces a layout that lacks a required view at bind time instead of as a
    // later null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
