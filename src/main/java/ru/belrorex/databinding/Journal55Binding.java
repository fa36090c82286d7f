/*
 * Holds typed references to the journal_55 layout, whose CoordinatorLayout root holds a toolbar, a
 * list and a totals text view. Either inflate overload inflates the layout and passes the root to
 * bind, which finds each required child in a fixed order and either returns a populated binding or
 * throws naming the first missing ID.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ru.belrorex.R;

public final class Journal55Binding implements ViewBinding {
  /**
   * The root of the bound tree, exposed only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView listJournal;

  @NonNull
  public final TextView textTotals;

  @NonNull
  public final MaterialToolbar toolbar;

  private Journal55Binding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView listJournal, @NonNull TextView textTotals,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.listJournal = listJournal;
    this.textTotals = textTotals;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Journal55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Journal55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout root is returned; attachToParent true needs a
    // non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.journal_55, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Journal55Binding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so the error after a break names the missing view.
    int id;
    // Any null lookup breaks to the throw; with both listJournal and toolbar missing, listJournal
    // is reported.
    missingId: {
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

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout fails here with ClassCastException.
      return new Journal55Binding((CoordinatorLayout) rootView, listJournal, textTotals, toolbar);
    }
    // Reached only on a break; the message carries the full package:id/entry name of the missing
    // ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
