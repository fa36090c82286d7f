/*
 * Gives typed access to the views of the journal_54 layout under a LinearLayout root: a combo box
 * widget, a RecyclerView, a TextView and a date widget. Both inflate overloads create the layout
 * and pass the root to bind, as do callers that already hold a root. bind resolves the four
 * children by id and returns the binding only when every one exists; otherwise it throws a
 * NullPointerException naming the missing resource.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.DateWidget;

public final class Journal54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final OutlinedComboBoxWidget SpinnerDocType;

  @NonNull
  public final RecyclerView listJournal;

  @NonNull
  public final TextView textTotals;

  @NonNull
  public final DateWidget widgetDate;

  /**
   * Private so instances come only from bind, which ensures every argument was found in the view
   * tree.
   */
  private Journal54Binding(@NonNull LinearLayout rootView,
      @NonNull OutlinedComboBoxWidget SpinnerDocType, @NonNull RecyclerView listJournal,
      @NonNull TextView textTotals, @NonNull DateWidget widgetDate) {
    this.rootView = rootView;
    this.SpinnerDocType = SpinnerDocType;
    this.listJournal = listJournal;
    this.textTotals = textTotals;
    this.widgetDate = widgetDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Journal54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Journal54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.journal_54, parent, false);
    // parent may be null only when attachToParent is false; otherwise addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Journal54Binding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and the first null one ends the block; the remaining lookups are
    // skipped, so at most one missing id is reported per call.
    missingId: {
      id = R.id.SpinnerDocType;
      OutlinedComboBoxWidget SpinnerDocType = ViewBindings.findChildViewById(rootView, id);
      if (SpinnerDocType == null) {
        break missingId;
      }

      id = R.id.listJournal;
      RecyclerView listJournal = ViewBindings.findChildViewById(rootView, id);
      if (listJournal == null) {
        break missingId;
      }

      id = R.id.textTotals;
      TextView textTotals = ViewBindings.findChildViewById(rootView, id);
      if (textTotals == null) {
        break missingId;
      }

      id = R.id.widgetDate;
      DateWidget widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      return new Journal54Binding((LinearLayout) rootView, SpinnerDocType, listJournal, textTotals,
          widgetDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
