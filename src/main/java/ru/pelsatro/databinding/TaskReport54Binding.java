/*
 * Binds the task_report_54 layout, rooted in a FrameLayout, to a holder with 22 final fields. The
 * fields cover buttons, radio controls, containers, text views, a ScrollView, a ConstraintLayout
 * Flow helper and two custom widgets. A caller gets an instance from inflate, which hands the
 * inflated tree to bind, or from bind on a tree it inflated itself. bind resolves every field by
 * id in alphabetical order of the id names and builds the holder only when all are found, so every
 * public field is non-null; otherwise it throws with the first missing id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;

public final class TaskReport54Binding implements ViewBinding {
  /**
   * This field is private and reached only through getRoot, which returns the FrameLayout type so
   * callers need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * buttonSend and buttonStopBackgroundSend are also declared as MaterialButton, so callers reach
   * MaterialButton members without casting; the other three buttons are plain Button. A layout
   * element of a different class under one of these ids makes bind throw ClassCastException.
   */
  @NonNull
  public final MaterialButton buttonBackgroundSend;

  @NonNull
  public final Button buttonCancelTask;

  @NonNull
  public final Button buttonDoTask;

  @NonNull
  public final Button buttonOpenClient;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonStopBackgroundSend;

  /**
   * Flow is a ConstraintLayout helper, but it is still a View, so it is looked up and bound like
   * any other view with an id.
   */
  @NonNull
  public final Flow flow1;

  /**
   * radioStatusCompleted and radioStatusImpossible get fields of their own alongside the
   * RadioGroup radioStatuses, so each button is reachable directly.
   */
  @NonNull
  public final RadioButton radioStatusCompleted;

  @NonNull
  public final RadioButton radioStatusImpossible;

  @NonNull
  public final RadioGroup radioStatuses;

  @NonNull
  public final LinearLayout regionDoCancel;

  @NonNull
  public final LinearLayout regionStatus;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textClient;

  @NonNull
  public final TextView textClientAddress;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final TextView textEndDate;

  @NonNull
  public final TextView textPhotoReminder;

  @NonNull
  public final TextView textTaskDescr;

  @NonNull
  public final ScrollView view1;

  /**
   * These are custom widget types; bind only locates and casts them and calls nothing on them.
   */
  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  @NonNull
  public final OutlinedTextWidget widgetReport;

  /**
   * The constructor is private, so instances come only from bind, which passes views already
   * checked for null. The parameter order matches both the field order and the lookup order in
   * bind.
   */
  private TaskReport54Binding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull Button buttonCancelTask,
      @NonNull Button buttonDoTask, @NonNull Button buttonOpenClient,
      @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
      @NonNull Flow flow1, @NonNull RadioButton radioStatusCompleted,
      @NonNull RadioButton radioStatusImpossible, @NonNull RadioGroup radioStatuses,
      @NonNull LinearLayout regionDoCancel, @NonNull LinearLayout regionStatus,
      @NonNull TextView textBackgroundSend, @NonNull TextView textClient,
      @NonNull TextView textClientAddress, @NonNull TextView textDocNum,
      @NonNull TextView textEndDate, @NonNull TextView textPhotoReminder,
      @NonNull TextView textTaskDescr, @NonNull ScrollView view1,
      @NonNull CarouselPhotosWidget widgetPhotos, @NonNull OutlinedTextWidget widgetReport) {
    this.rootView = rootView;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonCancelTask = buttonCancelTask;
    this.buttonDoTask = buttonDoTask;
    this.buttonOpenClient = buttonOpenClient;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.flow1 = flow1;
    this.radioStatusCompleted = radioStatusCompleted;
    this.radioStatusImpossible = radioStatusImpossible;
    this.radioStatuses = radioStatuses;
    this.regionDoCancel = regionDoCancel;
    this.regionStatus = regionStatus;
    this.textBackgroundSend = textBackgroundSend;
    this.textClient = textClient;
    this.textClientAddress = textClientAddress;
    this.textDocNum = textDocNum;
    this.textEndDate = textEndDate;
    this.textPhotoReminder = textPhotoReminder;
    this.textTaskDescr = textTaskDescr;
    this.view1 = view1;
    this.widgetPhotos = widgetPhotos;
    this.widgetReport = widgetReport;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskReport54Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout-level params declared on the XML root are not applied, and the
    // view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskReport54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's root rather than parent, which is what bind
    // must receive; parent is used only for layout params. When attachToParent is true, a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.task_report_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskReport54Binding bind(@NonNull View rootView) {
    int id;
    // This is a labeled block: each null lookup breaks out with id set to that view's id, skipping
    // the constructor call and falling through to the throw below. The checks run in a fixed
    // order, so only the first missing id is reported.
    missingId: {
      id = R.id.buttonBackgroundSend;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself. If two descendants share an id, the first found in child order is used. The typed
      // local inserts a cast, so a matching view of the wrong class throws ClassCastException.
      MaterialButton buttonBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackgroundSend == null) {
        break missingId;
      }

      id = R.id.buttonCancelTask;
      Button buttonCancelTask = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelTask == null) {
        break missingId;
      }

      id = R.id.buttonDoTask;
      Button buttonDoTask = ViewBindings.findChildViewById(rootView, id);
      if (buttonDoTask == null) {
        break missingId;
      }

      id = R.id.buttonOpenClient;
      Button buttonOpenClient = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenClient == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.buttonStopBackgroundSend;
      MaterialButton buttonStopBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonStopBackgroundSend == null) {
        break missingId;
      }

      id = R.id.flow1;
      Flow flow1 = ViewBindings.findChildViewById(rootView, id);
      if (flow1 == null) {
        break missingId;
      }

      id = R.id.radioStatusCompleted;
      RadioButton radioStatusCompleted = ViewBindings.findChildViewById(rootView, id);
      if (radioStatusCompleted == null) {
        break missingId;
      }

      id = R.id.radioStatusImpossible;
      RadioButton radioStatusImpossible = ViewBindings.findChildViewById(rootView, id);
      if (radioStatusImpossible == null) {
        break missingId;
      }

      id = R.id.radioStatuses;
      RadioGroup radioStatuses = ViewBindings.findChildViewById(rootView, id);
      if (radioStatuses == null) {
        break missingId;
      }

      id = R.id.regionDoCancel;
      LinearLayout regionDoCancel = ViewBindings.findChildViewById(rootView, id);
      if (regionDoCancel == null) {
        break missingId;
      }

      id = R.id.regionStatus;
      LinearLayout regionStatus = ViewBindings.findChildViewById(rootView, id);
      if (regionStatus == null) {
        break missingId;
      }

      id = R.id.textBackgroundSend;
      TextView textBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (textBackgroundSend == null) {
        break missingId;
      }

      id = R.id.textClient;
      TextView textClient = ViewBindings.findChildViewById(rootView, id);
      if (textClient == null) {
        break missingId;
      }

      id = R.id.textClientAddress;
      TextView textClientAddress = ViewBindings.findChildViewById(rootView, id);
      if (textClientAddress == null) {
        break missingId;
      }

      id = R.id.textDocNum;
      TextView textDocNum = ViewBindings.findChildViewById(rootView, id);
      if (textDocNum == null) {
        break missingId;
      }

      id = R.id.textEndDate;
      TextView textEndDate = ViewBindings.findChildViewById(rootView, id);
      if (textEndDate == null) {
        break missingId;
      }

      id = R.id.textPhotoReminder;
      TextView textPhotoReminder = ViewBindings.findChildViewById(rootView, id);
      if (textPhotoReminder == null) {
        break missingId;
      }

      id = R.id.textTaskDescr;
      TextView textTaskDescr = ViewBindings.findChildViewById(rootView, id);
      if (textTaskDescr == null) {
        break missingId;
      }

      id = R.id.view1;
      ScrollView view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.widgetPhotos;
      CarouselPhotosWidget widgetPhotos = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhotos == null) {
        break missingId;
      }

      id = R.id.widgetReport;
      OutlinedTextWidget widgetReport = ViewBindings.findChildViewById(rootView, id);
      if (widgetReport == null) {
        break missingId;
      }

      // This is reached only when all 22 lookups returned non-null. The root is cast to
      // FrameLayout only here, so a root of another type throws only after every child was found.
      return new TaskReport54Binding((FrameLayout) rootView, buttonBackgroundSend,
          buttonCancelTask, buttonDoTask, buttonOpenClient, buttonSend, buttonStopBackgroundSend,
          flow1, radioStatusCompleted, radioStatusImpossible, radioStatuses, regionDoCancel,
          regionStatus, textBackgroundSend, textClient, textClientAddress, textDocNum, textEndDate,
          textPhotoReminder, textTaskDescr, view1, widgetPhotos, widgetReport);
    }
    // Example: if the layout lacks textDocNum, the fifteen lookups before it succeed and the
    // sixteenth returns null, leaving id at R.id.textDocNum. getResourceName then gives a name
    // ending in id/textDocNum, and the lookups from textEndDate onward never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
