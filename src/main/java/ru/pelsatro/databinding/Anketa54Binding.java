/*
 * Binds the views of the anketa_54 layout, whose root is a TabHost, to typed final fields so
 * callers reach each widget without looking it up themselves. A caller gets an instance only
 * through inflate or bind. inflate builds the view tree from R.layout.anketa_54 and hands its root
 * to bind. bind looks up twenty-five child views by ID and passes them, with the root, to the
 * private constructor. No field is ever null, because bind throws before construction if any
 * lookup fails, and the same root object backs both getRoot and the tabhost field.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CategoriesWidget;
import ru.drarilix.multiversion.dbwidgets.HiddenScannerWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.pelsatro.R;
import ru.pelsatro.dbwidgets.AnketaWidget;
import ru.pelsatro.dbwidgets.ClientWidget;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.dbwidgets.GoodGroupWidget;
import ru.pelsatro.dbwidgets.ScrollViewWithHeader;

/**
 * An immutable holder: every field is final and set once by the private constructor, which only
 * bind calls.
 */
public final class Anketa54Binding implements ViewBinding {
  /**
   * Private and exposed through getRoot, whose return type narrows ViewBinding's View to TabHost;
   * it is the very object also stored in tabhost.
   */
  @NonNull
  private final TabHost rootView;

  @NonNull
  public final RecyclerView GoodsView;

  @NonNull
  public final DateWidget TextDocDate;

  @NonNull
  public final AnketaWidget anketaMain;

  @NonNull
  public final MaterialButton buttonBackgroundSend;

  @NonNull
  public final MaterialButton buttonFilter;

  @NonNull
  public final MaterialButton buttonSend;

  @NonNull
  public final MaterialButton buttonStopBackgroundSend;

  /**
   * A ConstraintLayout helper that positions the views it references; it is itself a View, so bind
   * finds it by ID like any other child.
   */
  @NonNull
  public final Flow flow1;

  @NonNull
  public final HiddenScannerWidget layoutBarcode;

  @NonNull
  public final LinearLayout layoutFilterBar;

  /**
   * Found under the framework ID android.R.id.tabcontent rather than an app ID, because TabHost
   * locates its content frame by that ID.
   */
  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Not looked up by ID: bind casts the root view to TabHost and stores it here, so tabhost and
   * getRoot() return the same view.
   */
  @NonNull
  public final TabHost tabhost;

  /**
   * Found under the framework ID android.R.id.tabs, the ID TabHost uses to find its tab strip.
   */
  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final TextView textAboutClient;

  @NonNull
  public final TextView textBackgroundSend;

  @NonNull
  public final TextView textDocNum;

  @NonNull
  public final ScrollView view1;

  @NonNull
  public final ScrollView view2;

  @NonNull
  public final ScrollViewWithHeader viewItems;

  @NonNull
  public final CarouselPhotosWidget viewPhotos;

  @NonNull
  public final RequisitesWidget viewReq;

  @NonNull
  public final CategoriesWidget widgetCategories;

  @NonNull
  public final ClientWidget widgetClient;

  @NonNull
  public final OutlinedTextWidget widgetComment;

  @NonNull
  public final GoodGroupWidget widgetFilter;

  @NonNull
  public final OutlinedComboBoxWidget widgetForm;

  /**
   * Parameters follow the same sorted order as the fields, so when a view is added to the layout
   * its argument must go in the matching position in both the constructor and the call in bind.
   */
  private Anketa54Binding(@NonNull TabHost rootView, @NonNull RecyclerView GoodsView,
      @NonNull DateWidget TextDocDate, @NonNull AnketaWidget anketaMain,
      @NonNull MaterialButton buttonBackgroundSend, @NonNull MaterialButton buttonFilter,
      @NonNull MaterialButton buttonSend, @NonNull MaterialButton buttonStopBackgroundSend,
      @NonNull Flow flow1, @NonNull HiddenScannerWidget layoutBarcode,
      @NonNull LinearLayout layoutFilterBar, @NonNull FrameLayout tabcontent,
      @NonNull TabHost tabhost, @NonNull TabWidget tabs, @NonNull TextView textAboutClient,
      @NonNull TextView textBackgroundSend, @NonNull TextView textDocNum, @NonNull ScrollView view1,
      @NonNull ScrollView view2, @NonNull ScrollViewWithHeader viewItems,
      @NonNull CarouselPhotosWidget viewPhotos, @NonNull RequisitesWidget viewReq,
      @NonNull CategoriesWidget widgetCategories, @NonNull ClientWidget widgetClient,
      @NonNull OutlinedTextWidget widgetComment, @NonNull GoodGroupWidget widgetFilter,
      @NonNull OutlinedComboBoxWidget widgetForm) {
    this.rootView = rootView;
    this.GoodsView = GoodsView;
    this.TextDocDate = TextDocDate;
    this.anketaMain = anketaMain;
    this.buttonBackgroundSend = buttonBackgroundSend;
    this.buttonFilter = buttonFilter;
    this.buttonSend = buttonSend;
    this.buttonStopBackgroundSend = buttonStopBackgroundSend;
    this.flow1 = flow1;
    this.layoutBarcode = layoutBarcode;
    this.layoutFilterBar = layoutFilterBar;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
    this.textAboutClient = textAboutClient;
    this.textBackgroundSend = textBackgroundSend;
    this.textDocNum = textDocNum;
    this.view1 = view1;
    this.view2 = view2;
    this.viewItems = viewItems;
    this.viewPhotos = viewPhotos;
    this.viewReq = viewReq;
    this.widgetCategories = widgetCategories;
    this.widgetClient = widgetClient;
    this.widgetComment = widgetComment;
    this.widgetFilter = widgetFilter;
    this.widgetForm = widgetForm;
  }

  /**
   * Returns the TabHost root rather than a plain View, so callers can use tab methods without a
   * cast.
   */
  @Override
  @NonNull
  public TabHost getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout_ attributes get no LayoutParams and the view is left
   * unattached. Use the three-argument form when the container is known.
   */
  @NonNull
  public static Anketa54Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or the addView call below throws
   * NullPointerException.
   */
  @NonNull
  public static Anketa54Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root itself rather than
    // parent. parent is still passed so the root receives LayoutParams built by that parent.
    View root = inflater.inflate(R.layout.anketa_54, parent, false);
    if (attachToParent) {
      // Attachment is done by hand after inflation, so bind always receives the layout root
      // whether or not it was attached.
      parent.addView(root);
    }
    // Can throw NullPointerException if the inflated layout lacks any required ID, or
    // ClassCastException if its root is not a TabHost.
    return bind(root);
  }

  /**
   * rootView must be the root of an anketa_54 tree. Each required child is looked up in a fixed
   * order, and a binding is returned only if all are found. The first missing one ends the search,
   * and the method throws naming that ID.
   */
  @NonNull
  public static Anketa54Binding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. Each step assigns it before searching, so after a
    // break it still names the view that was not found, and the error message reports it.
    int id;
    // A break from anywhere inside this labelled block skips the return and lands on the error
    // code after it. Every path through the block therefore either returns a full binding or
    // reaches the throw.
    missingId: {
      id = R.id.GoodsView;
      // ViewBindings.findChildViewById searches the descendants of rootView, not rootView itself.
      // The IDs are tried in character order, so GoodsView and TextDocDate come first: uppercase
      // letters sort before lowercase ones ('G' is 71, 'a' is 97).
      RecyclerView GoodsView = ViewBindings.findChildViewById(rootView, id);
      if (GoodsView == null) {
        break missingId;
      }

      id = R.id.TextDocDate;
      DateWidget TextDocDate = ViewBindings.findChildViewById(rootView, id);
      if (TextDocDate == null) {
        break missingId;
      }

      id = R.id.anketaMain;
      AnketaWidget anketaMain = ViewBindings.findChildViewById(rootView, id);
      if (anketaMain == null) {
        break missingId;
      }

      id = R.id.buttonBackgroundSend;
      MaterialButton buttonBackgroundSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackgroundSend == null) {
        break missingId;
      }

      id = R.id.buttonFilter;
      MaterialButton buttonFilter = ViewBindings.findChildViewById(rootView, id);
      if (buttonFilter == null) {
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

      id = R.id.layoutBarcode;
      HiddenScannerWidget layoutBarcode = ViewBindings.findChildViewById(rootView, id);
      if (layoutBarcode == null) {
        break missingId;
      }

      id = R.id.layoutFilterBar;
      LinearLayout layoutFilterBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutFilterBar == null) {
        break missingId;
      }

      // This and the tabs lookup use android.R.id constants instead of the app's R.id, since
      // TabHost requires its children under those framework IDs.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // No null check is needed because rootView is the argument itself. If the layout root is not
      // a TabHost, this cast throws ClassCastException instead of the missing-ID error.
      TabHost tabhost = (TabHost) rootView;

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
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

      id = R.id.view2;
      ScrollView view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = R.id.viewItems;
      ScrollViewWithHeader viewItems = ViewBindings.findChildViewById(rootView, id);
      if (viewItems == null) {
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

      id = R.id.widgetFilter;
      GoodGroupWidget widgetFilter = ViewBindings.findChildViewById(rootView, id);
      if (widgetFilter == null) {
        break missingId;
      }

      id = R.id.widgetForm;
      OutlinedComboBoxWidget widgetForm = ViewBindings.findChildViewById(rootView, id);
      if (widgetForm == null) {
        break missingId;
      }

      // The same cast as for tabhost, made again for the private rootView parameter. Both fields
      // end up referencing one object.
      return new Anketa54Binding((TabHost) rootView, GoodsView, TextDocDate, anketaMain,
          buttonBackgroundSend, buttonFilter, buttonSend, buttonStopBackgroundSend, flow1,
          layoutBarcode, layoutFilterBar, tabcontent, tabhost, tabs, textAboutClient,
          textBackgroundSend, textDocNum, view1, view2, viewItems, viewPhotos, viewReq,
          widgetCategories, widgetClient, widgetComment, widgetFilter, widgetForm);
    }
    // Reached only through a break. getResourceName turns the failed ID into its full name of the
    // form package:id/entry for the message. This local variable shares the label's name without
    // conflict, because Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching a missing view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
