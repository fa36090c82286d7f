/*
 * Gives typed references to the views of the location_permissions layout: a button and six detail
 * text views inside a LinearLayout root. Either inflate overload builds the layout and passes it
 * to bind. bind looks up each id in turn and constructs the holder only when all seven are found.
 * Otherwise it reports the first missing id by resource name in a NullPointerException, so a
 * layout that drops one of these views fails when it is bound rather than later, when the view is
 * used.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

/**
 * Instances are immutable, and bind guarantees that every public field is non-null.
 */
public final class LocationPermissionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only Button looked up; if a view of another class has this id, the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final Button buttonOpenPermissions;

  @NonNull
  public final TextView textLocationPermissionsDetail1;

  @NonNull
  public final TextView textLocationPermissionsDetail2;

  @NonNull
  public final TextView textLocationPermissionsDetail3;

  @NonNull
  public final TextView textLocationPermissionsDetail4;

  @NonNull
  public final TextView textLocationPermissionsDetail5;

  /**
   * Looked up last, so it is reported only if every other id was found.
   */
  @NonNull
  public final TextView textLocationPermissionsDetailPeriod;

  /**
   * Reachable only through bind, which passes views it has already checked for null.
   */
  private LocationPermissionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonOpenPermissions, @NonNull TextView textLocationPermissionsDetail1,
      @NonNull TextView textLocationPermissionsDetail2,
      @NonNull TextView textLocationPermissionsDetail3,
      @NonNull TextView textLocationPermissionsDetail4,
      @NonNull TextView textLocationPermissionsDetail5,
      @NonNull TextView textLocationPermissionsDetailPeriod) {
    this.rootView = rootView;
    this.buttonOpenPermissions = buttonOpenPermissions;
    this.textLocationPermissionsDetail1 = textLocationPermissionsDetail1;
    this.textLocationPermissionsDetail2 = textLocationPermissionsDetail2;
    this.textLocationPermissionsDetail3 = textLocationPermissionsDetail3;
    this.textLocationPermissionsDetail4 = textLocationPermissionsDetail4;
    this.textLocationPermissionsDetail5 = textLocationPermissionsDetail5;
    this.textLocationPermissionsDetailPeriod = textLocationPermissionsDetailPeriod;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive LayoutParams for the root; attachToRoot stays false so the
    // returned view is the layout root, not the parent.
    View root = inflater.inflate(R.layout.location_permissions, parent, false);
    // Attaching after inflation requires parent to be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationPermissionsBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup; when a lookup returns null, the break leaves it set to
    // that id for the error message.
    int id;
    // A labelled block gives all failures a single exit, since any break jumps past the return to
    // the error path below. For example, if only textLocationPermissionsDetail3 is missing, the
    // first three lookups succeed, id is set to its value, and the message names that view.
    missingId: {
      id = R.id.buttonOpenPermissions;
      Button buttonOpenPermissions = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenPermissions == null) {
        break missingId;
      }

      id = R.id.textLocationPermissionsDetail1;
      TextView textLocationPermissionsDetail1 = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissionsDetail1 == null) {
        break missingId;
      }

      id = R.id.textLocationPermissionsDetail2;
      TextView textLocationPermissionsDetail2 = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissionsDetail2 == null) {
        break missingId;
      }

      id = R.id.textLocationPermissionsDetail3;
      TextView textLocationPermissionsDetail3 = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissionsDetail3 == null) {
        break missingId;
      }

      id = R.id.textLocationPermissionsDetail4;
      TextView textLocationPermissionsDetail4 = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissionsDetail4 == null) {
        break missingId;
      }

      id = R.id.textLocationPermissionsDetail5;
      TextView textLocationPermissionsDetail5 = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissionsDetail5 == null) {
        break missingId;
      }

      id = R.id.textLocationPermissionsDetailPeriod;
      TextView textLocationPermissionsDetailPeriod = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissionsDetailPeriod == null) {
        break missingId;
      }

      // The root must be a LinearLayout; another root type throws ClassCastException here even
      // after every child was found.
      return new LocationPermissionsBinding((LinearLayout) rootView, buttonOpenPermissions,
          textLocationPermissionsDetail1, textLocationPermissionsDetail2,
          textLocationPermissionsDetail3, textLocationPermissionsDetail4,
          textLocationPermissionsDetail5, textLocationPermissionsDetailPeriod);
    }
    // getResourceName yields the package:type/entry form of the id, which identifies the missing
    // view in the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
