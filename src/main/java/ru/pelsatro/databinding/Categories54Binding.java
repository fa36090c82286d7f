/*
 * Binds the categories_54 layout, a LinearLayout root holding a TextView and a ListView, to final
 * fields. inflate inflates the layout without attaching it, optionally adds the root to parent,
 * and hands it to bind. bind looks up both ids and throws, naming the first one that is missing.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Categories54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView listCategories;

  private Categories54Binding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull ListView listCategories) {
    this.rootView = rootView;
    this.empty = empty;
    this.listCategories = listCategories;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Categories54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Categories54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.categories_54, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Categories54Binding bind(@NonNull View rootView) {
    // On the first missing child, leave the block with its id still in "id"
    int id;
    missingId: {
      // The empty view is checked before the list, so if both are missing the error names the
      // android:id/empty entry.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.listCategories;
      ListView listCategories = ViewBindings.findChildViewById(rootView, id);
      if (listCategories == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new Categories54Binding((LinearLayout) rootView, empty, listCategories);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
