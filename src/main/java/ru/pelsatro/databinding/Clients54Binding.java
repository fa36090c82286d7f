/*
 * Binds the clients_54 layout, a CoordinatorLayout root containing a toolbar, a RecyclerView, a
 * ClientSegmentWidget, a BottomAppBar and two buttons. The inflate overloads inflate the layout
 * detached and optionally add it to the parent, then bind looks up the six children by id in field
 * order. A binding is built only when every lookup succeeds; otherwise a NullPointerException
 * names the first absent id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomappbar.BottomAppBar;

import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientSegmentWidget;

public final class Clients54Binding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonOK;

  @NonNull
  public final ClientSegmentWidget filter;

  /**
   * buttonCancel and buttonOK are found by a search through the root's descendants, so they are
   * bound wherever they sit below the root, including inside this bar.
   */
  @NonNull
  public final BottomAppBar layoutButtons;

  @NonNull
  public final RecyclerView listClients;

  @NonNull
  public final MaterialToolbar toolbar;

  private Clients54Binding(@NonNull CoordinatorLayout rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonOK, @NonNull ClientSegmentWidget filter,
      @NonNull BottomAppBar layoutButtons, @NonNull RecyclerView listClients,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonOK = buttonOK;
    this.filter = filter;
    this.layoutButtons = layoutButtons;
    this.listClients = listClients;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Clients54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Clients54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from the parent
    // while keeping the CoordinatorLayout as the returned view. The addView below needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.clients_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Clients54Binding bind(@NonNull View rootView) {
    int id;
    // Lookup order is buttonCancel, buttonOK, filter, layoutButtons, listClients, toolbar, which
    // decides which id is reported when several are absent.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonOK;
      Button buttonOK = ViewBindings.findChildViewById(rootView, id);
      if (buttonOK == null) {
        break missingId;
      }

      id = R.id.filter;
      ClientSegmentWidget filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      BottomAppBar layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.listClients;
      RecyclerView listClients = ViewBindings.findChildViewById(rootView, id);
      if (listClients == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires a CoordinatorLayout root; any other type fails with ClassCastException.
      return new Clients54Binding((CoordinatorLayout) rootView, buttonCancel, buttonOK, filter,
          layoutButtons, listClients, toolbar);
    }
    // Example: with both filter and toolbar missing, the block breaks at filter, the third lookup,
    // so only id/filter is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
