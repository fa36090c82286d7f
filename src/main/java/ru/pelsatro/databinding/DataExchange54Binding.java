/*
 * Holds typed references to the data_exchange_54 layout: a LinearLayout root with a stop button, a
 * scroll area with a progress text, and a server combo box. Callers either inflate the layout
 * through an inflate method, which always ends in bind, or pass an already inflated view straight
 * to bind. bind finds each child by id and stops with that id's name as soon as one is absent.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.pelsatro.R;

public final class DataExchange54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button ButtonStop;

  @NonNull
  public final ScrollView ProgressView;

  @NonNull
  public final TextView TextProgress;

  @NonNull
  public final OutlinedComboBoxWidget spinnerServer;

  private DataExchange54Binding(@NonNull LinearLayout rootView, @NonNull Button ButtonStop,
      @NonNull ScrollView ProgressView, @NonNull TextView TextProgress,
      @NonNull OutlinedComboBoxWidget spinnerServer) {
    this.rootView = rootView;
    this.ButtonStop = ButtonStop;
    this.ProgressView = ProgressView;
    this.TextProgress = TextProgress;
    this.spinnerServer = spinnerServer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DataExchange54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with the attach flag forced to false, so the parent only supplies layout params, then
   * attaches by addView when asked. In that case parent must be non-null.
   */
  @NonNull
  public static DataExchange54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.data_exchange_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataExchange54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break skips the constructor and reaches the throw below. id still
    // holds the id that was just tried, so the message names the first missing view, e.g.
    // ProgressView when the button exists but the scroll view does not.
    missingId: {
      id = R.id.ButtonStop;
      Button ButtonStop = ViewBindings.findChildViewById(rootView, id);
      if (ButtonStop == null) {
        break missingId;
      }

      id = R.id.ProgressView;
      ScrollView ProgressView = ViewBindings.findChildViewById(rootView, id);
      if (ProgressView == null) {
        break missingId;
      }

      id = R.id.TextProgress;
      TextView TextProgress = ViewBindings.findChildViewById(rootView, id);
      if (TextProgress == null) {
        break missingId;
      }

      id = R.id.spinnerServer;
      OutlinedComboBoxWidget spinnerServer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerServer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a view of another type passed to bind fails here with
      // ClassCastException.
      return new DataExchange54Binding((LinearLayout) rootView, ButtonStop, ProgressView,
          TextProgress, spinnerServer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
