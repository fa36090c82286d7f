/*
 * Binds the divider_1dp layout, whose root is a lone ImageView with no child views to look up, so
 * bind only checks for null and casts.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.pelsatro.R;

public final class Divider1dpBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private Divider1dpBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static Divider1dpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Divider1dpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false because attaching is done by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.divider_1dp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Divider1dpBinding bind(@NonNull View rootView) {
    // A null root is rejected here with the message rootView, rather than passing null on to the
    // constructor.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new Divider1dpBinding((ImageView) rootView);
  }
}
