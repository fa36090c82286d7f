/*
 * Holds typed references to the fast_count layout: a LinearLayout root containing a FrameLayout
 * area, decrement and increment buttons, and a count TextView. The inflate overloads inflate the
 * layout and pass it to bind. Bind looks up the four children in order and either returns a
 * binding holding all of them or throws naming the first missing ID. The class only stores the
 * views; updating the count text is left to the caller.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.R;

public final class FastCountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout areaFastCount;

  @NonNull
  public final MaterialButton buttonDec;

  @NonNull
  public final MaterialButton buttonInc;

  @NonNull
  public final TextView textCount;

  private FastCountBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout areaFastCount,
      @NonNull MaterialButton buttonDec, @NonNull MaterialButton buttonInc,
      @NonNull TextView textCount) {
    this.rootView = rootView;
    this.areaFastCount = areaFastCount;
    this.buttonDec = buttonDec;
    this.buttonInc = buttonInc;
    this.textCount = textCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FastCountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FastCountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only shapes the root's LayoutParams here. Attachment happens separately
    // below, so bind always receives the inflated root.
    View root = inflater.inflate(R.layout.fast_count, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FastCountBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The resource ID uses underscores (area_fast_count), unlike the field name areaFastCount,
      // so searching the layout for the field name will not find this entry.
      id = R.id.area_fast_count;
      FrameLayout areaFastCount = ViewBindings.findChildViewById(rootView, id);
      if (areaFastCount == null) {
        break missingId;
      }

      id = R.id.buttonDec;
      MaterialButton buttonDec = ViewBindings.findChildViewById(rootView, id);
      if (buttonDec == null) {
        break missingId;
      }

      id = R.id.buttonInc;
      MaterialButton buttonInc = ViewBindings.findChildViewById(rootView, id);
      if (buttonInc == null) {
        break missingId;
      }

      id = R.id.textCount;
      TextView textCount = ViewBindings.findChildViewById(rootView, id);
      if (textCount == null) {
        break missingId;
      }

      // This cast requires the layout root to be a LinearLayout.
      return new FastCountBinding((LinearLayout) rootView, areaFastCount, buttonDec, buttonInc,
          textCount);
    }
    // Converts the ID of the failed lookup into a readable resource name for the exception, for
    // example R.id.textCount when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
