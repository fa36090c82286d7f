/*
 * Binds the change_report_54 layout: a LinearLayout root holding a cancel button, an OK button and
 * a WebView. The inflate overloads inflate the layout and hand the tree to bind. bind fetches the
 * three children by id and fails with a named error if any is absent.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class ChangeReport54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonOK;

  @NonNull
  public final WebView webReport;

  private ChangeReport54Binding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonOK, @NonNull WebView webReport) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonOK = buttonOK;
    this.webReport = webReport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangeReport54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangeReport54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.change_report_54, parent, false);
    // Attaching happens here rather than inside the inflater call, so the returned root is the
    // inflated view itself. The parent must be non-null when this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangeReport54Binding bind(@NonNull View rootView) {
    int id;
    // Lookups run buttonCancel, buttonOK, webReport; the first one returning null ends the block
    // with id still set to it.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonOK;
      Button buttonOK = ViewBindings.findChildViewById(rootView, id);
      if (buttonOK == null) {
        break missingId;
      }

      id = R.id.webReport;
      WebView webReport = ViewBindings.findChildViewById(rootView, id);
      if (webReport == null) {
        break missingId;
      }

      return new ChangeReport54Binding((LinearLayout) rootView, buttonCancel, buttonOK, webReport);
    }
    // Example: a layout without webReport passes both button checks and breaks at the third, so
    // the message names id/webReport.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
