/*
 * Holds the eleven required views of the main_54 layout under a LinearLayout root: three
 * FixedGridView grids, a divider image, a MaterialButton, a BottomNavigationView, a
 * DatabaseWidget, three TextViews and a TaskListWidget. Creation goes through inflate, which
 * builds the layout, or straight through bind when a root already exists. bind checks each id in
 * turn and calls the private constructor only when all eleven resolve. Any absent view stops
 * binding with a NullPointerException carrying that view's resource name, so callers never see a
 * partly bound screen.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.database.DatabaseWidget;
import ru.drarilix.multiversion.dbwidgets.FixedGridView;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.TaskListWidget;

public final class Main54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FixedGridView gridDocItems;

  @NonNull
  public final FixedGridView gridOtherItems;

  @NonNull
  public final FixedGridView gridRefItems;

  /**
   * The layout id is grid_ref_items_divider, not the field name, so that is the name to look for
   * in the layout file and in error messages.
   */
  @NonNull
  public final ImageView gridRefItemsDivider;

  /**
   * This is a MaterialButton, not an ImageView, so code using it works with a button.
   */
  @NonNull
  public final MaterialButton imageGpsStatus;

  @NonNull
  public final BottomNavigationView navMain;

  @NonNull
  public final DatabaseWidget spinnerDatabase;

  @NonNull
  public final TextView textAgentName;

  @NonNull
  public final TextView textAlert;

  @NonNull
  public final TextView textToday;

  @NonNull
  public final TaskListWidget widgetTasks;

  /**
   * Takes the views in the same order as the lookups in bind. The twelve arguments are positional
   * and mostly share types, so swapping two grids or two TextViews would still compile but bind
   * the wrong views.
   */
  private Main54Binding(@NonNull LinearLayout rootView, @NonNull FixedGridView gridDocItems,
      @NonNull FixedGridView gridOtherItems, @NonNull FixedGridView gridRefItems,
      @NonNull ImageView gridRefItemsDivider, @NonNull MaterialButton imageGpsStatus,
      @NonNull BottomNavigationView navMain, @NonNull DatabaseWidget spinnerDatabase,
      @NonNull TextView textAgentName, @NonNull TextView textAlert, @NonNull TextView textToday,
      @NonNull TaskListWidget widgetTasks) {
    this.rootView = rootView;
    this.gridDocItems = gridDocItems;
    this.gridOtherItems = gridOtherItems;
    this.gridRefItems = gridRefItems;
    this.gridRefItemsDivider = gridRefItemsDivider;
    this.imageGpsStatus = imageGpsStatus;
    this.navMain = navMain;
    this.spinnerDatabase = spinnerDatabase;
    this.textAgentName = textAgentName;
    this.textAlert = textAlert;
    this.textToday = textToday;
    this.widgetTasks = widgetTasks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Main54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Main54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root layout params suited to that
    // parent, while still returning the root itself, which bind expects.
    View root = inflater.inflate(R.layout.main_54, parent, false);
    // A true attachToParent with a null parent fails here on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Main54Binding bind(@NonNull View rootView) {
    int id;
    // Eleven lookups run in a fixed order; a break from any of them jumps past the constructor to
    // the throw, with id naming the view that was not found.
    missingId: {
      id = R.id.gridDocItems;
      FixedGridView gridDocItems = ViewBindings.findChildViewById(rootView, id);
      if (gridDocItems == null) {
        break missingId;
      }

      id = R.id.gridOtherItems;
      FixedGridView gridOtherItems = ViewBindings.findChildViewById(rootView, id);
      if (gridOtherItems == null) {
        break missingId;
      }

      id = R.id.gridRefItems;
      FixedGridView gridRefItems = ViewBindings.findChildViewById(rootView, id);
      if (gridRefItems == null) {
        break missingId;
      }

      id = R.id.grid_ref_items_divider;
      ImageView gridRefItemsDivider = ViewBindings.findChildViewById(rootView, id);
      if (gridRefItemsDivider == null) {
        break missingId;
      }

      id = R.id.imageGpsStatus;
      MaterialButton imageGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageGpsStatus == null) {
        break missingId;
      }

      id = R.id.navMain;
      BottomNavigationView navMain = ViewBindings.findChildViewById(rootView, id);
      if (navMain == null) {
        break missingId;
      }

      id = R.id.spinnerDatabase;
      DatabaseWidget spinnerDatabase = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDatabase == null) {
        break missingId;
      }

      id = R.id.textAgentName;
      TextView textAgentName = ViewBindings.findChildViewById(rootView, id);
      if (textAgentName == null) {
        break missingId;
      }

      id = R.id.textAlert;
      TextView textAlert = ViewBindings.findChildViewById(rootView, id);
      if (textAlert == null) {
        break missingId;
      }

      id = R.id.textToday;
      TextView textToday = ViewBindings.findChildViewById(rootView, id);
      if (textToday == null) {
        break missingId;
      }

      id = R.id.widgetTasks;
      TaskListWidget widgetTasks = ViewBindings.findChildViewById(rootView, id);
      if (widgetTasks == null) {
        break missingId;
      }

      return new Main54Binding((LinearLayout) rootView, gridDocItems, gridOtherItems, gridRefItems,
          gridRefItemsDivider, imageGpsStatus, navMain, spinnerDatabase, textAgentName, textAlert,
          textToday, widgetTasks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
