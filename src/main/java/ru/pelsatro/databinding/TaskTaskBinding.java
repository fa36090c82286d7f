/*
 * Binds the task_task layout, a LinearLayout holding an ImageView and a TextView, to a holder that
 * exposes them as imageIcon and textDescr. inflate inflates the layout and passes the tree to
 * bind. bind finds imageIcon first, then textDescr, and builds the holder only when both exist;
 * otherwise it throws with the resource name of the missing id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class TaskTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageIcon;

  @NonNull
  public final TextView textDescr;

  private TaskTaskBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageIcon,
      @NonNull TextView textDescr) {
    this.rootView = rootView;
    this.imageIcon = imageIcon;
    this.textDescr = textDescr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskTaskBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root for bind. When attaching
    // is requested, addView needs a non-null parent.
    View root = inflater.inflate(R.layout.task_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskTaskBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imageIcon;
      ImageView imageIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageIcon == null) {
        break missingId;
      }

      id = R.id.textDescr;
      TextView textDescr = ViewBindings.findChildViewById(rootView, id);
      if (textDescr == null) {
        break missingId;
      }

      // This throws ClassCastException if the root is not a LinearLayout.
      return new TaskTaskBinding((LinearLayout) rootView, imageIcon, textDescr);
    }
    // Example: a tree with textDescr but no imageIcon stops at the first check, so the message
    // names imageIcon even though textDescr is present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
