/*
 * Wraps the fast_count2_item layout, which consists of a single Button. The root and the button
 * field refer to the same view, so bind needs no ID lookup.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.drarilix.multiversion.R;

public final class FastCount2ItemBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button button;

  private FastCount2ItemBinding(@NonNull Button rootView, @NonNull Button button) {
    this.rootView = rootView;
    this.button = button;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static FastCount2ItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FastCount2ItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the Button as the returned root. When a parent is given,
    // it still supplies the root's LayoutParams.
    View root = inflater.inflate(R.layout.fast_count2_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FastCount2ItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same view as rootView under a second name; this cast fails with ClassCastException if
    // the inflated root is not a Button.
    Button button = (Button) rootView;

    return new FastCount2ItemBinding((Button) rootView, button);
  }
}
