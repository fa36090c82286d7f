/*
 * Binds the wk_settings layout, a ScrollView tree with one CheckBox, three EditTexts, five
 * TableRows and five TextViews, fourteen children in all. Each TableRow field pairs by name suffix
 * with a TextView field, for example rowTaxPayerName with textTaxPayerName, so callers can reach
 * both the row and the text view of the same suffix. inflate inflates the layout without attaching
 * it and delegates to bind. bind checks the fourteen ids in a fixed order and builds the holder
 * only when every one is found.
 */
package ru.drarilix.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.print.R;

/**
 * The constructor is private, so every instance comes from bind, and all fourteen fields are
 * non-null once a caller holds one.
 */
public final class WkSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox checkUseApiService;

  @NonNull
  public final EditText editCashbox;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final EditText editUsername;

  @NonNull
  public final TableRow rowTaxPayerIn;

  @NonNull
  public final TableRow rowTaxPayerName;

  @NonNull
  public final TableRow rowTaxPayerVat;

  @NonNull
  public final TableRow rowTaxPayerVatNumber;

  @NonNull
  public final TableRow rowTaxPayerVatSeria;

  @NonNull
  public final TextView textTaxPayerIn;

  @NonNull
  public final TextView textTaxPayerName;

  @NonNull
  public final TextView textTaxPayerVat;

  @NonNull
  public final TextView textTaxPayerVatNumber;

  @NonNull
  public final TextView textTaxPayerVatSeria;

  /**
   * Arguments follow the same order as the lookups in bind. Many share a type, so swapping two of
   * the same type still compiles but binds the wrong views.
   */
  private WkSettingsBinding(@NonNull ScrollView rootView, @NonNull CheckBox checkUseApiService,
      @NonNull EditText editCashbox, @NonNull EditText editPassword, @NonNull EditText editUsername,
      @NonNull TableRow rowTaxPayerIn, @NonNull TableRow rowTaxPayerName,
      @NonNull TableRow rowTaxPayerVat, @NonNull TableRow rowTaxPayerVatNumber,
      @NonNull TableRow rowTaxPayerVatSeria, @NonNull TextView textTaxPayerIn,
      @NonNull TextView textTaxPayerName, @NonNull TextView textTaxPayerVat,
      @NonNull TextView textTaxPayerVatNumber, @NonNull TextView textTaxPayerVatSeria) {
    this.rootView = rootView;
    this.checkUseApiService = checkUseApiService;
    this.editCashbox = editCashbox;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.rowTaxPayerIn = rowTaxPayerIn;
    this.rowTaxPayerName = rowTaxPayerName;
    this.rowTaxPayerVat = rowTaxPayerVat;
    this.rowTaxPayerVatNumber = rowTaxPayerVatNumber;
    this.rowTaxPayerVatSeria = rowTaxPayerVatSeria;
    this.textTaxPayerIn = textTaxPayerIn;
    this.textTaxPayerName = textTaxPayerName;
    this.textTaxPayerVat = textTaxPayerVat;
    this.textTaxPayerVatNumber = textTaxPayerVatNumber;
    this.textTaxPayerVatSeria = textTaxPayerVatSeria;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WkSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WkSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attach keeps the returned view equal to the ScrollView root, even when a
    // parent is given.
    View root = inflater.inflate(R.layout.wk_settings, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WkSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The order of lookups decides which id is reported: the CheckBox first, then the EditTexts,
      // the rows and the text views, each group in name order.
      id = R.id.checkUseApiService;
      CheckBox checkUseApiService = ViewBindings.findChildViewById(rootView, id);
      if (checkUseApiService == null) {
        break missingId;
      }

      id = R.id.editCashbox;
      EditText editCashbox = ViewBindings.findChildViewById(rootView, id);
      if (editCashbox == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editUsername;
      EditText editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      // Rows are checked before text views, so if rowTaxPayerVat and textTaxPayerVat are both
      // missing, the exception names rowTaxPayerVat.
      id = R.id.rowTaxPayerIn;
      TableRow rowTaxPayerIn = ViewBindings.findChildViewById(rootView, id);
      if (rowTaxPayerIn == null) {
        break missingId;
      }

      id = R.id.rowTaxPayerName;
      TableRow rowTaxPayerName = ViewBindings.findChildViewById(rootView, id);
      if (rowTaxPayerName == null) {
        break missingId;
      }

      id = R.id.rowTaxPayerVat;
      TableRow rowTaxPayerVat = ViewBindings.findChildViewById(rootView, id);
      if (rowTaxPayerVat == null) {
        break missingId;
      }

      id = R.id.rowTaxPayerVatNumber;
      TableRow rowTaxPayerVatNumber = ViewBindings.findChildViewById(rootView, id);
      if (rowTaxPayerVatNumber == null) {
        break missingId;
      }

      id = R.id.rowTaxPayerVatSeria;
      TableRow rowTaxPayerVatSeria = ViewBindings.findChildViewById(rootView, id);
      if (rowTaxPayerVatSeria == null) {
        break missingId;
      }

      id = R.id.textTaxPayerIn;
      TextView textTaxPayerIn = ViewBindings.findChildViewById(rootView, id);
      if (textTaxPayerIn == null) {
        break missingId;
      }

      id = R.id.textTaxPayerName;
      TextView textTaxPayerName = ViewBindings.findChildViewById(rootView, id);
      if (textTaxPayerName == null) {
        break missingId;
      }

      id = R.id.textTaxPayerVat;
      TextView textTaxPayerVat = ViewBindings.findChildViewById(rootView, id);
      if (textTaxPayerVat == null) {
        break missingId;
      }

      id = R.id.textTaxPayerVatNumber;
      TextView textTaxPayerVatNumber = ViewBindings.findChildViewById(rootView, id);
      if (textTaxPayerVatNumber == null) {
        break missingId;
      }

      id = R.id.textTaxPayerVatSeria;
      TextView textTaxPayerVatSeria = ViewBindings.findChildViewById(rootView, id);
      if (textTaxPayerVatSeria == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; a root of any other type throws ClassCastException
      // after all fourteen lookups have succeeded.
      return new WkSettingsBinding((ScrollView) rootView, checkUseApiService, editCashbox,
          editPassword, editUsername, rowTaxPayerIn, rowTaxPayerName, rowTaxPayerVat,
          rowTaxPayerVatNumber, rowTaxPayerVatSeria, textTaxPayerIn, textTaxPayerName,
          textTaxPayerVat, textTaxPayerVatNumber, textTaxPayerVatSeria);
    }
    // This line is reached only through a break, so id is the last id assigned, the one whose
    // lookup returned null; getResourceName turns it into a package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
