/*
 * Binds the wk_journal layout, a LinearLayout containing a ComboBoxWidget and a RecyclerView.
 * Callers either inflate through one of the two overloads or pass an existing tree to bind. bind
 * resolves comboShift and then listItems. It returns a holder whose fields are all non-null, or
 * throws a NullPointerException naming the first id it failed to find.
 */
package ru.drarilix.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.ComboBoxWidget;
import ru.drarilix.print.R;

public final class WkJournalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComboBoxWidget comboShift;

  @NonNull
  public final RecyclerView listItems;

  private WkJournalBinding(@NonNull LinearLayout rootView, @NonNull ComboBoxWidget comboShift,
      @NonNull RecyclerView listItems) {
    this.rootView = rootView;
    this.comboShift = comboShift;
    this.listItems = listItems;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WkJournalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WkJournalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view equal to the layout root; the
    // parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.wk_journal, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WkJournalBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // comboShift is checked first, so if both children are absent only its id appears in the
      // exception.
      id = R.id.comboShift;
      ComboBoxWidget comboShift = ViewBindings.findChildViewById(rootView, id);
      if (comboShift == null) {
        break missingId;
      }

      id = R.id.listItems;
      RecyclerView listItems = ViewBindings.findChildViewById(rootView, id);
      if (listItems == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a root of any other type throws ClassCastException.
      return new WkJournalBinding((LinearLayout) rootView, comboShift, listItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
