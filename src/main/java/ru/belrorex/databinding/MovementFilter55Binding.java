/*
 * Binds the movement_filter_55 layout, a ScrollView root with three check boxes and a label.
 * inflate builds the tree and calls bind, which fetches the four children by id in order and
 * throws a NullPointerException naming the first id it cannot find.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.belrorex.R;

public final class MovementFilter55Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox checkColored;

  @NonNull
  public final CheckBox checkPresent;

  @NonNull
  public final CheckBox checkSave;

  @NonNull
  public final TextView labelSave;

  /**
   * Private; bind is the only caller and passes only views it has already null-checked.
   */
  private MovementFilter55Binding(@NonNull ScrollView rootView, @NonNull CheckBox checkColored,
      @NonNull CheckBox checkPresent, @NonNull CheckBox checkSave, @NonNull TextView labelSave) {
    this.rootView = rootView;
    this.checkColored = checkColored;
    this.checkPresent = checkPresent;
    this.checkSave = checkSave;
    this.labelSave = labelSave;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MovementFilter55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MovementFilter55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent only contributes LayoutParams; attaching happens
    // below when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.movement_filter_55, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MovementFilter55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.checkColored;
      CheckBox checkColored = ViewBindings.findChildViewById(rootView, id);
      if (checkColored == null) {
        break missingId;
      }

      id = R.id.checkPresent;
      CheckBox checkPresent = ViewBindings.findChildViewById(rootView, id);
      if (checkPresent == null) {
        break missingId;
      }

      id = R.id.checkSave;
      CheckBox checkSave = ViewBindings.findChildViewById(rootView, id);
      if (checkSave == null) {
        break missingId;
      }

      id = R.id.labelSave;
      TextView labelSave = ViewBindings.findChildViewById(rootView, id);
      if (labelSave == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a ScrollView throws
      // ClassCastException here after all four children were found.
      return new MovementFilter55Binding((ScrollView) rootView, checkColored, checkPresent,
          checkSave, labelSave);
    }
    // For example, a layout without labelSave passes the three check box lookups and breaks with
    // id = R.id.labelSave, so the message ends with that resource's package:id/labelSave name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
