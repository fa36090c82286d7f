/*
 * Binds the pko_55 layout, whose root is a FrameLayout, to typed fields covering buttons, text
 * views, a Flow helper, a nested ScrollView and custom widgets. Callers get an instance from one
 * of the inflate overloads, which build the tree and pass it to bind, or by calling bind on an
 * existing tree. bind resolves each child by id in a fixed order and either constructs the binding
 * with every reference or throws for the first id it cannot find. The instance keeps only final
 * references to the views it was bound to.
 */
package ru.belrorex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.ContractWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.FirmWidget;
import ru.pelsatro.dbwidgets.docreason.DocReasonWidget;
import ru.belrorex.R;

public final class Pko55Binding implements ViewBinding {
  /**
   * The layout root, cast to FrameLayout in bind; unlike view1, it is not looked up by id.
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
   * A ConstraintLayout helper, but still a View with an id, so it is resolved and required like
   * any other child.
   */
  @NonNull
  public final Flow flow1;

  @NonNull
  public final LinearLayout rowPayment;

  @NonNull
  public final TextView textAboutClient;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final TextView textPayment;

  /**
   * A ScrollView found by id beneath the root; it is a different object from rootView.
   */
  @NonNull
  public final ScrollView view1;

  @NonNull
  public final CategoriesWidget widgetCategories;

  @NonNull
  public final ClientWidget widgetClient;

  /**
   * Shares the OutlinedTextWidget type with widgetSum; the two are told apart only by id, so
   * swapping their ids in the layout would swap these fields without any error.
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
   * Private, so instances come only from bind once every view is found. It stores the references
   * as given, so the parameter order must match the call in bind.
   */
  private Pko55Binding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonSend,
      @NonNull MaterialButton buttonStopBackgroundSend, @NonNull Flow flow1,
      @NonNull LinearLayout rowPayment, @NonNull TextView textAboutClient,
      @NonNull TextView textBackgroundSend, @NonNull TextView textDocNum,
      @NonNull TextView textPayment, @NonNull ScrollView view1,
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
    this.rowPayment = rowPayment;
    this.textAboutClient = textAboutClient;
    this.textBackgroundSend = textBackgroundSend;
    this.textDocNum = textDocNum;
    this.textPayment = textPayment;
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

  /**
   * Inflates with no parent and no attachment; it behaves as inflate(inflater, null, false).
   */
  @NonNull
  public static Pko55Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pko55Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the root; the parent is used only to resolve the root's layout
    // params. Attaching separately below means bind always gets the layout root.
    View root = inflater.inflate(R.layout.pko_55, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the pko_55 root and a FrameLayout. Each required child is looked up in
   * declaration order, and the first one absent ends the search and becomes the reported error.
   */
  @NonNull
  public static Pko55Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block jumps to the error code below with id naming the view
    // that was not found. For example, if flow1 is absent, id holds R.id.flow1 and the later
    // lookups are skipped.
    missingId: {
      id = R.id.buttonBackgroundSend;
      // The view's type is taken from the assignment target. A view of another class at this id
      // causes a ClassCastException here, not the missing-view error.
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

      id = R.id.rowPayment;
      LinearLayout rowPayment = ViewBindings.findChildViewById(rootView, id);
      if (rowPayment == null) {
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

      id = R.id.textPayment;
      TextView textPayment = ViewBindings.findChildViewById(rootView, id);
      if (textPayment == null) {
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

      // Reached only when every lookup returned non-null; a root that is not a FrameLayout fails
      // at this cast with ClassCastException.
      return new Pko55Binding((FrameLayout) rootView, buttonBackgroundSend, buttonSend,
          buttonStopBackgroundSend, flow1, rowPayment, textAboutClient, textBackgroundSend,
          textDocNum, textPayment, view1, widgetCategories, widgetClient, widgetComment,
          widgetContract, widgetDocDate, widgetDocReason, widgetFirm, widgetPassable, widgetPhotos,
          widgetReq, widgetSum);
    }
    // Resolves the numeric id of the first missing view to its full resource name, so the message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The binding is never returned partly filled; a layout without any one of these views fails
    // here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
