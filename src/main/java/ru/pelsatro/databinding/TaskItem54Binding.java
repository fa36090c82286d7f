/*
 * Wraps the task_item_54 layout, which is a single TextView, and exposes that view both as the
 * root and as taskItem. bind does no lookup by id; it only rejects null and casts.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.pelsatro.R;

public final class TaskItem54Binding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView taskItem;

  private TaskItem54Binding(@NonNull TextView rootView, @NonNull TextView taskItem) {
    this.rootView = rootView;
    this.taskItem = taskItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.task_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskItem54Binding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the only view in the layout, so it is reused here rather than searched for.
    // findChildViewById looks only below the root and would not find it, so both fields reference
    // the same object.
    TextView taskItem = (TextView) rootView;

    return new TaskItem54Binding((TextView) rootView, taskItem);
  }
}
