/*
 * Binds the docreasons screen: a CoordinatorLayout root with a toolbar, a RecyclerView list, and a
 * summary area holding a summary text. The inflate methods produce the view and defer to bind.
 * bind looks up the four children under the root in a fixed order and builds the holder, or throws
 * naming the first one it cannot find.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ru.pelsatro.R;

public final class DocreasonsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A container separate from textSummary. bind looks up each one by its own id, so both must be
   * present for binding to succeed.
   */
  @NonNull
  public final LinearLayout areaSummary;

  @NonNull
  public final RecyclerView listItems;

  @NonNull
  public final TextView textSummary;

  @NonNull
  public final MaterialToolbar toolbar;

  private DocreasonsBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout areaSummary,
      @NonNull RecyclerView listItems, @NonNull TextView textSummary,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.areaSummary = areaSummary;
    this.listItems = listItems;
    this.textSummary = textSummary;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocreasonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocreasonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent without attaching, so it gets layout params suited to
    // that parent but stays detached until addView.
    View root = inflater.inflate(R.layout.docreasons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocreasonsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go areaSummary, listItems, textSummary, toolbar. The first null breaks out with id
    // still set to that view's id.
    missingId: {
      id = R.id.areaSummary;
      LinearLayout areaSummary = ViewBindings.findChildViewById(rootView, id);
      if (areaSummary == null) {
        break missingId;
      }

      id = R.id.listItems;
      RecyclerView listItems = ViewBindings.findChildViewById(rootView, id);
      if (listItems == null) {
        break missingId;
      }

      id = R.id.textSummary;
      TextView textSummary = ViewBindings.findChildViewById(rootView, id);
      if (textSummary == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout; any other type fails this cast with
      // ClassCastException.
      return new DocreasonsBinding((CoordinatorLayout) rootView, areaSummary, listItems,
          textSummary, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
