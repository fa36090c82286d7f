/*
 * Binds the calendar layout's LinearLayout root and its three children, a TextView, a DateWidget
 * and a TaskListWidget, to final fields. inflate inflates the layout without attaching it,
 * optionally adds it to a parent, and passes the root to bind. bind looks up each id in turn and
 * throws, naming the first id that is missing.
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
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.TaskListWidget;

public final class CalendarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final DateWidget widgetDate;

  @NonNull
  public final TaskListWidget widgetTasks;

  private CalendarBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull DateWidget widgetDate, @NonNull TaskListWidget widgetTasks) {
    this.rootView = rootView;
    this.empty = empty;
    this.widgetDate = widgetDate;
    this.widgetTasks = widgetTasks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only to get matching LayoutParams. When attachToParent is true,
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.calendar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarBinding bind(@NonNull View rootView) {
    // On the first missing child, leave the block with its id still in "id"
    int id;
    missingId: {
      // If this lookup fails, getResourceName reports a name in the android package rather than
      // the app's package.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.widgetDate;
      DateWidget widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      id = R.id.widgetTasks;
      TaskListWidget widgetTasks = ViewBindings.findChildViewById(rootView, id);
      if (widgetTasks == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. The cast requires the root to be a
      // LinearLayout.
      return new CalendarBinding((LinearLayout) rootView, empty, widgetDate, widgetTasks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
