/*
 * Binds order_item_tab, a LinearLayout screen holding a TabLayout, a ViewPager2, a text view, a
 * finish button and a bottom-bar container. An inflate overload inflates the layout and calls
 * bind, which resolves the five descendants in order. It throws a NullPointerException naming the
 * first missing one. The root is cast to LinearLayout only when constructing the holder, after all
 * five lookups succeed.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.belrorex.R;

public final class OrderItemTabBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button buttonFinish;

  public final LinearLayout layoutBottomBar;

  /**
   * Looked up by R.id.tabs from the app's own resources, which is a different id from the
   * framework android.R.id.tabs used by TabHost layouts.
   */
  public final TabLayout tabs;

  public final TextView textOper;

  public final ViewPager2 viewpager;

  private OrderItemTabBinding(LinearLayout rootView, Button buttonFinish,
      LinearLayout layoutBottomBar, TabLayout tabs, TextView textOper, ViewPager2 viewpager) {
    this.rootView = rootView;
    this.buttonFinish = buttonFinish;
    this.layoutBottomBar = layoutBottomBar;
    this.tabs = tabs;
    this.textOper = textOper;
    this.viewpager = viewpager;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static OrderItemTabBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies layout params during inflation; the view is added to it
   * separately, and attachToParent true requires a non-null parent.
   */
  public static OrderItemTabBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.order_item_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static OrderItemTabBinding bind(View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      id = R.id.buttonFinish;
      Button buttonFinish = ViewBindings.findChildViewById(rootView, id);
      if (buttonFinish == null) {
        break missingId;
      }

      id = R.id.layoutBottomBar;
      LinearLayout layoutBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomBar == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textOper;
      TextView textOper = ViewBindings.findChildViewById(rootView, id);
      if (textOper == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // Every argument is already non-null here; a root that is not a LinearLayout fails at this
      // cast with ClassCastException.
      return new OrderItemTabBinding((LinearLayout) rootView, buttonFinish, layoutBottomBar, tabs,
          textOper, viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
