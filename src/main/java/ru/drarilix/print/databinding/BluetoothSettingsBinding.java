/*
 * Wraps the bluetooth_settings layout, exposing its LinearLayout root and two Spinner children,
 * widgetDevice and widgetSpeed, as final fields. Both inflate overloads inflate the layout without
 * attaching it and end in bind. A caller holding an existing view tree can call bind directly.
 * bind resolves each child by id and throws a NullPointerException naming the first id it cannot
 * find.
 */
package ru.drarilix.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.print.R;

public final class BluetoothSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner widgetDevice;

  @NonNull
  public final Spinner widgetSpeed;

  private BluetoothSettingsBinding(@NonNull LinearLayout rootView, @NonNull Spinner widgetDevice,
      @NonNull Spinner widgetSpeed) {
    this.rootView = rootView;
    this.widgetDevice = widgetDevice;
    this.widgetSpeed = widgetSpeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view equal to the layout root, which
    // is what bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.bluetooth_settings, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.widgetDevice;
      Spinner widgetDevice = ViewBindings.findChildViewById(rootView, id);
      if (widgetDevice == null) {
        break missingId;
      }

      id = R.id.widgetSpeed;
      Spinner widgetSpeed = ViewBindings.findChildViewById(rootView, id);
      if (widgetSpeed == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a root of any other type throws ClassCastException.
      return new BluetoothSettingsBinding((LinearLayout) rootView, widgetDevice, widgetSpeed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
