/*
 * Binds the main_form_summary layout, whose ScrollView root holds thirteen TextViews somewhere
 * below it. inflate creates the tree and passes its root to bind. bind resolves each TextView in a
 * fixed order and either builds a holder of all of them or throws a NullPointerException naming
 * the first id it could not find. Callers read the public final fields, and getRoot returns the
 * ScrollView to place on screen.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.pelsatro.R;

public final class MainFormSummaryBinding implements ViewBinding {
  /**
   * The inflated root. It stays private and is exposed only through getRoot, typed as ScrollView
   * rather than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView textAgentName;

  @NonNull
  public final TextView textDocCount;

  @NonNull
  public final TextView textFactDocCount;

  @NonNull
  public final TextView textFactVisitCount;

  @NonNull
  public final TextView textNonPlanDocCount;

  @NonNull
  public final TextView textNonPlanVisitCount;

  @NonNull
  public final TextView textNotSentDocCount;

  @NonNull
  public final TextView textNotSentDocCountLabel;

  @NonNull
  public final TextView textPlanDocCount;

  @NonNull
  public final TextView textPlanVisitCount;

  @NonNull
  public final TextView textSentDocCount;

  @NonNull
  public final TextView textSum;

  @NonNull
  public final TextView textWeight;

  private MainFormSummaryBinding(@NonNull ScrollView rootView, @NonNull TextView textAgentName,
      @NonNull TextView textDocCount, @NonNull TextView textFactDocCount,
      @NonNull TextView textFactVisitCount, @NonNull TextView textNonPlanDocCount,
      @NonNull TextView textNonPlanVisitCount, @NonNull TextView textNotSentDocCount,
      @NonNull TextView textNotSentDocCountLabel, @NonNull TextView textPlanDocCount,
      @NonNull TextView textPlanVisitCount, @NonNull TextView textSentDocCount,
      @NonNull TextView textSum, @NonNull TextView textWeight) {
    this.rootView = rootView;
    this.textAgentName = textAgentName;
    this.textDocCount = textDocCount;
    this.textFactDocCount = textFactDocCount;
    this.textFactVisitCount = textFactVisitCount;
    this.textNonPlanDocCount = textNonPlanDocCount;
    this.textNonPlanVisitCount = textNonPlanVisitCount;
    this.textNotSentDocCount = textNotSentDocCount;
    this.textNotSentDocCountLabel = textNotSentDocCountLabel;
    this.textPlanDocCount = textPlanDocCount;
    this.textPlanVisitCount = textPlanVisitCount;
    this.textSentDocCount = textSentDocCount;
    this.textSum = textSum;
    this.textWeight = textWeight;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received, not a copy or a child.
    return rootView;
  }

  @NonNull
  public static MainFormSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root: with no parent, no container layout params are applied and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainFormSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The root is inflated against parent only for
    // its layout params and then added by hand, so bind always gets the layout root and not the
    // parent. If attachToParent is true and parent is null, the call fails at addView.
    View root = inflater.inflate(R.layout.main_form_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainFormSummaryBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // ViewBindings.findChildViewById searches the root's children and their subtrees in child
      // order and returns the first match. It never matches the root itself, and if the root is
      // not a ViewGroup every lookup returns null, so bind fails on this first id.
      id = R.id.textAgentName;
      TextView textAgentName = ViewBindings.findChildViewById(rootView, id);
      if (textAgentName == null) {
        break missingId;
      }

      id = R.id.textDocCount;
      TextView textDocCount = ViewBindings.findChildViewById(rootView, id);
      if (textDocCount == null) {
        break missingId;
      }

      id = R.id.textFactDocCount;
      // Each lookup assigns into a TextView variable. A view with this id of an unrelated type
      // makes the assignment throw ClassCastException instead of the missing-view error.
      TextView textFactDocCount = ViewBindings.findChildViewById(rootView, id);
      if (textFactDocCount == null) {
        break missingId;
      }

      id = R.id.textFactVisitCount;
      TextView textFactVisitCount = ViewBindings.findChildViewById(rootView, id);
      if (textFactVisitCount == null) {
        break missingId;
      }

      id = R.id.textNonPlanDocCount;
      TextView textNonPlanDocCount = ViewBindings.findChildViewById(rootView, id);
      if (textNonPlanDocCount == null) {
        break missingId;
      }

      id = R.id.textNonPlanVisitCount;
      TextView textNonPlanVisitCount = ViewBindings.findChildViewById(rootView, id);
      if (textNonPlanVisitCount == null) {
        break missingId;
      }

      id = R.id.textNotSentDocCount;
      TextView textNotSentDocCount = ViewBindings.findChildViewById(rootView, id);
      if (textNotSentDocCount == null) {
        break missingId;
      }

      id = R.id.textNotSentDocCountLabel;
      TextView textNotSentDocCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (textNotSentDocCountLabel == null) {
        break missingId;
      }

      id = R.id.textPlanDocCount;
      TextView textPlanDocCount = ViewBindings.findChildViewById(rootView, id);
      if (textPlanDocCount == null) {
        break missingId;
      }

      id = R.id.textPlanVisitCount;
      TextView textPlanVisitCount = ViewBindings.findChildViewById(rootView, id);
      if (textPlanVisitCount == null) {
        break missingId;
      }

      id = R.id.textSentDocCount;
      TextView textSentDocCount = ViewBindings.findChildViewById(rootView, id);
      if (textSentDocCount == null) {
        break missingId;
      }

      id = R.id.textSum;
      TextView textSum = ViewBindings.findChildViewById(rootView, id);
      if (textSum == null) {
        break missingId;
      }

      id = R.id.textWeight;
      TextView textWeight = ViewBindings.findChildViewById(rootView, id);
      if (textWeight == null) {
        break missingId;
      }

      // The cast to ScrollView runs only after all thirteen lookups have succeeded. A root of
      // another type therefore throws ClassCastException at this point, not the
      // NullPointerException below.
      return new MainFormSummaryBinding((ScrollView) rootView, textAgentName, textDocCount,
          textFactDocCount, textFactVisitCount, textNonPlanDocCount, textNonPlanVisitCount,
          textNotSentDocCount, textNotSentDocCountLabel, textPlanDocCount, textPlanVisitCount,
          textSentDocCount, textSum, textWeight);
    }
    // Reached only through a break, with id still holding the last id tried. For example, if
    // textSum is absent, the message names the resource of R.id.textSum and textWeight is never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
