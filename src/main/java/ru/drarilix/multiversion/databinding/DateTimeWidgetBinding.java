/*
 * Gives typed access to the three child views of the date_time_widget layout under its
 * LinearLayout root. The inflate overloads build the tree and pass it to bind. Bind looks up the
 * clear button and the two OutlinedFieldWidget views in order and throws an exception naming the
 * first ID it cannot find.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedFieldWidget;
import ru.drarilix.multiversion.R;

public final class DateTimeWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonClear;

  /**
   * widgetDate and widgetTime share a type, so swapping them in the constructor call would still
   * compile. Bind passes them in declaration order.
   */
  @NonNull
  public final OutlinedFieldWidget widgetDate;

  @NonNull
  public final OutlinedFieldWidget widgetTime;

  private DateTimeWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonClear, @NonNull OutlinedFieldWidget widgetDate,
      @NonNull OutlinedFieldWidget widgetTime) {
    this.rootView = rootView;
    this.buttonClear = buttonClear;
    this.widgetDate = widgetDate;
    this.widgetTime = widgetTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DateTimeWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DateTimeWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout root, then attached by hand if asked.
    // Passing attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.date_time_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DateTimeWidgetBinding bind(@NonNull View rootView) {
    int id;
    // id holds the last ID tried, so after a break it names the missing view, for example
    // R.id.widgetTime when only the time widget is absent.
    missingId: {
      id = R.id.buttonClear;
      MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.widgetDate;
      OutlinedFieldWidget widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      id = R.id.widgetTime;
      OutlinedFieldWidget widgetTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetTime == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DateTimeWidgetBinding((LinearLayout) rootView, buttonClear, widgetDate, widgetTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
