/*
 * Wraps the searchview_layout layout, whose root element is itself a SearchView2, so the binding
 * has no child fields and getRoot is the only way to reach the view. inflate builds the tree and
 * passes it to bind, which only rejects null and casts.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.drarilix.multiversion.dbwidgets.SearchView2;
import ru.pelsatro.R;

public final class SearchviewLayoutBinding implements ViewBinding {
  @NonNull
  private final SearchView2 rootView;

  private SearchviewLayoutBinding(@NonNull SearchView2 rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public SearchView2 getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.searchview_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchviewLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This cast throws ClassCastException if the given view is not a SearchView2; no lookup by id
    // is needed because the root is the whole layout.
    return new SearchviewLayoutBinding((SearchView2) rootView);
  }
}
