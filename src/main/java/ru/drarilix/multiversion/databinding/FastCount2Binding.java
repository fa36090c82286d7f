/*
 * Wraps the fast_count2 layout, whose root is itself a RecyclerView. Bind therefore does no child
 * lookups, and the binding's root and list are the same object.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import ru.drarilix.multiversion.R;

public final class FastCount2Binding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView list;

  private FastCount2Binding(@NonNull RecyclerView rootView, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FastCount2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FastCount2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fast_count2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FastCount2Binding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at runtime, so this explicit check makes a null root
    // fail here with the parameter's name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is the list itself; the cast throws ClassCastException if the layout root is
    // another type.
    RecyclerView list = (RecyclerView) rootView;

    return new FastCount2Binding((RecyclerView) rootView, list);
  }
}
