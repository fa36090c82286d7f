/*
 * Binds the journal_item_54 layout, whose root is a MaterialCardView with two ImageViews and two
 * TextViews inside. The inflate overloads create the card and pass it to bind. bind finds the four
 * children by id, casts the root to MaterialCardView and returns the binding, or throws a
 * NullPointerException naming the first id it could not find.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class JournalItem54Binding implements ViewBinding {
  /**
   * Typed as MaterialCardView so getRoot hands callers the card itself without a cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView imageIcon;

  @NonNull
  public final ImageView imageStatus;

  @NonNull
  public final TextView textClient;

  @NonNull
  public final TextView textInfo;

  private JournalItem54Binding(@NonNull MaterialCardView rootView, @NonNull ImageView imageIcon,
      @NonNull ImageView imageStatus, @NonNull TextView textClient, @NonNull TextView textInfo) {
    this.rootView = rootView;
    this.imageIcon = imageIcon;
    this.imageStatus = imageStatus;
    this.textClient = textClient;
    this.textInfo = textInfo;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static JournalItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JournalItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the card root, which bind
    // requires; attachment, if requested, happens in the next step.
    View root = inflater.inflate(R.layout.journal_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JournalItem54Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The imageIcon id is also used by other layouts' icons, but the search is confined to this
      // root's descendants, so those do not interfere.
      id = R.id.imageIcon;
      ImageView imageIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageIcon == null) {
        break missingId;
      }

      id = R.id.imageStatus;
      ImageView imageStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageStatus == null) {
        break missingId;
      }

      id = R.id.textClient;
      TextView textClient = ViewBindings.findChildViewById(rootView, id);
      if (textClient == null) {
        break missingId;
      }

      id = R.id.textInfo;
      TextView textInfo = ViewBindings.findChildViewById(rootView, id);
      if (textInfo == null) {
        break missingId;
      }

      return new JournalItem54Binding((MaterialCardView) rootView, imageIcon, imageStatus,
          textClient, textInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
