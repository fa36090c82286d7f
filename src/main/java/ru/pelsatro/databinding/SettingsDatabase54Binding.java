/*
 * Binds the settings_database_54 layout, whose ScrollView root holds three Buttons, a CheckBox,
 * four EditTexts, a LinearLayout, a Spinner and a TextView. inflate builds the tree and passes its
 * root to bind, which looks up these eleven views in a fixed order and throws naming the first one
 * missing. The twelfth view field, viewDatabases, is not looked up: it is the root itself, so it
 * and getRoot return the same ScrollView.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class SettingsDatabase54Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonAddServer;

  @NonNull
  public final Button buttonDeleteDatabase;

  @NonNull
  public final Button buttonDeleteServer;

  @NonNull
  public final CheckBox checkEveryDayFullLoad;

  @NonNull
  public final EditText editAgentCode;

  @NonNull
  public final EditText editServerDescr;

  @NonNull
  public final EditText editServerPort;

  @NonNull
  public final EditText editServerURL;

  @NonNull
  public final LinearLayout rowServer1;

  @NonNull
  public final Spinner spinnerVersion;

  @NonNull
  public final TextView textDBName;

  /**
   * Holds the same ScrollView as rootView and getRoot; calls through either reference act on one
   * view.
   */
  @NonNull
  public final ScrollView viewDatabases;

  /**
   * Private: only bind constructs it, after all eleven lookups succeed, so every field is
   * non-null.
   */
  private SettingsDatabase54Binding(@NonNull ScrollView rootView, @NonNull Button buttonAddServer,
      @NonNull Button buttonDeleteDatabase, @NonNull Button buttonDeleteServer,
      @NonNull CheckBox checkEveryDayFullLoad, @NonNull EditText editAgentCode,
      @NonNull EditText editServerDescr, @NonNull EditText editServerPort,
      @NonNull EditText editServerURL, @NonNull LinearLayout rowServer1,
      @NonNull Spinner spinnerVersion, @NonNull TextView textDBName,
      @NonNull ScrollView viewDatabases) {
    this.rootView = rootView;
    this.buttonAddServer = buttonAddServer;
    this.buttonDeleteDatabase = buttonDeleteDatabase;
    this.buttonDeleteServer = buttonDeleteServer;
    this.checkEveryDayFullLoad = checkEveryDayFullLoad;
    this.editAgentCode = editAgentCode;
    this.editServerDescr = editServerDescr;
    this.editServerPort = editServerPort;
    this.editServerURL = editServerURL;
    this.rowServer1 = rowServer1;
    this.spinnerVersion = spinnerVersion;
    this.textDBName = textDBName;
    this.viewDatabases = viewDatabases;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsDatabase54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDatabase54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for its layout params but not attached by the inflater, so bind
    // always receives the layout root. If attachToParent is true, parent must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.settings_database_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDatabase54Binding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order. findChildViewById searches only the root's children and their
      // subtrees, returning the first match in child order.
      id = R.id.buttonAddServer;
      Button buttonAddServer = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddServer == null) {
        break missingId;
      }

      id = R.id.buttonDeleteDatabase;
      Button buttonDeleteDatabase = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteDatabase == null) {
        break missingId;
      }

      id = R.id.buttonDeleteServer;
      Button buttonDeleteServer = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteServer == null) {
        break missingId;
      }

      id = R.id.checkEveryDayFullLoad;
      // Assigned as a CheckBox, so the view with this id must be a CheckBox or a subclass.
      // Otherwise bind throws ClassCastException instead of the missing-view error.
      CheckBox checkEveryDayFullLoad = ViewBindings.findChildViewById(rootView, id);
      if (checkEveryDayFullLoad == null) {
        break missingId;
      }

      id = R.id.editAgentCode;
      EditText editAgentCode = ViewBindings.findChildViewById(rootView, id);
      if (editAgentCode == null) {
        break missingId;
      }

      id = R.id.editServerDescr;
      EditText editServerDescr = ViewBindings.findChildViewById(rootView, id);
      if (editServerDescr == null) {
        break missingId;
      }

      id = R.id.editServerPort;
      EditText editServerPort = ViewBindings.findChildViewById(rootView, id);
      if (editServerPort == null) {
        break missingId;
      }

      id = R.id.editServerURL;
      EditText editServerURL = ViewBindings.findChildViewById(rootView, id);
      if (editServerURL == null) {
        break missingId;
      }

      // The layout id rowServer_1 keeps its underscore; only the field name rowServer1 drops it.
      id = R.id.rowServer_1;
      LinearLayout rowServer1 = ViewBindings.findChildViewById(rootView, id);
      if (rowServer1 == null) {
        break missingId;
      }

      id = R.id.spinnerVersion;
      Spinner spinnerVersion = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVersion == null) {
        break missingId;
      }

      id = R.id.textDBName;
      TextView textDBName = ViewBindings.findChildViewById(rootView, id);
      if (textDBName == null) {
        break missingId;
      }

      // Taken directly from the root instead of being searched for. findChildViewById looks only
      // below the root, so it could never return the root view. A root that is not a ScrollView
      // throws ClassCastException here.
      ScrollView viewDatabases = (ScrollView) rootView;

      return new SettingsDatabase54Binding((ScrollView) rootView, buttonAddServer,
          buttonDeleteDatabase, buttonDeleteServer, checkEveryDayFullLoad, editAgentCode,
          editServerDescr, editServerPort, editServerURL, rowServer1, spinnerVersion, textDBName,
          viewDatabases);
    }
    // Reached only through a break, with id set to the lookup that failed. For example, a missing
    // spinnerVersion names that id, and textDBName is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
