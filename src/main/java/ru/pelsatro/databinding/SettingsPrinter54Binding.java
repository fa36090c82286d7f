/*
 * Binds the settings_printer_54 layout. bind finds the textPrinterType TextView below the
 * LinearLayout root and fails with its resource name if it is absent. viewPrint is the root
 * itself, so viewPrint and getRoot return one LinearLayout.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class SettingsPrinter54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textPrinterType;

  @NonNull
  public final LinearLayout viewPrint;

  private SettingsPrinter54Binding(@NonNull LinearLayout rootView,
      @NonNull TextView textPrinterType, @NonNull LinearLayout viewPrint) {
    this.rootView = rootView;
    this.textPrinterType = textPrinterType;
    this.viewPrint = viewPrint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsPrinter54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsPrinter54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater. If it is true, parent must be non-null,
    // because the root is added afterwards with addView.
    View root = inflater.inflate(R.layout.settings_printer_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsPrinter54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.textPrinterType;
      TextView textPrinterType = ViewBindings.findChildViewById(rootView, id);
      if (textPrinterType == null) {
        break missingId;
      }

      // Not looked up: findChildViewById searches only below the root, so the root is reused
      // directly. The cast throws ClassCastException if the root is not a LinearLayout.
      LinearLayout viewPrint = (LinearLayout) rootView;

      return new SettingsPrinter54Binding((LinearLayout) rootView, textPrinterType, viewPrint);
    }
    // Only the textPrinterType lookup can break to here, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
