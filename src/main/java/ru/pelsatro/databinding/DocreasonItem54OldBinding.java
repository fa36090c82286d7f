/*
 * Binds docreason_item_54_old, a LinearLayout item with a check box and description, info and sum
 * texts. bind looks up these four children in turn and constructs the holder only after all are
 * found. Otherwise it raises a NullPointerException that names the missing id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class DocreasonItem54OldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All four public view fields are non-null once the constructor has run, since bind reaches it
   * only after every lookup succeeded.
   */
  @NonNull
  public final CheckBox checkMark;

  @NonNull
  public final TextView textDescr;

  @NonNull
  public final TextView textInfo;

  @NonNull
  public final TextView textSum;

  private DocreasonItem54OldBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkMark,
      @NonNull TextView textDescr, @NonNull TextView textInfo, @NonNull TextView textSum) {
    this.rootView = rootView;
    this.checkMark = checkMark;
    this.textDescr = textDescr;
    this.textInfo = textInfo;
    this.textSum = textSum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocreasonItem54OldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocreasonItem54OldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false third argument keeps the inflater from attaching. attachToParent is honoured by
    // addView afterwards, and parent must then not be null.
    View root = inflater.inflate(R.layout.docreason_item_54_old, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocreasonItem54OldBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets every failed lookup share one error path below. id is overwritten
    // before each lookup, so after a break it holds the one that failed.
    missingId: {
      id = R.id.checkMark;
      CheckBox checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.textDescr;
      TextView textDescr = ViewBindings.findChildViewById(rootView, id);
      if (textDescr == null) {
        break missingId;
      }

      id = R.id.textInfo;
      TextView textInfo = ViewBindings.findChildViewById(rootView, id);
      if (textInfo == null) {
        break missingId;
      }

      id = R.id.textSum;
      TextView textSum = ViewBindings.findChildViewById(rootView, id);
      if (textSum == null) {
        break missingId;
      }

      return new DocreasonItem54OldBinding((LinearLayout) rootView, checkMark, textDescr, textInfo,
          textSum);
    }
    // Only reached when a lookup returned null; e.g. if textInfo is absent, the message ends with
    // its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
