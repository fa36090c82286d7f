/*
 * Binds the report_54 layout, a FrameLayout root with a WebView child, to a holder that exposes
 * the child as webReport. inflate inflates the layout and passes its root to bind. bind looks the
 * WebView up by id below that root and either returns a holder with both fields set or throws with
 * the missing id's name.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Report54Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webReport;

  private Report54Binding(@NonNull FrameLayout rootView, @NonNull WebView webReport) {
    this.rootView = rootView;
    this.webReport = webReport;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Report54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Report54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is passed as false so that inflate returns the layout's own root, which is
    // the view bind needs. parent still supplies layout params, and attaching is left to addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.report_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Report54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.webReport;
      WebView webReport = ViewBindings.findChildViewById(rootView, id);
      if (webReport == null) {
        break missingId;
      }

      return new Report54Binding((FrameLayout) rootView, webReport);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
