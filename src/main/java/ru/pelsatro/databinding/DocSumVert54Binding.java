/*
 * Binds the doc_sum_vert_54 layout, a LinearLayout holding a document text and a sum text, into
 * typed fields. Unlike DocSum54Binding, it exposes no separate field for the root; the root is
 * reachable only through getRoot.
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

public final class DocSumVert54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textDoc;

  @NonNull
  public final TextView textSum;

  private DocSumVert54Binding(@NonNull LinearLayout rootView, @NonNull TextView textDoc,
      @NonNull TextView textSum) {
    this.rootView = rootView;
    this.textDoc = textDoc;
    this.textSum = textSum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocSumVert54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocSumVert54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, then added by addView only when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.doc_sum_vert_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocSumVert54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id first, so after a break id identifies the view that was not found,
    // e.g. textSum when only textDoc exists.
    missingId: {
      id = R.id.textDoc;
      TextView textDoc = ViewBindings.findChildViewById(rootView, id);
      if (textDoc == null) {
        break missingId;
      }

      id = R.id.textSum;
      TextView textSum = ViewBindings.findChildViewById(rootView, id);
      if (textSum == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; any other root type throws ClassCastException here.
      return new DocSumVert54Binding((LinearLayout) rootView, textDoc, textSum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
