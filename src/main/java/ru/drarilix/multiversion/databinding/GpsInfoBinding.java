/*
 * Holds direct references to the views of the gps_info layout so callers can reach its labels,
 * rows and text views without repeated lookups. Both inflate overloads build the tree from
 * R.layout.gps_info and hand it to bind. bind resolves each required id once, in a fixed order,
 * and builds the holder only when every view is present. If a view is absent, it throws a
 * NullPointerException naming the first missing id.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

/**
 * Every field is final and set only by the private constructor, so an instance exists only after
 * all lookups in bind have succeeded.
 */
public final class GpsInfoBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is typed as ScrollView because bind casts the
   * layout root to that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView labelVersionGps;

  /**
   * Unlike the TextView fields, the two TableRow references give access to a whole row rather than
   * a single text.
   */
  @NonNull
  public final TableRow rowActivityType;

  @NonNull
  public final TableRow rowPermissions;

  @NonNull
  public final TextView textAccuracy;

  @NonNull
  public final TextView textActivityType;

  @NonNull
  public final TextView textEnableGps;

  @NonNull
  public final TextView textGpsNeeded;

  @NonNull
  public final TextView textGpsOn;

  @NonNull
  public final TextView textGpsTimestamp;

  @NonNull
  public final TextView textGrantLocationPermissions;

  @NonNull
  public final TextView textLastLocation;

  @NonNull
  public final TextView textLocationPermissions;

  @NonNull
  public final TextView textLocationProvider;

  @NonNull
  public final TextView textTakeCoordinates;

  @NonNull
  public final TextView textVersionGps;

  @NonNull
  public final TextView textWorkingDay;

  /**
   * Private, so bind is the only way to create an instance; it stores the references as given,
   * without inspecting them.
   */
  private GpsInfoBinding(@NonNull ScrollView rootView, @NonNull TextView labelVersionGps,
      @NonNull TableRow rowActivityType, @NonNull TableRow rowPermissions,
      @NonNull TextView textAccuracy, @NonNull TextView textActivityType,
      @NonNull TextView textEnableGps, @NonNull TextView textGpsNeeded,
      @NonNull TextView textGpsOn, @NonNull TextView textGpsTimestamp,
      @NonNull TextView textGrantLocationPermissions, @NonNull TextView textLastLocation,
      @NonNull TextView textLocationPermissions, @NonNull TextView textLocationProvider,
      @NonNull TextView textTakeCoordinates, @NonNull TextView textVersionGps,
      @NonNull TextView textWorkingDay) {
    this.rootView = rootView;
    this.labelVersionGps = labelVersionGps;
    this.rowActivityType = rowActivityType;
    this.rowPermissions = rowPermissions;
    this.textAccuracy = textAccuracy;
    this.textActivityType = textActivityType;
    this.textEnableGps = textEnableGps;
    this.textGpsNeeded = textGpsNeeded;
    this.textGpsOn = textGpsOn;
    this.textGpsTimestamp = textGpsTimestamp;
    this.textGrantLocationPermissions = textGrantLocationPermissions;
    this.textLastLocation = textLastLocation;
    this.textLocationPermissions = textLocationPermissions;
    this.textLocationProvider = textLocationProvider;
    this.textTakeCoordinates = textTakeCoordinates;
    this.textVersionGps = textVersionGps;
    this.textWorkingDay = textWorkingDay;
  }

  /**
   * Returns the same ScrollView that bind received, which fulfils the ViewBinding contract.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static GpsInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: with no parent, the root's layout attributes are
    // not turned into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GpsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only lets the inflater build LayoutParams for
    // the root, and with false the inflater returns the layout root rather than the parent, which
    // is what bind must receive.
    View root = inflater.inflate(R.layout.gps_info, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a layout missing a required view fails here even though it
    // may already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static GpsInfoBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each lookup assigns id before searching, and the first null result breaks out of the block,
    // skipping the remaining lookups and the constructor. The order decides which id is reported
    // when several are missing: labelVersionGps is named first.
    missingId: {
      id = R.id.labelVersionGps;
      // ViewBindings.findChildViewById searches under the root for this id and returns null when
      // nothing matches. Because the result is typed by assignment, a view of another class under
      // this id throws ClassCastException.
      TextView labelVersionGps = ViewBindings.findChildViewById(rootView, id);
      if (labelVersionGps == null) {
        break missingId;
      }

      id = R.id.rowActivityType;
      TableRow rowActivityType = ViewBindings.findChildViewById(rootView, id);
      if (rowActivityType == null) {
        break missingId;
      }

      id = R.id.rowPermissions;
      TableRow rowPermissions = ViewBindings.findChildViewById(rootView, id);
      if (rowPermissions == null) {
        break missingId;
      }

      id = R.id.textAccuracy;
      TextView textAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (textAccuracy == null) {
        break missingId;
      }

      id = R.id.textActivityType;
      TextView textActivityType = ViewBindings.findChildViewById(rootView, id);
      if (textActivityType == null) {
        break missingId;
      }

      id = R.id.textEnableGps;
      TextView textEnableGps = ViewBindings.findChildViewById(rootView, id);
      if (textEnableGps == null) {
        break missingId;
      }

      id = R.id.textGpsNeeded;
      TextView textGpsNeeded = ViewBindings.findChildViewById(rootView, id);
      if (textGpsNeeded == null) {
        break missingId;
      }

      id = R.id.textGpsOn;
      TextView textGpsOn = ViewBindings.findChildViewById(rootView, id);
      if (textGpsOn == null) {
        break missingId;
      }

      id = R.id.textGpsTimestamp;
      TextView textGpsTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textGpsTimestamp == null) {
        break missingId;
      }

      id = R.id.textGrantLocationPermissions;
      TextView textGrantLocationPermissions = ViewBindings.findChildViewById(rootView, id);
      if (textGrantLocationPermissions == null) {
        break missingId;
      }

      id = R.id.textLastLocation;
      TextView textLastLocation = ViewBindings.findChildViewById(rootView, id);
      if (textLastLocation == null) {
        break missingId;
      }

      id = R.id.textLocationPermissions;
      TextView textLocationPermissions = ViewBindings.findChildViewById(rootView, id);
      if (textLocationPermissions == null) {
        break missingId;
      }

      id = R.id.textLocationProvider;
      TextView textLocationProvider = ViewBindings.findChildViewById(rootView, id);
      if (textLocationProvider == null) {
        break missingId;
      }

      id = R.id.textTakeCoordinates;
      TextView textTakeCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (textTakeCoordinates == null) {
        break missingId;
      }

      id = R.id.textVersionGps;
      TextView textVersionGps = ViewBindings.findChildViewById(rootView, id);
      if (textVersionGps == null) {
        break missingId;
      }

      id = R.id.textWorkingDay;
      TextView textWorkingDay = ViewBindings.findChildViewById(rootView, id);
      if (textWorkingDay == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded. The cast assumes the layout root is a
      // ScrollView and throws ClassCastException otherwise.
      return new GpsInfoBinding((ScrollView) rootView, labelVersionGps, rowActivityType,
          rowPermissions, textAccuracy, textActivityType, textEnableGps, textGpsNeeded, textGpsOn,
          textGpsTimestamp, textGrantLocationPermissions, textLastLocation,
          textLocationPermissions, textLocationProvider, textTakeCoordinates, textVersionGps,
          textWorkingDay);
    }
    // Converts the numeric id into its full resource name so the message identifies the missing
    // view; getResourceName throws Resources.NotFoundException if these resources do not know the
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so it propagates out of inflate as well; it means the layout no longer contains
    // an id this class requires.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
