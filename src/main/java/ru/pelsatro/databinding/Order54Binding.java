/*
 * Holds typed references to the views of the R.layout.order_54 layout, whose root is a
 * CoordinatorLayout. inflate builds the layout and passes its root to bind. bind looks up each
 * required child by id in declaration order and either returns a binding or throws a
 * NullPointerException naming the first id it could not find. The private constructor is reached
 * only from bind, so every field of a returned binding is non-null.
 */
package ru.pelsatro.databinding;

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

import ru.pelsatro.R;

public final class Order54Binding implements ViewBinding {
  /**
   * The bound view cast to CoordinatorLayout; unlike the other fields it is not searched for, and
   * bind throws ClassCastException if the argument has another type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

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

  @NonNull
  public final FrameLayout viewOrderGoods;

  @NonNull
  public final NestedScrollView viewOrderOther;

  /**
   * Parameter order must match the call in bind. The four TabItem and three NestedScrollView
   * parameters share types, so a swap would compile and bind the wrong views.
   */
  private Order54Binding(@NonNull CoordinatorLayout rootView, @NonNull TabItem tabAnketa,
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
  public static Order54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent only to resolve layout parameters and attaches manually, so bind receives the
   * inflated root rather than parent. A true attachToParent needs a non-null parent.
   */
  @NonNull
  public static Order54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.order_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Order54Binding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break out of the missingId block leaves it holding
    // the absent view's id.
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

      // Reached only when all eleven lookups succeeded.
      return new Order54Binding((CoordinatorLayout) rootView, tabAnketa, tabClient, tabGoods,
          tabOther, tabs, toolbar, toolbarChangeGoods, viewOrderAnketa, viewOrderClient,
          viewOrderGoods, viewOrderOther);
    }
    // For example, with toolbar present but toolbarChangeGoods absent, id holds
    // R.id.toolbarChangeGoods and the message ends with id/toolbarChangeGoods.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
