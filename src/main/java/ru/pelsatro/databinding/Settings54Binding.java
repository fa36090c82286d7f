/*
 * Binds the settings_54 layout, whose FrameLayout root must contain a ListView with id listMain
 * somewhere below it. inflate creates the tree and passes its root to bind. bind either returns a
 * holder for the root and the list or throws a NullPointerException naming listMain.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Settings54Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView listMain;

  private Settings54Binding(@NonNull FrameLayout rootView, @NonNull ListView listMain) {
    this.rootView = rootView;
    this.listMain = listMain;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only for its layout params. If attachToParent is true, parent must
    // be non-null, because the root is then added with addView.
    View root = inflater.inflate(R.layout.settings_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.listMain;
      ListView listMain = ViewBindings.findChildViewById(rootView, id);
      if (listMain == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout, even though listMain
      // was found.
      return new Settings54Binding((FrameLayout) rootView, listMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
