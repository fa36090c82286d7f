/*
 * Binds the test_54 layout, a LinearLayout root with two Buttons below it. inflate creates the
 * tree, and bind looks up add_selectedbutton and then add_selectedbutton2. It throws a
 * NullPointerException with the resource name of the first one absent.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Test54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names are camel-cased from the underscored ids add_selectedbutton and
   * add_selectedbutton2.
   */
  @NonNull
  public final Button addSelectedbutton;

  @NonNull
  public final Button addSelectedbutton2;

  private Test54Binding(@NonNull LinearLayout rootView, @NonNull Button addSelectedbutton,
      @NonNull Button addSelectedbutton2) {
    this.rootView = rootView;
    this.addSelectedbutton = addSelectedbutton;
    this.addSelectedbutton2 = addSelectedbutton2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Test54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Test54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is inflated against parent for its layout params but not attached there.
    // attachToParent true then adds it by hand, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.test_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Test54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.add_selectedbutton;
      Button addSelectedbutton = ViewBindings.findChildViewById(rootView, id);
      if (addSelectedbutton == null) {
        break missingId;
      }

      id = R.id.add_selectedbutton2;
      Button addSelectedbutton2 = ViewBindings.findChildViewById(rootView, id);
      if (addSelectedbutton2 == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after both buttons are found, so a root of another type
      // throws ClassCastException here.
      return new Test54Binding((LinearLayout) rootView, addSelectedbutton, addSelectedbutton2);
    }
    // If add_selectedbutton is missing, add_selectedbutton2 is never searched and the message
    // names add_selectedbutton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
