/*
 * Holds typed references to the views of the connect_acc_system layout so callers can reach them
 * without repeated ID lookups. Either inflate overload builds the view tree and hands it to bind.
 * Bind looks up 32 child views by ID in a fixed order and passes them, together with the
 * FrameLayout root, to the private constructor. If any lookup comes back null, bind throws with
 * the resource name of the first missing ID, so a returned binding never holds a null field. The
 * instance only keeps references and does not change any of the views.
 */
package ru.drarilix.multiversion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.drarilix.multiversion.R;

/**
 * Every public field is final and set once by the constructor. The references stay fixed for the
 * life of the binding and will not follow a view that is later replaced in the hierarchy.
 */
public final class ConnectAccSystemBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. Bind casts the passed root to FrameLayout, so a
   * layout whose top element is another type fails with ClassCastException there, not here.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The twelve Button fields come in Prev/Next pairs, such as buttonCompletedNext and
   * buttonCompletedPrev. Bind requires all twelve to exist before it returns.
   */
  @NonNull
  public final Button buttonCompletedNext;

  @NonNull
  public final Button buttonCompletedPrev;

  @NonNull
  public final Button buttonConnectionMethodNext;

  @NonNull
  public final Button buttonConnectionMethodPrev;

  @NonNull
  public final Button buttonDatabaseNext;

  @NonNull
  public final Button buttonDatabasePrev;

  @NonNull
  public final Button buttonDirectConnectNext;

  @NonNull
  public final Button buttonDirectConnectPrev;

  @NonNull
  public final Button buttonSearchResultsNext;

  @NonNull
  public final Button buttonSearchResultsPrev;

  @NonNull
  public final Button buttonSkyParametersNext;

  @NonNull
  public final Button buttonSkyParametersPrev;

  /**
   * Six text inputs: three numbered code fields plus the password, server address and server port
   * fields. Their contents are read and written by callers, never by this class.
   */
  @NonNull
  public final EditText editCode1;

  @NonNull
  public final EditText editCode2;

  @NonNull
  public final EditText editCode3;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final EditText editServerAddress;

  @NonNull
  public final EditText editServerPort;

  /**
   * Six LinearLayout containers, each named frame followed by a section name. Bind only checks
   * that each one exists and does not change its visibility or children.
   */
  @NonNull
  public final LinearLayout frameCompleted;

  @NonNull
  public final LinearLayout frameConnectionMethod;

  @NonNull
  public final LinearLayout frameDatabase;

  @NonNull
  public final LinearLayout frameDirectConnectParameters;

  @NonNull
  public final LinearLayout frameSearchResults;

  @NonNull
  public final LinearLayout frameSkyParameters;

  /**
   * Two ListViews. No adapter is attached here, so they show nothing until a caller sets one.
   */
  @NonNull
  public final ListView listAccSystems;

  @NonNull
  public final ListView listDatabases;

  /**
   * Four RadioButtons. Any grouping or exclusive checking between them comes from the layout, not
   * from this class.
   */
  @NonNull
  public final RadioButton radioAccSystemDirectConnect;

  @NonNull
  public final RadioButton radioSearchAccSystemLocalNet;

  @NonNull
  public final RadioButton radioSearchAccSystemQRCode;

  @NonNull
  public final RadioButton radioSearchAccSystemSky;

  /**
   * Two TextViews, the last views bind looks up; a missing one is reported only if every earlier
   * lookup succeeded.
   */
  @NonNull
  public final TextView textConnectResult;

  @NonNull
  public final TextView textResultDescr;

  /**
   * Private so that instances only come from bind, which guarantees every argument is non-null.
   * The parameter order must match the call in bind exactly, because many parameters share a type
   * and a swapped pair would still compile.
   */
  private ConnectAccSystemBinding(@NonNull FrameLayout rootView,
      @NonNull Button buttonCompletedNext, @NonNull Button buttonCompletedPrev,
      @NonNull Button buttonConnectionMethodNext, @NonNull Button buttonConnectionMethodPrev,
      @NonNull Button buttonDatabaseNext, @NonNull Button buttonDatabasePrev,
      @NonNull Button buttonDirectConnectNext, @NonNull Button buttonDirectConnectPrev,
      @NonNull Button buttonSearchResultsNext, @NonNull Button buttonSearchResultsPrev,
      @NonNull Button buttonSkyParametersNext, @NonNull Button buttonSkyParametersPrev,
      @NonNull EditText editCode1, @NonNull EditText editCode2, @NonNull EditText editCode3,
      @NonNull EditText editPassword, @NonNull EditText editServerAddress,
      @NonNull EditText editServerPort, @NonNull LinearLayout frameCompleted,
      @NonNull LinearLayout frameConnectionMethod, @NonNull LinearLayout frameDatabase,
      @NonNull LinearLayout frameDirectConnectParameters, @NonNull LinearLayout frameSearchResults,
      @NonNull LinearLayout frameSkyParameters, @NonNull ListView listAccSystems,
      @NonNull ListView listDatabases, @NonNull RadioButton radioAccSystemDirectConnect,
      @NonNull RadioButton radioSearchAccSystemLocalNet,
      @NonNull RadioButton radioSearchAccSystemQRCode,
      @NonNull RadioButton radioSearchAccSystemSky, @NonNull TextView textConnectResult,
      @NonNull TextView textResultDescr) {
    this.rootView = rootView;
    this.buttonCompletedNext = buttonCompletedNext;
    this.buttonCompletedPrev = buttonCompletedPrev;
    this.buttonConnectionMethodNext = buttonConnectionMethodNext;
    this.buttonConnectionMethodPrev = buttonConnectionMethodPrev;
    this.buttonDatabaseNext = buttonDatabaseNext;
    this.buttonDatabasePrev = buttonDatabasePrev;
    this.buttonDirectConnectNext = buttonDirectConnectNext;
    this.buttonDirectConnectPrev = buttonDirectConnectPrev;
    this.buttonSearchResultsNext = buttonSearchResultsNext;
    this.buttonSearchResultsPrev = buttonSearchResultsPrev;
    this.buttonSkyParametersNext = buttonSkyParametersNext;
    this.buttonSkyParametersPrev = buttonSkyParametersPrev;
    this.editCode1 = editCode1;
    this.editCode2 = editCode2;
    this.editCode3 = editCode3;
    this.editPassword = editPassword;
    this.editServerAddress = editServerAddress;
    this.editServerPort = editServerPort;
    this.frameCompleted = frameCompleted;
    this.frameConnectionMethod = frameConnectionMethod;
    this.frameDatabase = frameDatabase;
    this.frameDirectConnectParameters = frameDirectConnectParameters;
    this.frameSearchResults = frameSearchResults;
    this.frameSkyParameters = frameSkyParameters;
    this.listAccSystems = listAccSystems;
    this.listDatabases = listDatabases;
    this.radioAccSystemDirectConnect = radioAccSystemDirectConnect;
    this.radioSearchAccSystemLocalNet = radioSearchAccSystemLocalNet;
    this.radioSearchAccSystemQRCode = radioSearchAccSystemQRCode;
    this.radioSearchAccSystemSky = radioSearchAccSystemSky;
    this.textConnectResult = textConnectResult;
    this.textResultDescr = textResultDescr;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers get the root without a cast; it
   * is the same object bind received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from the XML and is not attached;
   * the caller must add it to a container.
   */
  @NonNull
  public static ConnectAccSystemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent may be null only when attachToParent is false, because attaching calls
   * parent.addView directly.
   */
  @NonNull
  public static ConnectAccSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the parent serves only to build LayoutParams for the root. With true,
    // LayoutInflater would return the parent instead of the inflated root, and bind would receive
    // the wrong view.
    View root = inflater.inflate(R.layout.connect_acc_system, parent, false);
    // Attaching after inflation but before bind does not affect the lookups, since bind searches
    // only below the root it is given.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view already inflated from this layout, including one inflated elsewhere, and
   * inflates nothing itself.
   */
  @NonNull
  public static ConnectAccSystemBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID of the
    // lookup that failed.
    int id;
    // A labeled block used as a forward jump: each failed lookup breaks out to the error code
    // after the block. Falling through to the end returns normally, so the throw is reached only
    // when a view is missing.
    missingId: {
      // Each step assigns id before the lookup. If buttonCompletedPrev is absent, id still equals
      // R.id.buttonCompletedPrev at the break, and the message names that view; reordering the two
      // lines would name the previous view instead.
      id = R.id.buttonCompletedNext;
      // findChildViewById searches below rootView and returns null when nothing matches. The
      // result type is inferred from the local variable, so a view of a different class under this
      // ID throws ClassCastException instead of returning null.
      Button buttonCompletedNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonCompletedNext == null) {
        break missingId;
      }

      id = R.id.buttonCompletedPrev;
      Button buttonCompletedPrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonCompletedPrev == null) {
        break missingId;
      }

      id = R.id.buttonConnectionMethodNext;
      Button buttonConnectionMethodNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnectionMethodNext == null) {
        break missingId;
      }

      id = R.id.buttonConnectionMethodPrev;
      Button buttonConnectionMethodPrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnectionMethodPrev == null) {
        break missingId;
      }

      id = R.id.buttonDatabaseNext;
      Button buttonDatabaseNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonDatabaseNext == null) {
        break missingId;
      }

      id = R.id.buttonDatabasePrev;
      Button buttonDatabasePrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonDatabasePrev == null) {
        break missingId;
      }

      id = R.id.buttonDirectConnectNext;
      Button buttonDirectConnectNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirectConnectNext == null) {
        break missingId;
      }

      id = R.id.buttonDirectConnectPrev;
      Button buttonDirectConnectPrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirectConnectPrev == null) {
        break missingId;
      }

      id = R.id.buttonSearchResultsNext;
      Button buttonSearchResultsNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearchResultsNext == null) {
        break missingId;
      }

      id = R.id.buttonSearchResultsPrev;
      Button buttonSearchResultsPrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearchResultsPrev == null) {
        break missingId;
      }

      id = R.id.buttonSkyParametersNext;
      Button buttonSkyParametersNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkyParametersNext == null) {
        break missingId;
      }

      id = R.id.buttonSkyParametersPrev;
      Button buttonSkyParametersPrev = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkyParametersPrev == null) {
        break missingId;
      }

      // Lookups stop at the first missing view. If several views are absent, only the earliest in
      // this order is reported.
      id = R.id.editCode1;
      EditText editCode1 = ViewBindings.findChildViewById(rootView, id);
      if (editCode1 == null) {
        break missingId;
      }

      id = R.id.editCode2;
      EditText editCode2 = ViewBindings.findChildViewById(rootView, id);
      if (editCode2 == null) {
        break missingId;
      }

      id = R.id.editCode3;
      EditText editCode3 = ViewBindings.findChildViewById(rootView, id);
      if (editCode3 == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editServerAddress;
      EditText editServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (editServerAddress == null) {
        break missingId;
      }

      id = R.id.editServerPort;
      EditText editServerPort = ViewBindings.findChildViewById(rootView, id);
      if (editServerPort == null) {
        break missingId;
      }

      // The frames are checked after all buttons and edit fields, so a missing frame is reported
      // only when every earlier view was found.
      id = R.id.frameCompleted;
      LinearLayout frameCompleted = ViewBindings.findChildViewById(rootView, id);
      if (frameCompleted == null) {
        break missingId;
      }

      id = R.id.frameConnectionMethod;
      LinearLayout frameConnectionMethod = ViewBindings.findChildViewById(rootView, id);
      if (frameConnectionMethod == null) {
        break missingId;
      }

      id = R.id.frameDatabase;
      LinearLayout frameDatabase = ViewBindings.findChildViewById(rootView, id);
      if (frameDatabase == null) {
        break missingId;
      }

      id = R.id.frameDirectConnectParameters;
      LinearLayout frameDirectConnectParameters = ViewBindings.findChildViewById(rootView, id);
      if (frameDirectConnectParameters == null) {
        break missingId;
      }

      id = R.id.frameSearchResults;
      LinearLayout frameSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (frameSearchResults == null) {
        break missingId;
      }

      id = R.id.frameSkyParameters;
      LinearLayout frameSkyParameters = ViewBindings.findChildViewById(rootView, id);
      if (frameSkyParameters == null) {
        break missingId;
      }

      // The ListViews are found by ID like the other views; their item content plays no part in
      // this check.
      id = R.id.listAccSystems;
      ListView listAccSystems = ViewBindings.findChildViewById(rootView, id);
      if (listAccSystems == null) {
        break missingId;
      }

      id = R.id.listDatabases;
      ListView listDatabases = ViewBindings.findChildViewById(rootView, id);
      if (listDatabases == null) {
        break missingId;
      }

      id = R.id.radioAccSystemDirectConnect;
      RadioButton radioAccSystemDirectConnect = ViewBindings.findChildViewById(rootView, id);
      if (radioAccSystemDirectConnect == null) {
        break missingId;
      }

      id = R.id.radioSearchAccSystemLocalNet;
      RadioButton radioSearchAccSystemLocalNet = ViewBindings.findChildViewById(rootView, id);
      if (radioSearchAccSystemLocalNet == null) {
        break missingId;
      }

      id = R.id.radioSearchAccSystemQRCode;
      RadioButton radioSearchAccSystemQRCode = ViewBindings.findChildViewById(rootView, id);
      if (radioSearchAccSystemQRCode == null) {
        break missingId;
      }

      id = R.id.radioSearchAccSystemSky;
      RadioButton radioSearchAccSystemSky = ViewBindings.findChildViewById(rootView, id);
      if (radioSearchAccSystemSky == null) {
        break missingId;
      }

      id = R.id.textConnectResult;
      TextView textConnectResult = ViewBindings.findChildViewById(rootView, id);
      if (textConnectResult == null) {
        break missingId;
      }

      id = R.id.textResultDescr;
      TextView textResultDescr = ViewBindings.findChildViewById(rootView, id);
      if (textResultDescr == null) {
        break missingId;
      }

      // Reached only when all 32 lookups succeeded. The cast assumes the layout's root element is
      // a FrameLayout.
      return new ConnectAccSystemBinding((FrameLayout) rootView, buttonCompletedNext,
          buttonCompletedPrev, buttonConnectionMethodNext, buttonConnectionMethodPrev,
          buttonDatabaseNext, buttonDatabasePrev, buttonDirectConnectNext, buttonDirectConnectPrev,
          buttonSearchResultsNext, buttonSearchResultsPrev, buttonSkyParametersNext,
          buttonSkyParametersPrev, editCode1, editCode2, editCode3, editPassword,
          editServerAddress, editServerPort, frameCompleted, frameConnectionMethod, frameDatabase,
          frameDirectConnectParameters, frameSearchResults, frameSkyParameters, listAccSystems,
          listDatabases, radioAccSystemDirectConnect, radioSearchAccSystemLocalNet,
          radioSearchAccSystemQRCode, radioSearchAccSystemSky, textConnectResult, textResultDescr);
    }
    // Turns the numeric ID into its full resource name, in the form package:id/name, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers never receive a partial binding: either all views are present or this exception
    // propagates.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
