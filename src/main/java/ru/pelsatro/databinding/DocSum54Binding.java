/*
 * Binds the doc_sum_54 row: a LinearLayout that is also exposed as rowDocSum, with document and
 * sum text views inside it. bind finds the two texts by id and builds the holder, reporting a
 * missing one by its resource name.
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

public final class DocSum54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as the root, so changes made through either field affect one view.
   */
  @NonNull
  public final LinearLayout rowDocSum;

  @NonNull
  public final TextView textDoc;

  @NonNull
  public final TextView textSum;

  private DocSum54Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowDocSum,
      @NonNull TextView textDoc, @NonNull TextView textSum) {
    this.rootView = rootView;
    this.rowDocSum = rowDocSum;
    this.textDoc = textDoc;
    this.textSum = textSum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocSum54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocSum54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.doc_sum_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocSum54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root itself fills this role. It is cast rather than searched for, because
      // findChildViewById only searches below rootView and would not match the root.
      LinearLayout rowDocSum = (LinearLayout) rootView;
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

      return new DocSum54Binding((LinearLayout) rootView, rowDocSum, textDoc, textSum);
    }
    // Reached only through a break. id then names textDoc or textSum, whichever lookup failed
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
