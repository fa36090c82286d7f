/*
 * Binds the order_55 layout, whose root is a CoordinatorLayout holding a TabLayout, four TabItem
 * entries, two toolbars and four content containers. The inflate overloads build the tree and
 * defer to bind. bind looks up all eleven children by id in declaration order and returns an
 * instance only if every lookup succeeds; otherwise it throws a NullPointerException naming the
 * first missing id. Instances hold nothing beyond these references, and getRoot gives the
 * CoordinatorLayout to display.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import ru.belrorex.R;

public final class Order55Binding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * TabItem fields are looked up and null-checked like any other view; each must be found under
   * its id in the inflated tree for bind to succeed.
   */
  @NonNull
  public final TabItem tabAnketa;

  @NonNull
  public final TabItem tabClient;

  @NonNull
  public final TabItem tabGoods;

  @NonNull
  public final TabItem tabOther;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialToolbar toolbarChangeGoods;

  @NonNull
  public final NestedScrollView viewOrderAnketa;

  @NonNull
  public final NestedScrollView viewOrderClient;

  /**
   * Unlike the other three containers, this one is a FrameLayout, not a NestedScrollView; the
   * assignment in bind requires the view under R.id.viewOrderGoods to be assignable to
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout viewOrderGoods;

  @NonNull
  public final NestedScrollView viewOrderOther;

  private Order55Binding(@NonNull CoordinatorLayout rootView, @NonNull TabItem tabAnketa,
      @NonNull TabItem tabClient, @NonNull TabItem tabGoods, @NonNull TabItem tabOther,
      @NonNull TabLayout tabs, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialToolbar toolbarChangeGoods, @NonNull NestedScrollView viewOrderAnketa,
      @NonNull NestedScrollView viewOrderClient, @NonNull FrameLayout viewOrderGoods,
      @NonNull NestedScrollView viewOrderOther) {
    this.rootView = rootView;
    this.tabAnketa = tabAnketa;
    this.tabClient = tabClient;
    this.tabGoods = tabGoods;
    this.tabOther = tabOther;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.toolbarChangeGoods = toolbarChangeGoods;
    this.viewOrderAnketa = viewOrderAnketa;
    this.viewOrderClient = viewOrderClient;
    this.viewOrderGoods = viewOrderGoods;
    this.viewOrderOther = viewOrderOther;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Order55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Order55Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent, if given, only supplies LayoutParams; the explicit addView
    // below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.order_55, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Order55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.tabAnketa;
      TabItem tabAnketa = ViewBindings.findChildViewById(rootView, id);
      if (tabAnketa == null) {
        break missingId;
      }

      id = R.id.tabClient;
      TabItem tabClient = ViewBindings.findChildViewById(rootView, id);
      if (tabClient == null) {
        break missingId;
      }

      id = R.id.tabGoods;
      TabItem tabGoods = ViewBindings.findChildViewById(rootView, id);
      if (tabGoods == null) {
        break missingId;
      }

      id = R.id.tabOther;
      TabItem tabOther = ViewBindings.findChildViewById(rootView, id);
      if (tabOther == null) {
        break missingId;
      }

      // App id R.id.tabs, not the framework android.R.id.tabs used with TabHost; the view found
      // here must be a TabLayout.
      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarChangeGoods;
      MaterialToolbar toolbarChangeGoods = ViewBindings.findChildViewById(rootView, id);
      if (toolbarChangeGoods == null) {
        break missingId;
      }

      id = R.id.viewOrderAnketa;
      NestedScrollView viewOrderAnketa = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderAnketa == null) {
        break missingId;
      }

      id = R.id.viewOrderClient;
      NestedScrollView viewOrderClient = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderClient == null) {
        break missingId;
      }

      id = R.id.viewOrderGoods;
      FrameLayout viewOrderGoods = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderGoods == null) {
        break missingId;
      }

      id = R.id.viewOrderOther;
      NestedScrollView viewOrderOther = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderOther == null) {
        break missingId;
      }

      // Reached only when all eleven lookups found a view; the root is cast to CoordinatorLayout
      // here, so a different root type throws ClassCastException rather than the missing-view
      // exception.
      return new Order55Binding((CoordinatorLayout) rootView, tabAnketa, tabClient, tabGoods,
          tabOther, tabs, toolbar, toolbarChangeGoods, viewOrderAnketa, viewOrderClient,
          viewOrderGoods, viewOrderOther);
    }
    // Example: if toolbarChangeGoods is absent, the six lookups before it succeed, id is left at
    // R.id.toolbarChangeGoods and the message names that resource; later ids such as
    // viewOrderGoods are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
