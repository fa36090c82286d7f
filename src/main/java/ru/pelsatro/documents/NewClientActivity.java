/*
 * Shows one new-client request in four tabs and keeps it editable only while the document allows
 * it. onCreate runs init first, which checks the user's right, builds or loads the document and
 * builds the tabs; prepareControls then binds every widget to the document and finishes with
 * updateEnabled. Most widgets are bound by reflection to a public field of the same name, while
 * the comment and requisites go through the document's getter and setter. Every widget shares one
 * change listener. updateEnabled runs again on each resume, so a document sent meanwhile turns
 * read only.
 */
package ru.pelsatro.documents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.dbwidgets.CheckBoxWidget;
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils;
import ru.drarilix.multiversion.dbwidgets.RequisitesWidget;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.pelsatro.R;

/**
 * Request for a new client (layout new_client_54): four tabs with the client, his contacts, bank
 * details and other requisites. The fields are bound to the public fields of the document by name;
 * a sent document is shown read only.
 */
public class NewClientActivity extends DocumentActivity {

	/**
	 * Kept in step with the base screen through setDoc each time it is replaced.
	 */
	protected NewClientDocument Doc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When init fails it has already called finish, so the widgets are never touched.
		if (!init()) return;
		prepareControls();
	}

	protected boolean init() {
		// A user without the right to new clients gets a logged message and a closed screen
		// instead of the form.
		if (!UserSettings.INSTANCE.isNewClientEnabled(db)) {
			Log.trace("Недостаточно прав для использования документа Новый клиент");
			Log.logError("Недостаточно прав для использования документа Новый клиент");
			finish();
			return false;
		}

		Intent intent = getIntent();

		// The document is handed to the base screen at once. With an action other than "New" or
		// "Open" it keeps only its field defaults.
		Doc = new NewClientDocument(new DrariLixContext(this, dbParams, db));
		super.setDoc(Doc);

		if ("New".equals(intent.getAction()))
			Doc.New();
		else if ("Open".equals(intent.getAction())) {
			int id = intent.getIntExtra("ID", 0);
			// Loading goes through the DocInfo, so the cast fails if the registered kind returns
			// another class; a missing "ID" extra loads number 0.
			Doc = (NewClientDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, id);
		}
		// Needed again because the "Open" branch replaced Doc with the loaded instance.
		super.setDoc(Doc);

		setContentView(R.layout.new_client_54);

		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost used outside a TabActivity must be set up before addTab.
		tabs.setup();

		LayoutInflater inflater = LayoutInflater.from(this);
		int[] titles = {ru.drarilix.resources.R.string.client, ru.drarilix.resources.R.string.contacts,
				ru.drarilix.resources.R.string.bank, ru.drarilix.resources.R.string.other};
		// The three arrays are read by the same index, so they must keep the same length and
		// order.
		String[] tags = {"tabMain", "tabContacts", "tabAccount", "tabRequisites"};
		int[] contents = {R.id.viewMain, R.id.viewContacts, R.id.viewAccount, R.id.viewOther};
		float scale = getResources().getDisplayMetrics().density;
		for (int i = 0; i < tags.length; i++) {
			View v = inflater.inflate(ru.drarilix.resources.R.layout.tab_indicator_material, null);
			((TextView) v.findViewById(android.R.id.title)).setText(getString(titles[i]));
			tabs.addTab(tabs.newTabSpec(tags[i]).setIndicator(v).setContent(contents[i]));
			// Tab height is 40dp converted to pixels.
			ViewGroup.LayoutParams params = tabs.getTabWidget().getChildAt(i).getLayoutParams();
			// With a density of 2.75 this gives 110 pixels; the cast drops any fraction.
			params.height = (int) (40 * scale);
			tabs.getTabWidget().getChildAt(i).setLayoutParams(params);
		}
		return true;
	}

	/** Binds the widgets to the document fields of the same name and shows the document state. */
	protected void prepareControls() {
		TextView textDocNum = (TextView) findViewById(R.id.textDocNum);
		// Gives the kind's name, then № and the number, for example "… №5".
		textDocNum.setText(Doc.getDocInfo().getDescr() + " №" + Doc.getNumber());

		OutlinedComboBoxWidget widgetIsOrganization = (OutlinedComboBoxWidget) findViewById(R.id.widgetIsOrganization);
		// The items are the enum constants, so the list shows their toString texts.
		ArrayAdapter<NewClientDocument.OrganizationTypeEnum> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, NewClientDocument.OrganizationTypeEnum.values());
		widgetIsOrganization.setItemsAdapter(adapter);

		bindText(R.id.widgetDescr, "Descr");
		bindText(R.id.widgetOfficialName, "OfficialName");
		bindCheck(R.id.widgetIsBuyer, "IsBuyer");
		bindCheck(R.id.widgetIsSeller, "IsSeller");
		try {
			// A missing field is only logged; the widget still gets the change listener below.
			widgetIsOrganization.Bind(Doc, Doc.getClass().getField("OrganizationType"));
		} catch (Exception e) {
			Log.logError(e);
		}
		widgetIsOrganization.setOnSelectedListener(onSomeReqChanged);
		bindText(R.id.widgetINN, "INN");
		bindText(R.id.widgetKPP, "KPP");
		bindText(R.id.widgetOKPO, "OKPO");
		OutlinedTextWidget widgetComment = (OutlinedTextWidget) findViewById(R.id.widgetComment);
		// The comment belongs to the base document, with no public field, so it is bound through
		// its getter and a setter that turns null into "".
		widgetComment.Bind(() -> Doc.getComment(), value -> {
			Doc.setComment(value == null ? "" : value.toString());
			return kotlin.Unit.INSTANCE;
		});
		widgetComment.setOnSelectedListener(onSomeReqChanged);

		bindText(R.id.widgetAddress, "Address");
		bindText(R.id.widgetOfficialAddress, "OfficialAddress");
		bindText(R.id.widgetPhone, "Phone");
		bindText(R.id.widgetEMail, "EMail");
		bindText(R.id.widgetContactPerson, "ContactPerson");

		bindText(R.id.widgetAccountNumber, "AccountNumber");
		bindText(R.id.widgetBankName, "BankName");
		bindText(R.id.widgetBankTown, "BankTown");
		bindText(R.id.widgetBIK, "BIK");
		bindText(R.id.widgetCorrAccountNumber, "CorrAccountNumber");

		RequisitesWidget viewReq = (RequisitesWidget) findViewById(R.id.viewReq);
		// Set before Bind so the widget knows which document its requisites belong to.
		viewReq.linkedObject = Doc;
		viewReq.Bind(() -> Doc.getRequisites(), value -> {
			Doc.setRequisites(value == null ? "" : value.toString());
			return kotlin.Unit.INSTANCE;
		});
		viewReq.setOnSelectedListener(onSomeReqChanged);

		CarouselPhotosWidget viewPhotos = (CarouselPhotosWidget) findViewById(R.id.viewPhotos);
		viewPhotos.set(Doc);
		viewPhotos.setOnSelectedListener(onSomeReqChanged);

		findViewById(R.id.buttonSend).setOnClickListener(onSendClick);
		findViewById(R.id.buttonBackgroundSend).setOnClickListener(onBackgroundSendClick);
		findViewById(R.id.buttonStopBackgroundSend).setOnClickListener(onStopBackgroundSendClick);

		// Runs last, after every widget is bound and has its listener.
		updateEnabled();
	}

	/**
	 * The name must match a public field of the document's class exactly, including case, or the
	 * binding is only logged.
	 */
	private void bindText(int id, String field) {
		OutlinedTextWidget widget = (OutlinedTextWidget) findViewById(id);
		try {
			widget.Bind(Doc, Doc.getClass().getField(field));
		} catch (Exception e) {
			Log.logError(e);
		}
		widget.setOnSelectedListener(onSomeReqChanged);
	}

	private void bindCheck(int id, String field) {
		CheckBoxWidget widget = (CheckBoxWidget) findViewById(id);
		try {
			widget.Bind(Doc, Doc.getClass().getField(field));
		} catch (Exception e) {
			Log.logError(e);
		}
		widget.setOnSelectedListener(onSomeReqChanged);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Doc is still null when init stopped early; otherwise the screen reflects a send done
		// while it was hidden.
		if (Doc != null) updateEnabled();
	}

	/** A sent document is read only: every field and the send button are disabled. */
	protected void updateEnabled() {
		// The two background-send buttons are not in the list, so they stay as they are.
		boolean enabled = Doc.Editable();
		int[] ids = {R.id.widgetDescr, R.id.widgetOfficialName, R.id.widgetIsBuyer, R.id.widgetIsSeller,
				R.id.widgetIsOrganization, R.id.widgetINN, R.id.widgetKPP, R.id.widgetOKPO, R.id.widgetComment,
				R.id.widgetAddress, R.id.widgetOfficialAddress, R.id.widgetPhone, R.id.widgetEMail,
				R.id.widgetContactPerson, R.id.widgetAccountNumber, R.id.widgetBankName, R.id.widgetBankTown,
				R.id.widgetBIK, R.id.widgetCorrAccountNumber, R.id.buttonSend, R.id.viewReq, R.id.viewPhotos};
		for (int id : ids) {
			View v = findViewById(id);
			// Ids that the layout lacks are skipped.
			if (v != null) v.setEnabled(enabled);
		}
	}
}
