/*
 * Binds the shtrihm_settings layout, a LinearLayout containing a ComboBoxWidget from the common
 * widgets package and an EditText. The two inflate overloads inflate the layout without attaching
 * it and pass the root to bind. bind finds both children by id and returns a holder, or throws a
 * NullPointerException naming the first missing id.
 */
package ru.drarilix.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.ComboBoxWidget;
import ru.drarilix.print.R;

public final class ShtrihmSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComboBoxWidget comboFfd;

  @NonNull
  public final EditText editPassword;

  private ShtrihmSettingsBinding(@NonNull LinearLayout rootView, @NonNull ComboBoxWidget comboFfd,
      @NonNull EditText editPassword) {
    this.rootView = rootView;
    this.comboFfd = comboFfd;
    this.editPassword = editPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShtrihmSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShtrihmSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attach keeps the returned view equal to the LinearLayout root, which bind
    // casts.
    View root = inflater.inflate(R.layout.shtrihm_settings, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShtrihmSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.comboFfd;
      // The generic lookup casts to ComboBoxWidget at this assignment, so a view with this id but
      // a different type throws ClassCastException rather than being reported as missing.
      ComboBoxWidget comboFfd = ViewBindings.findChildViewById(rootView, id);
      if (comboFfd == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, otherwise it throws ClassCastException.
      return new ShtrihmSettingsBinding((LinearLayout) rootView, comboFfd, editPassword);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
