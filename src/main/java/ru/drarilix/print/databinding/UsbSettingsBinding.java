/*
 * Binds the usb_settings layout, a LinearLayout root with a ListView under an app id and a
 * TextView under the platform id android.R.id.empty. Either inflate overload hands the unattached
 * root to bind. bind requires both children and otherwise throws a NullPointerException naming the
 * missing id.
 */
package ru.drarilix.print.databinding;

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

import ru.drarilix.print.R;

public final class UsbSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView listDevices;

  private UsbSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull ListView listDevices) {
    this.rootView = rootView;
    this.empty = empty;
    this.listDevices = listDevices;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UsbSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsbSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attach keeps the returned view equal to the layout root, and attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.usb_settings, parent, false);
    if (attachToParent) {
      // Passing attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsbSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // empty uses a framework id, so when it is absent the error names android:id/empty. It is
      // checked before listDevices, so it is the one reported when both are absent.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.listDevices;
      ListView listDevices = ViewBindings.findChildViewById(rootView, id);
      if (listDevices == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a root of any other type throws ClassCastException.
      return new UsbSettingsBinding((LinearLayout) rootView, empty, listDevices);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
