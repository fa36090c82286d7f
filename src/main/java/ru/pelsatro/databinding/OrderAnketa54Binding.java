/*
 * Binds the R.layout.order_anketa_54 layout, whose root is a BiDirectionalScrollLayout with one
 * required AnketaWidget descendant. inflate creates the layout and hands its root to bind, which
 * throws a NullPointerException naming the id if that view is absent.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.AnketaWidget;
import ru.pelsatro.dbwidgets.BiDirectionalScrollLayout;

public final class OrderAnketa54Binding implements ViewBinding {
  @NonNull
  private final BiDirectionalScrollLayout rootView;

  @NonNull
  public final AnketaWidget anketaMain;

  /**
   * Refers to the same object that getRoot returns.
   */
  @NonNull
  public final BiDirectionalScrollLayout fragmentOrderAnketa;

  private OrderAnketa54Binding(@NonNull BiDirectionalScrollLayout rootView,
      @NonNull AnketaWidget anketaMain,
      @NonNull BiDirectionalScrollLayout fragmentOrderAnketa) {
    this.rootView = rootView;
    this.anketaMain = anketaMain;
    this.fragmentOrderAnketa = fragmentOrderAnketa;
  }

  @Override
  @NonNull
  public BiDirectionalScrollLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderAnketa54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderAnketa54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to resolve layout parameters; a true attachToParent requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.order_anketa_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderAnketa54Binding bind(@NonNull View rootView) {
    int id = R.id.anketaMain;
    AnketaWidget anketaMain = ViewBindings.findChildViewById(rootView, id);
    if (anketaMain == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    BiDirectionalScrollLayout fragmentOrderAnketa = (BiDirectionalScrollLayout) rootView;

    return new OrderAnketa54Binding((BiDirectionalScrollLayout) rootView, anketaMain,
        fragmentOrderAnketa);
  }
}
