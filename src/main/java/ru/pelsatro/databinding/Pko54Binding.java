/*
 * Binds the pko_54 layout to typed view references. inflate turns the layout resource into a view
 * tree and passes its root to bind. bind looks up each required child by id and hands them all to
 * the private constructor, so a binding exists only when every view was found. The root is held as
 * a FrameLayout and returned by getRoot, while the children are public final fields that callers
 * read directly. Lookups run in a fixed order and stop at the first absent id, which becomes a
 * NullPointerException naming that resource. Both inflate overloads end in bind, so bind is the
 * one place where the layout's shape is checked.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.docreason.DocReasonWidget;

/**
 * Holds nothing but view references, all set once in the constructor and never reassigned, so an
 * instance is fixed once bind returns.
 */
public final class Pko54Binding implements ViewBinding {
  /**
   * Root of the inflated tree, kept as a FrameLayout. bind casts the passed view to that type only
   * after every child lookup succeeds.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonBackgroundSend;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonStopBackgroundSend;

  /**
   * A ConstraintLayout Flow helper, which arranges the views it references rather than showing
   * content of its own.
   */
  @NonNull
  public final Flow flow1;

  @NonNull
  public final TextView textAboutClient;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final ScrollView view1;

  @NonNull
  public final CategoriesWidget widgetCategories;

  @NonNull
  public final ClientWidget widgetClient;

  /**
   * Shares its type with widgetSum, so the two are told apart only by their ids. Exchanging those
   * ids in the layout would swap these fields without any error.
   */
  @NonNull
  public final OutlinedTextWidget widgetComment;

  @NonNull
  public final ContractWidget widgetContract;

  @NonNull
  public final DateWidget widgetDocDate;

  @NonNull
  public final DocReasonWidget widgetDocReason;

  @NonNull
  public final FirmWidget widgetFirm;

  @NonNull
  public final CheckBoxWidget widgetPassable;

  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  @NonNull
  public final RequisitesWidget widgetReq;

  @NonNull
  public final OutlinedTextWidget widgetSum;

  /**
   * Private so that instances come only from bind, which passes an argument here only after
   * checking it is non-null.
   */
  private Pko54Binding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonSend,
      @NonNull MaterialButton buttonStopBackgroundSend, @NonNull Flow flow1,
      @NonNull TextView textAboutClient, @NonNull TextView textBackgroundSend,
      @NonNull TextView textDocNum, @NonNull ScrollView view1,
      @NonNull CategoriesWidget widgetCategories, @NonNull ClientWidget widgetClient,
      @NonNull OutlinedTextWidget widgetComment, @NonNull ContractWidget widgetContract,
      @NonNull DateWidget widgetDocDate, @NonNull DocReasonWidget widgetDocReason,
      @NonNull FirmWidget widgetFirm, @NonNull CheckBoxWidget widgetPassable,
      @NonNull CarouselPhotosWidget widgetPhotos, @NonNull RequisitesWidget widgetReq,
      @NonNull OutlinedTextWidget widgetSum) {
    this.rootView = rootView;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.flow1 = flow1;
    this.textAboutClient = textAboutClient;
    this.textBackgroundSend = textBackgroundSend;
    this.textDocNum = textDocNum;
    this.view1 = view1;
    this.widgetCategories = widgetCategories;
    this.widgetClient = widgetClient;
    this.widgetComment = widgetComment;
    this.widgetContract = widgetContract;
    this.widgetDocDate = widgetDocDate;
    this.widgetDocReason = widgetDocReason;
    this.widgetFirm = widgetFirm;
    this.widgetPassable = widgetPassable;
    this.widgetPhotos = widgetPhotos;
    this.widgetReq = widgetReq;
    this.widgetSum = widgetSum;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pko54Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pko54Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always passes false and attaches by hand below. With true, LayoutInflater would return the
    // parent instead of the inflated root, and bind needs the inflated root.
    View root = inflater.inflate(R.layout.pko_54, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pko54Binding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // A labeled block. The success path returns from inside it, and any break skips to the error
    // reporting after it with id still set to the lookup that failed.
    missingId: {
      id = R.id.buttonBackgroundSend;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, so the root view cannot satisfy any of these ids.
      MaterialButton buttonBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackgroundSend == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      MaterialButton buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.buttonStopBackgroundSend;
      MaterialButton buttonStopBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonStopBackgroundSend == null) {
        break missingId;
      }

      id = R.id.flow1;
      Flow flow1 = ViewBindings.findChildViewById(rootView, id);
      if (flow1 == null) {
        break missingId;
      }

      id = R.id.textAboutClient;
      TextView textAboutClient = ViewBindings.findChildViewById(rootView, id);
      if (textAboutClient == null) {
        break missingId;
      }

      id = R.id.textBackgroundSend;
      TextView textBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (textBackgroundSend == null) {
        break missingId;
      }

      id = R.id.textDocNum;
      TextView textDocNum = ViewBindings.findChildViewById(rootView, id);
      if (textDocNum == null) {
        break missingId;
      }

      id = R.id.view1;
      ScrollView view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.widgetCategories;
      CategoriesWidget widgetCategories = ViewBindings.findChildViewById(rootView, id);
      if (widgetCategories == null) {
        break missingId;
      }

      id = R.id.widgetClient;
      ClientWidget widgetClient = ViewBindings.findChildViewById(rootView, id);
      if (widgetClient == null) {
        break missingId;
      }

      id = R.id.widgetComment;
      OutlinedTextWidget widgetComment = ViewBindings.findChildViewById(rootView, id);
      if (widgetComment == null) {
        break missingId;
      }

      id = R.id.widgetContract;
      ContractWidget widgetContract = ViewBindings.findChildViewById(rootView, id);
      if (widgetContract == null) {
        break missingId;
      }

      id = R.id.widgetDocDate;
      DateWidget widgetDocDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDocDate == null) {
        break missingId;
      }

      id = R.id.widgetDocReason;
      DocReasonWidget widgetDocReason = ViewBindings.findChildViewById(rootView, id);
      if (widgetDocReason == null) {
        break missingId;
      }

      id = R.id.widgetFirm;
      FirmWidget widgetFirm = ViewBindings.findChildViewById(rootView, id);
      if (widgetFirm == null) {
        break missingId;
      }

      id = R.id.widgetPassable;
      CheckBoxWidget widgetPassable = ViewBindings.findChildViewById(rootView, id);
      if (widgetPassable == null) {
        break missingId;
      }

      id = R.id.widgetPhotos;
      CarouselPhotosWidget widgetPhotos = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhotos == null) {
        break missingId;
      }

      id = R.id.widgetReq;
      RequisitesWidget widgetReq = ViewBindings.findChildViewById(rootView, id);
      if (widgetReq == null) {
        break missingId;
      }

      id = R.id.widgetSum;
      OutlinedTextWidget widgetSum = ViewBindings.findChildViewById(rootView, id);
      if (widgetSum == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. Because the FrameLayout cast comes last, a
      // missing child is reported before a wrong root type would cause a ClassCastException.
      return new Pko54Binding((FrameLayout) rootView, buttonBackgroundSend, buttonSend,
          buttonStopBackgroundSend, flow1, textAboutClient, textBackgroundSend, textDocNum, view1,
          widgetCategories, widgetClient, widgetComment, widgetContract, widgetDocDate,
          widgetDocReason, widgetFirm, widgetPassable, widgetPhotos, widgetReq, widgetSum);
    }
    // Turns the numeric id left by the failing lookup into its full package:type/name resource
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException carrying the resource name, for example
    // "Missing required view with ID: ru.pelsatro:id/widgetSum".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
