/*
 * Binds the main_55 layout, rooted in a CoordinatorLayout, to typed final fields: its toolbar,
 * bottom navigation, three item grids and a divider, status text and buttons, database selector
 * and task list. Both inflate methods inflate the layout detached and delegate to bind, which
 * callers can also apply to an existing tree. bind looks up fourteen views in field-name order. It
 * either builds a binding in which none of them is null or throws with the name of the first
 * missing id.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.database.DatabaseWidget;
import ru.drarilix.multiversion.dbwidgets.FixedGridView;
import ru.belrorex.R;
import ru.belrorex.dbwidgets.TaskListWidget;

public final class Main55Binding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FixedGridView gridDocItems;

  @NonNull
  public final FixedGridView gridOtherItems;

  @NonNull
  public final FixedGridView gridRefItems;

  /**
   * Bound from the layout id grid_ref_items_divider. Snake-case ids become camelCase field names,
   * so this field and imageDbSettings do not match their ids letter for letter when you search the
   * layout.
   */
  @NonNull
  public final ImageView gridRefItemsDivider;

  /**
   * Typed as MaterialButton despite the image prefix. bind assigns whatever view carries the id to
   * a local of this type, so changing the widget class in the layout without changing this type
   * fails with ClassCastException inside bind.
   */
  @NonNull
  public final MaterialButton imageDbSettings;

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
  public final TextView textGpsStatus;

  @NonNull
  public final TextView textToday;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TaskListWidget widgetTasks;

  /**
   * Private so that instances come only from bind, after every looked-up view has passed its null
   * check.
   */
  private Main55Binding(@NonNull CoordinatorLayout rootView, @NonNull FixedGridView gridDocItems,
      @NonNull FixedGridView gridOtherItems, @NonNull FixedGridView gridRefItems,
      @NonNull ImageView gridRefItemsDivider, @NonNull MaterialButton imageDbSettings,
      @NonNull MaterialButton imageGpsStatus, @NonNull BottomNavigationView navMain,
      @NonNull DatabaseWidget spinnerDatabase, @NonNull TextView textAgentName,
      @NonNull TextView textAlert, @NonNull TextView textGpsStatus, @NonNull TextView textToday,
      @NonNull MaterialToolbar toolbar, @NonNull TaskListWidget widgetTasks) {
    this.rootView = rootView;
    this.gridDocItems = gridDocItems;
    this.gridOtherItems = gridOtherItems;
    this.gridRefItems = gridRefItems;
    this.gridRefItemsDivider = gridRefItemsDivider;
    this.imageDbSettings = imageDbSettings;
    this.imageGpsStatus = imageGpsStatus;
    this.navMain = navMain;
    this.spinnerDatabase = spinnerDatabase;
    this.textAgentName = textAgentName;
    this.textAlert = textAlert;
    this.textGpsStatus = textGpsStatus;
    this.textToday = textToday;
    this.toolbar = toolbar;
    this.widgetTasks = widgetTasks;
  }

  /**
   * The return type is narrowed from View to CoordinatorLayout, so callers get its methods without
   * a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Main55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Main55Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when attaching, because true would make the inflater return the
    // parent instead of the root that bind needs. The parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.main_55, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Main55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Control leaves this block either through the return at its end or through a break. id is set
    // before each lookup so that it holds the failing view. Example: if textAlert is missing, the
    // nine lookups before it succeed, id stays at R.id.textAlert, and the exception names it.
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

      // One of the two snake-case ids in this layout. The lookup uses the id as written in the
      // layout, while the local and the field use the camelCase form.
      id = R.id.grid_ref_items_divider;
      ImageView gridRefItemsDivider = ViewBindings.findChildViewById(rootView, id);
      if (gridRefItemsDivider == null) {
        break missingId;
      }

      id = R.id.image_db_settings;
      MaterialButton imageDbSettings = ViewBindings.findChildViewById(rootView, id);
      if (imageDbSettings == null) {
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

      id = R.id.textGpsStatus;
      TextView textGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (textGpsStatus == null) {
        break missingId;
      }

      id = R.id.textToday;
      TextView textToday = ViewBindings.findChildViewById(rootView, id);
      if (textToday == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.widgetTasks;
      TaskListWidget widgetTasks = ViewBindings.findChildViewById(rootView, id);
      if (widgetTasks == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose root is not a CoordinatorLayout fails
      // here with ClassCastException instead of the missing-view exception.
      return new Main55Binding((CoordinatorLayout) rootView, gridDocItems, gridOtherItems,
          gridRefItems, gridRefItemsDivider, imageDbSettings, imageGpsStatus, navMain,
          spinnerDatabase, textAgentName, textAlert, textGpsStatus, textToday, toolbar,
          widgetTasks);
    }
    // getResourceName gives the package:type/entry form of the id. The message therefore shows
    // grid_ref_items_divider or image_db_settings with their underscores, not the field names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
