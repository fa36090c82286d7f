/*
 * Binds the client_54 layout, whose root is a TabHost, to 28 public view fields: three
 * MaterialButtons, fifteen TextViews, two TableLayouts, two ScrollViews, two LinearLayouts, a
 * photo carousel, the tab strip, the tab content frame and the host itself. Both inflate overloads
 * end in bind, which walks the ids in field order and stops at the first one it cannot find. The
 * binding is built only when all 27 child lookups succeed; otherwise bind throws a
 * NullPointerException carrying the resource name of the failing id.
 */
package ru.pelsatro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;

public final class Client54Binding implements ViewBinding {
  /**
   * getRoot returns this, typed as TabHost; it is the same object stored in tabhost.
   */
  @NonNull
  private final TabHost rootView;

  @NonNull
  public final MaterialButton buttonDial;

  @NonNull
  public final MaterialButton buttonShowOnMap;

  @NonNull
  public final MaterialButton buttonTakeCoordinates;

  @NonNull
  public final LinearLayout layoutMessages;

  /**
   * Matched by the platform id android.R.id.tabcontent rather than an app id, because TabHost
   * locates its content frame by that id when it is set up.
   */
  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Not a looked-up child: bind stores the root itself here, so configuring tabs through this
   * field or through getRoot acts on one TabHost.
   */
  @NonNull
  public final TabHost tabhost;

  @NonNull
  public final TableLayout tableContracts;

  @NonNull
  public final TableLayout tableDocuments;

  /**
   * Also a platform id, android.R.id.tabs, the id TabHost expects on its TabWidget.
   */
  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final TextView textAddress;

  @NonNull
  public final TextView textComment;

  @NonNull
  public final TextView textDebt;

  @NonNull
  public final TextView textFullName1;

  @NonNull
  public final TextView textFullName2;

  @NonNull
  public final TextView textINN;

  @NonNull
  public final TextView textKPP;

  @NonNull
  public final TextView textLatitude;

  @NonNull
  public final TextView textLongDescr;

  @NonNull
  public final TextView textLongitude;

  @NonNull
  public final TextView textMessagesHeader;

  @NonNull
  public final TextView textOKPO;

  @NonNull
  public final TextView textOfficialAddress;

  @NonNull
  public final TextView textPaymentReq;

  @NonNull
  public final TextView textPhones;

  @NonNull
  public final ScrollView viewContacts;

  @NonNull
  public final ScrollView viewFinance;

  @NonNull
  public final LinearLayout viewRoute;

  @NonNull
  public final CarouselPhotosWidget widgetPhotos;

  private Client54Binding(@NonNull TabHost rootView, @NonNull MaterialButton buttonDial,
      @NonNull MaterialButton buttonShowOnMap, @NonNull MaterialButton buttonTakeCoordinates,
      @NonNull LinearLayout layoutMessages, @NonNull FrameLayout tabcontent,
      @NonNull TabHost tabhost, @NonNull TableLayout tableContracts,
      @NonNull TableLayout tableDocuments, @NonNull TabWidget tabs, @NonNull TextView textAddress,
      @NonNull TextView textComment, @NonNull TextView textDebt, @NonNull TextView textFullName1,
      @NonNull TextView textFullName2, @NonNull TextView textINN, @NonNull TextView textKPP,
      @NonNull TextView textLatitude, @NonNull TextView textLongDescr,
      @NonNull TextView textLongitude, @NonNull TextView textMessagesHeader,
      @NonNull TextView textOKPO, @NonNull TextView textOfficialAddress,
      @NonNull TextView textPaymentReq, @NonNull TextView textPhones,
      @NonNull ScrollView viewContacts, @NonNull ScrollView viewFinance,
      @NonNull LinearLayout viewRoute, @NonNull CarouselPhotosWidget widgetPhotos) {
    this.rootView = rootView;
    this.buttonDial = buttonDial;
    this.buttonShowOnMap = buttonShowOnMap;
    this.buttonTakeCoordinates = buttonTakeCoordinates;
    this.layoutMessages = layoutMessages;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tableContracts = tableContracts;
    this.tableDocuments = tableDocuments;
    this.tabs = tabs;
    this.textAddress = textAddress;
    this.textComment = textComment;
    this.textDebt = textDebt;
    this.textFullName1 = textFullName1;
    this.textFullName2 = textFullName2;
    this.textINN = textINN;
    this.textKPP = textKPP;
    this.textLatitude = textLatitude;
    this.textLongDescr = textLongDescr;
    this.textLongitude = textLongitude;
    this.textMessagesHeader = textMessagesHeader;
    this.textOKPO = textOKPO;
    this.textOfficialAddress = textOfficialAddress;
    this.textPaymentReq = textPaymentReq;
    this.textPhones = textPhones;
    this.viewContacts = viewContacts;
    this.viewFinance = viewFinance;
    this.viewRoute = viewRoute;
    this.widgetPhotos = widgetPhotos;
  }

  @Override
  @NonNull
  public TabHost getRoot() {
    return rootView;
  }

  /**
   * Without a parent the inflater has no container to build layout params for, so layout
   * attributes set on the TabHost root are not turned into params.
   */
  @NonNull
  public static Client54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Client54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed on purpose: with true the inflater would return the parent, not the TabHost
    // that bind must cast. Attaching is done below instead, which requires a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.client_54, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Client54Binding bind(@NonNull View rootView) {
    int id;
    // id is assigned before every lookup and read only after the block, so on a break it still
    // names the view that was null.
    missingId: {
      id = R.id.buttonDial;
      // findChildViewById is generic, so its result is cast to the declared type at assignment; a
      // view with the right id but a different class throws ClassCastException instead of reaching
      // the null check.
      MaterialButton buttonDial = ViewBindings.findChildViewById(rootView, id);
      if (buttonDial == null) {
        break missingId;
      }

      id = R.id.buttonShowOnMap;
      MaterialButton buttonShowOnMap = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowOnMap == null) {
        break missingId;
      }

      id = R.id.buttonTakeCoordinates;
      MaterialButton buttonTakeCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (buttonTakeCoordinates == null) {
        break missingId;
      }

      id = R.id.layoutMessages;
      LinearLayout layoutMessages = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessages == null) {
        break missingId;
      }

      // The platform R class is used here, so in an error message this id resolves under the
      // android package, not the app's.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // There is no lookup or null check here: a child lookup searches below the root and would
      // not return the root itself, so the root is cast directly. A root that is not a TabHost
      // throws ClassCastException at this point, before the remaining lookups run.
      TabHost tabhost = (TabHost) rootView;

      id = R.id.tableContracts;
      TableLayout tableContracts = ViewBindings.findChildViewById(rootView, id);
      if (tableContracts == null) {
        break missingId;
      }

      id = R.id.tableDocuments;
      TableLayout tableDocuments = ViewBindings.findChildViewById(rootView, id);
      if (tableDocuments == null) {
        break missingId;
      }

      // Like tabcontent, this is looked up by platform id; if it is absent the reported name is
      // android:id/tabs.
      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textAddress;
      TextView textAddress = ViewBindings.findChildViewById(rootView, id);
      if (textAddress == null) {
        break missingId;
      }

      id = R.id.textComment;
      TextView textComment = ViewBindings.findChildViewById(rootView, id);
      if (textComment == null) {
        break missingId;
      }

      id = R.id.textDebt;
      TextView textDebt = ViewBindings.findChildViewById(rootView, id);
      if (textDebt == null) {
        break missingId;
      }

      id = R.id.textFullName1;
      TextView textFullName1 = ViewBindings.findChildViewById(rootView, id);
      if (textFullName1 == null) {
        break missingId;
      }

      id = R.id.textFullName2;
      TextView textFullName2 = ViewBindings.findChildViewById(rootView, id);
      if (textFullName2 == null) {
        break missingId;
      }

      id = R.id.textINN;
      TextView textINN = ViewBindings.findChildViewById(rootView, id);
      if (textINN == null) {
        break missingId;
      }

      id = R.id.textKPP;
      TextView textKPP = ViewBindings.findChildViewById(rootView, id);
      if (textKPP == null) {
        break missingId;
      }

      id = R.id.textLatitude;
      TextView textLatitude = ViewBindings.findChildViewById(rootView, id);
      if (textLatitude == null) {
        break missingId;
      }

      id = R.id.textLongDescr;
      TextView textLongDescr = ViewBindings.findChildViewById(rootView, id);
      if (textLongDescr == null) {
        break missingId;
      }

      id = R.id.textLongitude;
      TextView textLongitude = ViewBindings.findChildViewById(rootView, id);
      if (textLongitude == null) {
        break missingId;
      }

      id = R.id.textMessagesHeader;
      TextView textMessagesHeader = ViewBindings.findChildViewById(rootView, id);
      if (textMessagesHeader == null) {
        break missingId;
      }

      id = R.id.textOKPO;
      TextView textOKPO = ViewBindings.findChildViewById(rootView, id);
      if (textOKPO == null) {
        break missingId;
      }

      id = R.id.textOfficialAddress;
      TextView textOfficialAddress = ViewBindings.findChildViewById(rootView, id);
      if (textOfficialAddress == null) {
        break missingId;
      }

      id = R.id.textPaymentReq;
      TextView textPaymentReq = ViewBindings.findChildViewById(rootView, id);
      if (textPaymentReq == null) {
        break missingId;
      }

      id = R.id.textPhones;
      TextView textPhones = ViewBindings.findChildViewById(rootView, id);
      if (textPhones == null) {
        break missingId;
      }

      id = R.id.viewContacts;
      ScrollView viewContacts = ViewBindings.findChildViewById(rootView, id);
      if (viewContacts == null) {
        break missingId;
      }

      id = R.id.viewFinance;
      ScrollView viewFinance = ViewBindings.findChildViewById(rootView, id);
      if (viewFinance == null) {
        break missingId;
      }

      id = R.id.viewRoute;
      LinearLayout viewRoute = ViewBindings.findChildViewById(rootView, id);
      if (viewRoute == null) {
        break missingId;
      }

      // This is the last lookup, so a missing carousel is reported only after all 26 earlier
      // checks pass.
      id = R.id.widgetPhotos;
      CarouselPhotosWidget widgetPhotos = ViewBindings.findChildViewById(rootView, id);
      if (widgetPhotos == null) {
        break missingId;
      }

      // rootView is cast again rather than reusing tabhost; both arguments end up as the same
      // TabHost object.
      return new Client54Binding((TabHost) rootView, buttonDial, buttonShowOnMap,
          buttonTakeCoordinates, layoutMessages, tabcontent, tabhost, tableContracts, tableDocuments,
          tabs, textAddress, textComment, textDebt, textFullName1, textFullName2, textINN, textKPP,
          textLatitude, textLongDescr, textLongitude, textMessagesHeader, textOKPO,
          textOfficialAddress, textPaymentReq, textPhones, viewContacts, viewFinance, viewRoute,
          widgetPhotos);
    }
    // Example: with textOKPO absent, every check through textMessagesHeader passes and the break
    // at textOKPO leaves id on R.id.textOKPO, so the message ends in id/textOKPO. Were tabs absent
    // instead, it would end in android:id/tabs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
