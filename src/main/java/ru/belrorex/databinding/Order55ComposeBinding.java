/*
 * Wraps the tab layout order_55_compose so its views are reached through fields instead of
 * repeated lookups. Either inflate overload inflates the layout and passes the root to bind. bind
 * resolves each required child in a fixed order, then either builds the immutable holder or throws
 * naming the first absent id. The root must be a TabHost, and getRoot and the tabhost field return
 * that same instance.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.belrorex.R;

public final class Order55ComposeBinding implements ViewBinding {
  /**
   * Returned by getRoot; it holds the same object as tabhost, because bind casts the one root view
   * for both.
   */
  private final TabHost rootView;

  public final FrameLayout tabcontent;

  public final TabHost tabhost;

  public final TabWidget tabs;

  public final FrameLayout viewOrderAnketa;

  public final FrameLayout viewOrderClient;

  public final FrameLayout viewOrderGoods;

  public final FrameLayout viewOrderOther;

  private Order55ComposeBinding(TabHost rootView, FrameLayout tabcontent, TabHost tabhost,
      TabWidget tabs, FrameLayout viewOrderAnketa, FrameLayout viewOrderClient,
      FrameLayout viewOrderGoods, FrameLayout viewOrderOther) {
    this.rootView = rootView;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
    this.viewOrderAnketa = viewOrderAnketa;
    this.viewOrderClient = viewOrderClient;
    this.viewOrderGoods = viewOrderGoods;
    this.viewOrderOther = viewOrderOther;
  }

  @Override
  public TabHost getRoot() {
    return rootView;
  }

  public static Order55ComposeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false so the parent can still supply layout params,
   * and the view is then added by hand; with attachToParent true, parent must not be null or
   * addView throws a NullPointerException.
   */
  public static Order55ComposeBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.order_55_compose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static Order55ComposeBinding bind(View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      // Both tab children use the framework ids android.R.id.tabcontent and android.R.id.tabs
      // because TabHost setup looks views up by exactly those ids; a miss here reports a name such
      // as android:id/tabcontent.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, android.R.id.tabcontent);
      if (tabcontent == null) {
        break missingId;
      }

      // The host is the root itself rather than a descendant, so it is taken by cast; a root of
      // any other type fails with ClassCastException instead of the missing-view message.
      TabHost tabhost = (TabHost) rootView;

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, android.R.id.tabs);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewOrderAnketa;
      FrameLayout viewOrderAnketa = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderAnketa == null) {
        break missingId;
      }

      id = R.id.viewOrderClient;
      FrameLayout viewOrderClient = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderClient == null) {
        break missingId;
      }

      id = R.id.viewOrderGoods;
      FrameLayout viewOrderGoods = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderGoods == null) {
        break missingId;
      }

      id = R.id.viewOrderOther;
      FrameLayout viewOrderOther = ViewBindings.findChildViewById(rootView, id);
      if (viewOrderOther == null) {
        break missingId;
      }

      return new Order55ComposeBinding((TabHost) rootView, tabcontent, tabhost, tabs,
          viewOrderAnketa, viewOrderClient, viewOrderGoods, viewOrderOther);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
