/*
 * Wraps the gallery_54 layout in a typed binding. inflate builds the view tree and hands its root
 * to bind, which finds a TextView and a Gallery below that root and throws a NullPointerException
 * naming the first id it could not find. The root must be a LinearLayout, because bind casts it
 * only after both lookups succeed.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class Gallery54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final Gallery galleryPhotos;

  private Gallery54Binding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull Gallery galleryPhotos) {
    this.rootView = rootView;
    this.empty = empty;
    this.galleryPhotos = galleryPhotos;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Gallery54Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Gallery54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater. The layout is inflated against parent only to
    // get its layout params and is then added by hand, so bind always receives the layout root.
    // When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.gallery_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Gallery54Binding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // Looked up by the platform id android.R.id.empty rather than an app id, so the layout must
      // declare that framework id or bind fails here.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.galleryPhotos;
      Gallery galleryPhotos = ViewBindings.findChildViewById(rootView, id);
      if (galleryPhotos == null) {
        break missingId;
      }

      return new Gallery54Binding((LinearLayout) rootView, empty, galleryPhotos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
