/*
 * Shows a questionnaire document in two tabs, one for the client and header fields and one for the
 * questionnaire itself. onCreate builds an AnketaDocument, checks the user's rights, creates or
 * loads the document, and binds each header widget to a public document field by reflection.
 * Picking a client or a form rebuilds the questionnaire widget from the form body stored in the
 * Forms table, then fills it with the answers saved in FormAnswer. Every change handler marks the
 * document modified and refreshes the title. updateTitle locks all editing once the document is
 * sent.
 */
package ru.renmelio.documents;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.renmelio.R;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.dbwidgets.AnketaWidget;
import ru.renmelio.dbwidgets.ClientWidget;
import ru.renmelio.dbwidgets.DateWidget;
import ru.renmelio.dbwidgets.RequisitesWidget;
import ru.renmelio.dbwidgets.SomethingChanged;
import ru.renmelio.dbwidgets.SpinnerWidget;
import ru.renmelio.dbwidgets.TextWidget;

public class AnketaActivity extends TabDocActivity {
		
	/**
	 * Same instance as the base class's Doc, typed as AnketaDocument so its own fields are
	 * reachable without casts; both are assigned together in onCreate.
	 */
	AnketaDocument Doc;
	
	
	//**************************************************************************
	// Интерфейс
	//**************************************************************************
	
	
	
	@Override
	public void onCreate(Bundle Bundle) {
		super.onCreate(Bundle);

		Intent intent = getIntent();

		// Конструируем документ
		super.Doc = Doc = new AnketaDocument();
		
		// The document object already exists, but finish followed by return stops before any
		// layout is inflated or widget is bound.
		if (!UserSettings.INSTANCE.isAnketaEnabled(Globals.CurrentDatabase.Database)) {
			Assert.trace("Недостаточно прав для использования документа Анкета");
			Assert.logError("Недостаточно прав для использования документа Анкета");
			finish();
			return;
		}
		
		// Инициализируем документ
		if (intent.getAction().equals("New")) {
			// Any action other than "New" or "Open" leaves the document as the constructor built
			// it.
			Doc.New();
		} else if (intent.getAction().equals("Open")) {
			// A missing "ID" extra yields 0, which is passed to Load as is.
			int id = intent.getIntExtra("ID", 0);
			Doc.Load(id);
		}
		
		

		// Подключаем интерфейс
		TabHost tabHost = getTabHost();
		// Inflating into the tab content view first makes R.id.view1 and R.id.view2 exist for the
		// two tab specs below.
		LayoutInflater.from(this).inflate(R.layout.anketa_51, tabHost.getTabContentView(), true);
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("Клиент").setContent(R.id.view1));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("Анкета").setContent(R.id.view2));

		// сделаем вкладки маленькими
		int height = (int) (40 * getResources().getDisplayMetrics().density);

    	// 40 dp converted to pixels, e.g. density 2.0 gives 80 px; child indexes 0 and 1 follow
    	// the order of the addTab calls.
    	ViewGroup.LayoutParams layp = tabHost.getTabWidget().getChildAt(0).getLayoutParams();
    	layp.height = height;
		tabHost.getTabWidget().getChildAt(0).setLayoutParams(layp);
		
    	layp = tabHost.getTabWidget().getChildAt(1).getLayoutParams();
    	layp.height = height;
		tabHost.getTabWidget().getChildAt(1).setLayoutParams(layp);

		
		// Подключаем все контролы, связываем с данными и инициализируем
		DateWidget dateWidget = (DateWidget) findViewById(R.id.TextDocDate);
		dateWidget.setOnSelectedListener(onSomeReqChanged);
		// getField only finds public fields; any exception from it or from Bind is swallowed,
		// leaving the widget unbound.
		try {dateWidget.Bind(Doc, Doc.getClass().getField("Date"));} catch (Exception e){}
		((TextView) findViewById(R.id.textDocNum)).setText(DocInfo.fromClass(Doc.getClass()).Descr + " №" + Integer.toString(Doc.Number));

		ClientWidget widget = (ClientWidget) findViewById(R.id.widgetClient);
		try {widget.Bind(Doc, Doc.getClass().getField("Client"));} catch (Exception e){}; 
		widget.setOnSelectedListener(OnSelectClient);


		SpinnerWidget formWidget = (SpinnerWidget) findViewById(R.id.widgetForm);
		
		
		ArrayAdapter<String> mArrayAdapterForms = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		mArrayAdapterForms.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		
		
		
		// Every form ID goes into the spinner; for a new document the first row also becomes the
		// default ClientAnketaForm, so the spinner has a value when bound. With an empty Forms
		// table it stays "" and updateAnketa returns early.
		Cursor cur = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM Forms", null);
		boolean empty = intent.getAction().equals("New");
		while (cur.moveToNext()) {
			mArrayAdapterForms.add(cur.getString(0));
			if (empty) {
				Doc.ClientAnketaForm = cur.getString(0);
				empty = false;
			}
		}
		cur.close();

		formWidget.setAdapter(mArrayAdapterForms);
		// Bound after setAdapter, so the bound value is among the spinner items.
		try {formWidget.Bind(Doc, Doc.getClass().getField("ClientAnketaForm"));} catch (Exception e){}; 
		formWidget.setOnSelectedListener(OnFormChanged);

		TextWidget ctlComment = (TextWidget) findViewById(R.id.widgetComment);
		try {ctlComment.Bind(Doc, Doc.getClass().getField("Comment"));} catch (Exception e){}; 
		ctlComment.setOnSelectedListener(onSomeReqChanged);

		RequisitesWidget req = (RequisitesWidget) findViewById(R.id.viewReq);
		// linkedObject is set before Bind; unlike the other bindings, a failure here is logged.
		req.linkedObject = Doc;
		try {
			req.Bind(Doc, Doc.getClass().getField("Requisites")); 
		} catch (Exception e){
			Assert.logError(e);
		};
		req.setOnSelectedListener(onSomeReqChanged);
		
		Button btnCategories = (Button) findViewById(R.id.buttonCategories); 
		btnCategories.setOnClickListener(onCategoriesClick);

		Button buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(onSendClick);

		AnketaWidget anketaWidget = (AnketaWidget) findViewById(R.id.anketaMain);
		// Edits inside the questionnaire only mark the document modified and refresh the title.
		anketaWidget.setOnSomethingChanged(new SomethingChanged() {
			
			@Override
			public void onSomethingChanged() {
				setModified(true);
				updateTitle();
			}
		});
		
		updateClientInfo();
		
    	// An optional "Client" extra preselects a client; calling OnSelectClient with a null view
    	// runs the same location check, comment dialog and form switch as a user pick.
    	String clientID = intent.getStringExtra("Client");
    	if (clientID != null) {
    		Client Client_2 = Client.Load(clientID);
    		widget.set(Client_2);
    		OnSelectClient.onSelected(null);
    	}
		// An optional "Form" extra replaces the form that the client selection may have set.
		String formID = intent.getStringExtra("Form"); 
		if (formID != null) {
			formWidget.set(formID);
		}

		
		// The questionnaire is built once for the final form; setModified(false) afterwards keeps
		// this setup from counting as a user edit.
		updateAnketa();

		setModified(false);
		updateTitle();
	}

	OnSelectedListener OnFormChanged = new OnSelectedListener (){

		@Override
		public void onSelected(View v) {
			updateAnketa();
			setModified(true);
			updateTitle();
		}
		
	};
	
	void updateAnketa(){
		// Returns without touching the widget when no form is chosen or its stored body is empty.
		if (Doc.ClientAnketaForm.length() == 0) return;
		String anketaXML = "";
		Cursor cur =  Globals.CurrentDatabase.Database.rawQuery("SELECT Body FROM Forms WHERE ID=?", new String[] { Doc.ClientAnketaForm });
		if (cur.moveToNext()){
			anketaXML = cur.getString(0);
		}
		cur.close();

		if (anketaXML.length() == 0) return;
		
		AnketaWidget wg = (AnketaWidget) findViewById(R.id.anketaMain);
		ByteArrayInputStream input = null;
		try {
			// The form body is XML text; the widget reads it as a UTF-8 byte stream.
			input = new ByteArrayInputStream(anketaXML.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			input = null;
		}
		try {
			// A MessageException from parsing is shown as an alert, and the saved answers are
			// still loaded afterwards.
			wg.loadForm(input,  Doc.ClientAnketaForm != null ? Doc.Client_2 : null);
		} catch (MessageException e) {
			Assert.alertError(AnketaActivity.this, e);
		}
		
		wg.load(Doc.FormAnswer);
		
	}
	
	
    OnSelectedListener OnSelectClient = new OnSelectedListener (){
    	public void onSelected (View v) {
    		// Runs the client checks and form switch, then shows the client's messages.
    		OnClientChanged();
    		showClientMessages(Doc.Client_2);
    	}
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem menuItem3 = menu.add("Отчёт");
		menuItem3.setOnMenuItemClickListener(onReportsClick);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	
	//**************************************************************************
	// События
	//**************************************************************************

	
	void OnClientChanged(){
		try {
			// A client failing the location check is replaced by the void client and the widget
			// redrawn; the method returns before the form or questionnaire changes.
			checkClientLocation(Doc.Client_2);
		} catch (MessageException e) {
			Doc.Client_2 = Client.getVoid();
			ClientWidget widget2 = (ClientWidget) findViewById(R.id.widgetClient);
			widget2.update();
			Assert.alertError(AnketaActivity.this, e);
			return;
		}
		String comment = Doc.Client_2.getComment();
		// The client's comment pops up only when it is not empty.
		if (comment.length() > 0) {
			AlertDialog.Builder messageBox = new AlertDialog.Builder(AnketaActivity.this);
			messageBox.setMessage(comment);
			messageBox.setPositiveButton("ОК", null);
			messageBox.show();
		}

		updateClientInfo();
		
		AnketaWidget wg = (AnketaWidget) findViewById(R.id.anketaMain);
		// Current answers go into FormAnswer before the form switch, so updateAnketa restores them
		// into the rebuilt questionnaire.
		Doc.FormAnswer = wg.serialize();
		((SpinnerWidget) findViewById(R.id.widgetForm)).set(Doc.Client_2.getForm());
		updateAnketa();
		
		
	}

	void updateClientInfo(){
		TextView view = (TextView) findViewById(R.id.textAboutClient);
		if (Doc.Client_2 == null) {
			view.setText("");
			return;
		}
		
		// Reads debt and address; with no matching row both stay empty and the text becomes an
		// empty line followed by "Адрес: ".
		Cursor cursor = Globals.CurrentDatabase.Database
				.rawQuery("SELECT Debt,Address FROM Clients WHERE ID=?", new String[] { String.valueOf(Doc.Client_2.Id) });
		String Debt = "";
		String Address = "";
		if (cursor.moveToNext()) {
			Debt = cursor.getString(0);
			Address = cursor.getString(1);
		} 
		cursor.close();
		view.setText(Debt + "\n" + "Адрес: " + Address);
	}
	
	@Override
	void updateTitle() {
		super.updateTitle();

		// A sent document becomes read-only: every editable control is disabled, and the comment
		// is also made unfocusable.
		boolean enabled = !Doc.Sent;

		((DateWidget) findViewById(R.id.TextDocDate)).setEnabled(enabled);

		((ClientWidget) findViewById(R.id.widgetClient)).setEnabled(enabled);

		findViewById(R.id.viewReq).setEnabled(enabled);
		
		((Button) findViewById(R.id.buttonSend)).setEnabled(enabled);

		TextWidget ctlComment = (TextWidget) findViewById(R.id.widgetComment);
		 ctlComment.setEnabled(enabled);
		 ctlComment.setFocusable(enabled);

		findViewById(R.id.widgetForm).setEnabled(enabled);
		findViewById(R.id.anketaMain).setEnabled(enabled);

	}
	

}
