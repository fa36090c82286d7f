/*
 * Binds the support_54 layout, a LinearLayout root with a WebView child, to a holder that exposes
 * the child as webSupport. A caller either inflates through inflate, which hands the new root to
 * bind, or calls bind on a tree it already has. bind returns only when the WebView is found under
 * the root.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Support54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView webSupport;

  private Support54Binding(@NonNull LinearLayout rootView, @NonNull WebView webSupport) {
    this.rootView = rootView;
    this.webSupport = webSupport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Support54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Support54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.support_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Support54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.webSupport;
      WebView webSupport = ViewBindings.findChildViewById(rootView, id);
      if (webSupport == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new Support54Binding((LinearLayout) rootView, webSupport);
    }
    // This line is reached only through the break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message ends in id/webSupport rather than showing a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
