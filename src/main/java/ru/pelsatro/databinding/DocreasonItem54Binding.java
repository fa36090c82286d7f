/*
 * Binds the docreason_item_54 list item: a LinearLayout with a check box, a clickable card, an
 * icon, and four text views for two lines of text, debt and sum. Callers inflate it or hand an
 * inflated view to bind. bind finds each child under the root and builds the holder only when all
 * seven exist; otherwise it throws, naming the first absent id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.pelsatro.R;

public final class DocreasonItem54Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final MaterialCardView clickableItem;

  @NonNull
  public final ImageView imageIcon;

  /**
   * text1 and text2 use the platform's android.R.id ids rather than the app's own, so the layout
   * must declare them in the android id namespace.
   */
  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  @NonNull
  public final TextView textDebt;

  @NonNull
  public final TextView textSum;

  private DocreasonItem54Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
      @NonNull MaterialCardView clickableItem, @NonNull ImageView imageIcon,
      @NonNull TextView text1, @NonNull TextView text2, @NonNull TextView textDebt,
      @NonNull TextView textSum) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.clickableItem = clickableItem;
    this.imageIcon = imageIcon;
    this.text1 = text1;
    this.text2 = text2;
    this.textDebt = textDebt;
    this.textSum = textSum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocreasonItem54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocreasonItem54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only supplies layout params here; attaching happens separately
    // below.
    View root = inflater.inflate(R.layout.docreason_item_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocreasonItem54Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.checkMark;
      CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.clickableItem;
      MaterialCardView clickableItem = ViewBindings.findChildViewById(rootView, id);
      if (clickableItem == null) {
        break missingId;
      }

      id = R.id.imageIcon;
      ImageView imageIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageIcon == null) {
        break missingId;
      }

      // Lookups switch here to the framework id space. A missing text1 is still reported by name,
      // since getResourceName resolves android ids too.
      id = android.R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = android.R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      id = R.id.textDebt;
      TextView textDebt = ViewBindings.findChildViewById(rootView, id);
      if (textDebt == null) {
        break missingId;
      }

      id = R.id.textSum;
      TextView textSum = ViewBindings.findChildViewById(rootView, id);
      if (textSum == null) {
        break missingId;
      }

      // All seven views were found. The root is cast to LinearLayout, which throws
      // ClassCastException for any other root type.
      return new DocreasonItem54Binding((LinearLayout) rootView, checkMark, clickableItem,
          imageIcon, text1, text2, textDebt, textSum);
    }
    // The message ends with the resource name of the id last assigned, for example textDebt's when
    // the earlier five were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
