/*
 * Holds typed references to the views of the R.layout.new_client_54 layout, whose root is a
 * TabHost, so callers use fields instead of repeated findViewById calls. A caller gets an instance
 * in one of two ways: inflate builds the layout and hands its root to bind, or the caller passes
 * an already inflated view to bind directly. bind looks up every required child by id and fails
 * with a NullPointerException naming the first id it cannot find. Otherwise it passes all views to
 * the private constructor. Since the fields are final, a binding refers to the same view objects
 * for its whole lifetime.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;

/**
 * Implements ViewBinding so generic code can reach the layout's root through getRoot without
 * knowing this class.
 */
public final class NewClient54Binding implements ViewBinding {
  /**
   * The view that bind received, stored already cast; tabhost refers to the same object, since
   * bind derives both from its argument.
   */
  @NonNull
  private final TabHost rootView;

  @NonNull
  public final MaterialButton buttonBackgroundSend;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonStopBackgroundSend;

  @NonNull
  public final Flow flow1;

  /**
   * Found under the framework id android.R.id.tabcontent, the id a TabHost uses to locate the
   * frame that holds tab contents.
   */
  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Same object as getRoot returns; it is cast from the bound view rather than searched for.
   */
  @NonNull
  public final TabHost tabhost;

  /**
   * Found under the framework id android.R.id.tabs, the id a TabHost uses to locate its tab strip.
   */
  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final ScrollView viewAccount;

  @NonNull
  public final ScrollView viewContacts;

  @NonNull
  public final ScrollView viewMain;

  @NonNull
  public final ScrollView viewOther;

  @NonNull
  public final CarouselPhotosWidget viewPhotos;

  @NonNull
  public final RequisitesWidget viewReq;

  @NonNull
  public final OutlinedTextWidget widgetAccountNumber;

  @NonNull
  public final OutlinedTextWidget widgetAddress;

  @NonNull
  public final OutlinedTextWidget widgetBIK;

  @NonNull
  public final OutlinedTextWidget widgetBankName;

  @NonNull
  public final OutlinedTextWidget widgetBankTown;

  @NonNull
  public final OutlinedTextWidget widgetComment;

  @NonNull
  public final OutlinedTextWidget widgetContactPerson;

  @NonNull
  public final OutlinedTextWidget widgetCorrAccountNumber;

  @NonNull
  public final OutlinedTextWidget widgetDescr;

  @NonNull
  public final OutlinedTextWidget widgetEMail;

  @NonNull
  public final OutlinedTextWidget widgetINN;

  @NonNull
  public final CheckBoxWidget widgetIsBuyer;

  @NonNull
  public final OutlinedComboBoxWidget widgetIsOrganization;

  @NonNull
  public final CheckBoxWidget widgetIsSeller;

  @NonNull
  public final OutlinedTextWidget widgetKPP;

  @NonNull
  public final OutlinedTextWidget widgetOKPO;

  @NonNull
  public final OutlinedTextWidget widgetOfficialAddress;

  @NonNull
  public final OutlinedTextWidget widgetOfficialName;

  @NonNull
  public final OutlinedTextWidget widgetPhone;

  /**
   * Private, so the only path to an instance is bind, which calls it only after every lookup has
   * returned non-null. The parameter order must match the call in bind exactly. Many parameters
   * share the type OutlinedTextWidget, so a swapped pair would still compile and bind the wrong
   * views.
   */
  private NewClient54Binding(@NonNull TabHost rootView, @NonNull MaterialButton buttonBackgroundSend,
      @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
      @NonNull Flow flow1, @NonNull FrameLayout tabcontent, @NonNull TabHost tabhost,
      @NonNull TabWidget tabs, @NonNull TextView textBackgroundSend, @NonNull TextView textDocNum,
      @NonNull ScrollView viewAccount, @NonNull ScrollView viewContacts,
      @NonNull ScrollView viewMain, @NonNull ScrollView viewOther,
      @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
      @NonNull OutlinedTextWidget widgetAccountNumber, @NonNull OutlinedTextWidget widgetAddress,
      @NonNull OutlinedTextWidget widgetBIK, @NonNull OutlinedTextWidget widgetBankName,
      @NonNull OutlinedTextWidget widgetBankTown, @NonNull OutlinedTextWidget widgetComment,
      @NonNull OutlinedTextWidget widgetContactPerson,
      @NonNull OutlinedTextWidget widgetCorrAccountNumber, @NonNull OutlinedTextWidget widgetDescr,
      @NonNull OutlinedTextWidget widgetEMail, @NonNull OutlinedTextWidget widgetINN,
      @NonNull CheckBoxWidget widgetIsBuyer, @NonNull OutlinedComboBoxWidget widgetIsOrganization,
      @NonNull CheckBoxWidget widgetIsSeller, @NonNull OutlinedTextWidget widgetKPP,
      @NonNull OutlinedTextWidget widgetOKPO, @NonNull OutlinedTextWidget widgetOfficialAddress,
      @NonNull OutlinedTextWidget widgetOfficialName, @NonNull OutlinedTextWidget widgetPhone) {
    this.rootView = rootView;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.flow1 = flow1;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
    this.textBackgroundSend = textBackgroundSend;
    this.textDocNum = textDocNum;
    this.viewAccount = viewAccount;
    this.viewContacts = viewContacts;
    this.viewMain = viewMain;
    this.viewOther = viewOther;
    this.viewPhotos = viewPhotos;
    this.viewReq = viewReq;
    this.widgetAccountNumber = widgetAccountNumber;
    this.widgetAddress = widgetAddress;
    this.widgetBIK = widgetBIK;
    this.widgetBankName = widgetBankName;
    this.widgetBankTown = widgetBankTown;
    this.widgetComment = widgetComment;
    this.widgetContactPerson = widgetContactPerson;
    this.widgetCorrAccountNumber = widgetCorrAccountNumber;
    this.widgetDescr = widgetDescr;
    this.widgetEMail = widgetEMail;
    this.widgetINN = widgetINN;
    this.widgetIsBuyer = widgetIsBuyer;
    this.widgetIsOrganization = widgetIsOrganization;
    this.widgetIsSeller = widgetIsSeller;
    this.widgetKPP = widgetKPP;
    this.widgetOKPO = widgetOKPO;
    this.widgetOfficialAddress = widgetOfficialAddress;
    this.widgetOfficialName = widgetOfficialName;
    this.widgetPhone = widgetPhone;
  }

  @Override
  @NonNull
  public TabHost getRoot() {
    return rootView;
  }

  @NonNull
  public static NewClient54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attachToParent is true, so parent is used only to
   * create matching layout parameters for the root. The root is then added explicitly, so bind
   * always receives the layout's own root. LayoutInflater would instead return parent if it
   * attached the view itself. A true attachToParent needs a non-null parent, because addView is
   * called on it.
   */
  @NonNull
  public static NewClient54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.new_client_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, bind throws here after root may already have been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static NewClient54Binding bind(@NonNull View rootView) {
    // Updated just before each lookup, so when a lookup fails and control leaves the block, id
    // still names the view that was missing.
    int id;
    // A labeled block used as a forward jump: every break missingId skips the return and lands on
    // the error path below, so one throw serves all lookups.
    missingId: {
      id = R.id.buttonBackgroundSend;
      // findChildViewById returns null when no descendant has the id. Its generic result is cast
      // to the variable's type, so a view of the wrong class fails here with a ClassCastException
      // rather than a null.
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

      // The layout must declare this child and the tab strip with android-namespace ids, as
      // TabHost expects, rather than the app's own R.id values.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // The root itself serves as the TabHost; it is cast rather than looked up, because
      // findChildViewById searches only below rootView.
      TabHost tabhost = (TabHost) rootView;

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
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

      id = R.id.viewAccount;
      ScrollView viewAccount = ViewBindings.findChildViewById(rootView, id);
      if (viewAccount == null) {
        break missingId;
      }

      id = R.id.viewContacts;
      ScrollView viewContacts = ViewBindings.findChildViewById(rootView, id);
      if (viewContacts == null) {
        break missingId;
      }

      id = R.id.viewMain;
      ScrollView viewMain = ViewBindings.findChildViewById(rootView, id);
      if (viewMain == null) {
        break missingId;
      }

      id = R.id.viewOther;
      ScrollView viewOther = ViewBindings.findChildViewById(rootView, id);
      if (viewOther == null) {
        break missingId;
      }

      id = R.id.viewPhotos;
      CarouselPhotosWidget viewPhotos = ViewBindings.findChildViewById(rootView, id);
      if (viewPhotos == null) {
        break missingId;
      }

      id = R.id.viewReq;
      RequisitesWidget viewReq = ViewBindings.findChildViewById(rootView, id);
      if (viewReq == null) {
        break missingId;
      }

      id = R.id.widgetAccountNumber;
      OutlinedTextWidget widgetAccountNumber = ViewBindings.findChildViewById(rootView, id);
      if (widgetAccountNumber == null) {
        break missingId;
      }

      id = R.id.widgetAddress;
      OutlinedTextWidget widgetAddress = ViewBindings.findChildViewById(rootView, id);
      if (widgetAddress == null) {
        break missingId;
      }

      id = R.id.widgetBIK;
      OutlinedTextWidget widgetBIK = ViewBindings.findChildViewById(rootView, id);
      if (widgetBIK == null) {
        break missingId;
      }

      id = R.id.widgetBankName;
      OutlinedTextWidget widgetBankName = ViewBindings.findChildViewById(rootView, id);
      if (widgetBankName == null) {
        break missingId;
      }

      id = R.id.widgetBankTown;
      OutlinedTextWidget widgetBankTown = ViewBindings.findChildViewById(rootView, id);
      if (widgetBankTown == null) {
        break missingId;
      }

      id = R.id.widgetComment;
      OutlinedTextWidget widgetComment = ViewBindings.findChildViewById(rootView, id);
      if (widgetComment == null) {
        break missingId;
      }

      id = R.id.widgetContactPerson;
      OutlinedTextWidget widgetContactPerson = ViewBindings.findChildViewById(rootView, id);
      if (widgetContactPerson == null) {
        break missingId;
      }

      id = R.id.widgetCorrAccountNumber;
      OutlinedTextWidget widgetCorrAccountNumber = ViewBindings.findChildViewById(rootView, id);
      if (widgetCorrAccountNumber == null) {
        break missingId;
      }

      id = R.id.widgetDescr;
      OutlinedTextWidget widgetDescr = ViewBindings.findChildViewById(rootView, id);
      if (widgetDescr == null) {
        break missingId;
      }

      id = R.id.widgetEMail;
      OutlinedTextWidget widgetEMail = ViewBindings.findChildViewById(rootView, id);
      if (widgetEMail == null) {
        break missingId;
      }

      id = R.id.widgetINN;
      OutlinedTextWidget widgetINN = ViewBindings.findChildViewById(rootView, id);
      if (widgetINN == null) {
        break missingId;
      }

      id = R.id.widgetIsBuyer;
      CheckBoxWidget widgetIsBuyer = ViewBindings.findChildViewById(rootView, id);
      if (widgetIsBuyer == null) {
        break missingId;
      }

      id = R.id.widgetIsOrganization;
      OutlinedComboBoxWidget widgetIsOrganization = ViewBindings.findChildViewById(rootView, id);
      if (widgetIsOrganization == null) {
        break missingId;
      }

      id = R.id.widgetIsSeller;
      CheckBoxWidget widgetIsSeller = ViewBindings.findChildViewById(rootView, id);
      if (widgetIsSeller == null) {
        break missingId;
      }

      id = R.id.widgetKPP;
      OutlinedTextWidget widgetKPP = ViewBindings.findChildViewById(rootView, id);
      if (widgetKPP == null) {
        break missingId;
      }

      id = R.id.widgetOKPO;
      OutlinedTextWidget widgetOKPO = ViewBindings.findChildViewById(rootView, id);
      if (widgetOKPO == null) {
        break missingId;
      }

      id = R.id.widgetOfficialAddress;
      OutlinedTextWidget widgetOfficialAddress = ViewBindings.findChildViewById(rootView, id);
      if (widgetOfficialAddress == null) {
        break missingId;
      }

      id = R.id.widgetOfficialName;
      OutlinedTextWidget widgetOfficialName = ViewBindings.findChildViewById(rootView, id);
      if (widgetOfficialName == null) {
        break missingId;
      }

      id = R.id.widgetPhone;
      OutlinedTextWidget widgetPhone = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhone == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view; the argument order mirrors the
      // constructor's.
      return new NewClient54Binding((TabHost) rootView, buttonBackgroundSend, buttonSend,
          buttonStopBackgroundSend, flow1, tabcontent, tabhost, tabs, textBackgroundSend,
          textDocNum, viewAccount, viewContacts, viewMain, viewOther, viewPhotos, viewReq,
          widgetAccountNumber, widgetAddress, widgetBIK, widgetBankName, widgetBankTown,
          widgetComment, widgetContactPerson, widgetCorrAccountNumber, widgetDescr, widgetEMail,
          widgetINN, widgetIsBuyer, widgetIsOrganization, widgetIsSeller, widgetKPP, widgetOKPO,
          widgetOfficialAddress, widgetOfficialName, widgetPhone);
    }
    // getResourceName yields the package-qualified package:type/entry name. For example, if every
    // view up to widgetOKPO exists but widgetOfficialAddress is absent, id still holds
    // R.id.widgetOfficialAddress, and the message ends with id/widgetOfficialAddress instead of a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that handle this must catch NullPointerException. The checks stop at the first
    // missing id, so the message names only one view even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
