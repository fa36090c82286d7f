/*
 * Binds the summary_row layout, a TableRow holding five TextViews, to a holder with one final
 * field per cell. inflate builds the tree and hands it to bind. bind resolves each cell by id in a
 * fixed order and either returns a fully populated instance or throws with the first id it could
 * not find, so no field is null after construction.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class SummaryRowBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TextView textFact;

  @NonNull
  public final TextView textNotPlanned;

  @NonNull
  public final TextView textPlan;

  @NonNull
  public final TextView textRowHeader;

  @NonNull
  public final TextView textTotal;

  private SummaryRowBinding(@NonNull TableRow rootView, @NonNull TextView textFact,
      @NonNull TextView textNotPlanned, @NonNull TextView textPlan,
      @NonNull TextView textRowHeader, @NonNull TextView textTotal) {
    this.rootView = rootView;
    this.textFact = textFact;
    this.textNotPlanned = textNotPlanned;
    this.textPlan = textPlan;
    this.textRowHeader = textRowHeader;
    this.textTotal = textTotal;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SummaryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching here lets the row take its layout params from parent.
    // When attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.summary_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SummaryRowBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to that view's id. This skips
    // the return and lands on the error path below.
    missingId: {
      id = R.id.textFact;
      // Assigning to a typed local performs a cast, so a view with this id but of another class
      // throws ClassCastException instead of yielding null.
      TextView textFact = ViewBindings.findChildViewById(rootView, id);
      if (textFact == null) {
        break missingId;
      }

      id = R.id.textNotPlanned;
      TextView textNotPlanned = ViewBindings.findChildViewById(rootView, id);
      if (textNotPlanned == null) {
        break missingId;
      }

      id = R.id.textPlan;
      TextView textPlan = ViewBindings.findChildViewById(rootView, id);
      if (textPlan == null) {
        break missingId;
      }

      id = R.id.textRowHeader;
      TextView textRowHeader = ViewBindings.findChildViewById(rootView, id);
      if (textRowHeader == null) {
        break missingId;
      }

      id = R.id.textTotal;
      TextView textTotal = ViewBindings.findChildViewById(rootView, id);
      if (textTotal == null) {
        break missingId;
      }

      return new SummaryRowBinding((TableRow) rootView, textFact, textNotPlanned, textPlan,
          textRowHeader, textTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
