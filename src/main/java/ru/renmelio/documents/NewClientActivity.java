/*
 * Screen for creating or opening a new-client document, with its fields split across four tabs:
 * client details, contacts, bank account and other requisites. onCreate checks rights first, then
 * creates or loads the document, then builds the tabs. After that it binds each widget to a public
 * field of the document by reflection, and every widget reports changes to the same
 * onSomeReqChanged listener. updateTitle, which runs from onResume, locks every input and the send
 * button once the document is marked sent.
 */
package ru.renmelio.documents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import ru.drarilix.common.Assert;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.renmelio.R;
import ru.renmelio.dbwidgets.CheckBoxWidget;
import ru.renmelio.dbwidgets.RequisitesWidget;
import ru.renmelio.dbwidgets.SpinnerWidget;
import ru.renmelio.dbwidgets.TextWidget;

public class NewClientActivity extends TabDocActivity {

	/**
	 * Typed reference to the same object that is stored in super.Doc, so the NewClientDocument
	 * fields can be used without casts.
	 */
	NewClientDocument Doc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		        
		super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	
    	
    	// The rights check runs before any document or view exists. If it fails, finish() plus
    	// return stop onCreate, so no widget is bound.
    	if (!UserSettings.INSTANCE.isNewClientEnabled(Globals.CurrentDatabase.Database)){
    		Assert.trace("Недостаточно прав для использования документа Новый клиент");
    		Assert.logError("Недостаточно прав для использования документа Новый клиент");
    		finish();
    		return;
    	}
		
		
        // Both fields must point at one instance: the base class works through super.Doc, and the
        // widgets below are bound to this.Doc.
        super.Doc = this.Doc = new NewClientDocument();
        
        // The action chooses the source. "New" initialises a fresh document, and "Open" loads by
        // the "ID" extra, which is 0 when the extra is missing. Any other action leaves the
        // document as its constructor made it.
        if ( intent.getAction().equals("New") ) {
        	Doc.New();
        }
        else if ( intent.getAction().equals("Open") ) {
        	int iID = intent.getIntExtra("ID", 0);
        	Doc.Load(iID);
        }        
    	
        
        final TabHost tabs = getTabHost();
        // The layout is inflated into the tab content view first because setContent(id) below
        // looks up viewMain, viewContacts, viewAccount and viewReq inside that container.
        LayoutInflater.from(this).inflate(R.layout.new_client_51, tabs.getTabContentView(), true);
        tabs.addTab(tabs.newTabSpec("tabMain")
        		.setIndicator("О клиенте")
        		.setContent(R.id.viewMain));        		          
        tabs.addTab(tabs.newTabSpec("tabContacts")
        		.setIndicator("Контакты")
        		.setContent(R.id.viewContacts));
        tabs.addTab(tabs.newTabSpec("tabAccount")
        		.setIndicator("Банк")
        		.setContent(R.id.viewAccount));
        tabs.addTab(tabs.newTabSpec("tabRequisites")
        		.setIndicator("Прочее")
        		.setContent(R.id.viewReq));
        
        // Each of the four tab indicators is set to 40 density-independent pixels. For example,
        // with a density of 1.5, 40*1.5 gives 60 px, and the int cast truncates any fraction.
        float scale = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = tabs.getTabWidget().getChildAt(0).getLayoutParams();
        params.height = (int) (40*scale)   ;
        tabs.getTabWidget().getChildAt(0).setLayoutParams(params);
        
        params = tabs.getTabWidget().getChildAt(1).getLayoutParams();
        params.height = (int) (40*scale)   ;
        tabs.getTabWidget().getChildAt(1).setLayoutParams(params);
        
        params = tabs.getTabWidget().getChildAt(2).getLayoutParams();
        params.height = (int) (40*scale)   ;
        tabs.getTabWidget().getChildAt(2).setLayoutParams(params);
        
        params = tabs.getTabWidget().getChildAt(3).getLayoutParams();
        params.height = (int) (40*scale)   ;
        tabs.getTabWidget().getChildAt(3).setLayoutParams(params);
        
        TextView textDocNum = (TextView)findViewById(R.id.textDocNum); 
        // The header joins the description registered for this document class with " №" and the
        // document number, giving text such as "<Descr> №12".
        textDocNum.setText(DocInfo.fromClass(Doc.getClass()).Descr + " №"+Integer.toString(Doc.Number));
        
        TextWidget widgetDescr = (TextWidget)findViewById(R.id.widgetDescr);
        TextWidget widgetOfficialName = (TextWidget)findViewById(R.id.widgetOfficialName);
        CheckBoxWidget widgetIsBuyer = (CheckBoxWidget)findViewById(R.id.widgetIsBuyer);
        CheckBoxWidget widgetIsSeller = (CheckBoxWidget)findViewById(R.id.widgetIsSeller);
        SpinnerWidget widgetIsOrganization = (SpinnerWidget)findViewById(R.id.widgetIsOrganization);
        
        // Spinner items are added in a fixed order, IP and then OOO, so they sit at positions 0
        // and 1. This is the list that the OrganizationType binding below chooses from.
        ArrayAdapter<NewClientDocument.OrganizationTypeEnum> adapter = new ArrayAdapter<NewClientDocument.OrganizationTypeEnum>(this,
        		android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        adapter.add(NewClientDocument.OrganizationTypeEnum.IP);
        adapter.add(NewClientDocument.OrganizationTypeEnum.OOO);
		widgetIsOrganization.setAdapter(adapter);
        
        TextWidget widgetINN = (TextWidget)findViewById(R.id.widgetINN); 
        TextWidget widgetKPP = (TextWidget)findViewById(R.id.widgetKPP);
        TextWidget widgetOKPO = (TextWidget)findViewById(R.id.widgetOKPO);
        TextWidget widgetComment = (TextWidget)findViewById(R.id.widgetComment);
        
        // Bind takes the document and a java.lang.reflect.Field. getField finds only public
        // fields, by exact name. If a lookup fails, the rest of that try block is skipped and the
        // error is only logged, so the later widgets in the block stay unbound.
        try {
			widgetDescr.Bind(Doc, NewClientDocument.class.getField("Descr"));
			widgetOfficialName.Bind(Doc, NewClientDocument.class.getField("OfficialName"));
			widgetIsBuyer.Bind(Doc,NewClientDocument.class.getField("IsBuyer"));
			widgetIsSeller.Bind(Doc,NewClientDocument.class.getField("IsSeller"));
			widgetIsOrganization.Bind(Doc,NewClientDocument.class.getField("OrganizationType"));
			widgetINN.Bind(Doc,NewClientDocument.class.getField("INN"));
			widgetKPP.Bind(Doc,NewClientDocument.class.getField("KPP"));
			widgetOKPO.Bind(Doc,NewClientDocument.class.getField("OKPO"));
			widgetComment.Bind(Doc,NewClientDocument.class.getField("Comment"));
		} catch (Exception e) {
			Assert.logError(e);
		}
        
        // Every widget, on every tab, reports to the same onSomeReqChanged listener. A change
        // anywhere is therefore handled in one place.
        widgetDescr.setOnSelectedListener(onSomeReqChanged);
        widgetOfficialName.setOnSelectedListener(onSomeReqChanged);
        widgetIsBuyer.setOnSelectedListener(onSomeReqChanged);
        widgetIsSeller.setOnSelectedListener(onSomeReqChanged);
        widgetIsOrganization.setOnSelectedListener(onSomeReqChanged);
        widgetINN.setOnSelectedListener(onSomeReqChanged);
        widgetKPP.setOnSelectedListener(onSomeReqChanged);
        widgetOKPO.setOnSelectedListener(onSomeReqChanged);
        widgetComment.setOnSelectedListener(onSomeReqChanged);
        
        Button buttonSend = (Button)findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(onSendClick);
        
    	TextWidget widgetAddress = (TextWidget)findViewById(R.id.widgetAddress);
    	TextWidget widgetOfficialAddress = (TextWidget)findViewById(R.id.widgetOfficialAddress);
    	TextWidget widgetPhone = (TextWidget)findViewById(R.id.widgetPhone);
    	TextWidget widgetEMail = (TextWidget)findViewById(R.id.widgetEMail);
    	TextWidget widgetContactPerson = (TextWidget)findViewById(R.id.widgetContactPerson);
    	
    	try {
    		widgetAddress.Bind(Doc, NewClientDocument.class.getField("Address"));
			widgetOfficialAddress.Bind(Doc, NewClientDocument.class.getField("OfficialAddress"));
			widgetPhone.Bind(Doc,NewClientDocument.class.getField("Phone"));
			widgetEMail.Bind(Doc,NewClientDocument.class.getField("EMail"));
			widgetContactPerson.Bind(Doc,NewClientDocument.class.getField("ContactPerson"));

		} catch (Exception e) {
			Assert.logError(e);
		}
    	
    	widgetAddress.setOnSelectedListener(onSomeReqChanged);
    	widgetOfficialAddress.setOnSelectedListener(onSomeReqChanged);
    	widgetPhone.setOnSelectedListener(onSomeReqChanged);
    	widgetEMail.setOnSelectedListener(onSomeReqChanged);
    	widgetContactPerson.setOnSelectedListener(onSomeReqChanged);
    	
    	TextWidget widgetAccountNumber = (TextWidget)findViewById(R.id.widgetAccountNumber);
    	TextWidget widgetBankName = (TextWidget)findViewById(R.id.widgetBankName);
    	TextWidget widgetBankTown = (TextWidget)findViewById(R.id.widgetBankTown);
    	TextWidget widgetBIK = (TextWidget)findViewById(R.id.widgetBIK);
    	TextWidget widgetCorrAccountNumber = (TextWidget)findViewById(R.id.widgetCorrAccountNumber);
    	
    	try {
    		widgetAccountNumber.Bind(Doc, NewClientDocument.class.getField("AccountNumber"));
    		widgetBankName.Bind(Doc, NewClientDocument.class.getField("BankName"));
    		widgetBankTown.Bind(Doc, NewClientDocument.class.getField("BankTown"));
    		widgetBIK.Bind(Doc, NewClientDocument.class.getField("BIK"));
    		widgetCorrAccountNumber.Bind(Doc, NewClientDocument.class.getField("CorrAccountNumber"));
    		
		} catch (Exception e) {
			Assert.logError(e);
		}
    	
    	widgetAccountNumber.setOnSelectedListener(onSomeReqChanged);
    	widgetBankName.setOnSelectedListener(onSomeReqChanged);
    	widgetBankTown.setOnSelectedListener(onSomeReqChanged);
    	widgetBIK.setOnSelectedListener(onSomeReqChanged);
    	widgetCorrAccountNumber.setOnSelectedListener(onSomeReqChanged);
    	
        RequisitesWidget viewReq = (RequisitesWidget)findViewById(R.id.viewReq);
        // linkedObject is set before Bind, so the requisites widget already holds the document
        // when the Requisites field is attached.
        viewReq.linkedObject = Doc;
        try {
        	viewReq.Bind(Doc, NewClientDocument.class.getField("Requisites"));
		} catch (Exception e) {
			Assert.logError(e);
		}
        
        viewReq.setOnSelectedListener(onSomeReqChanged);
     
	}	
	@Override
	protected void onResume()
	{
		// updateTitle runs on every resume, not only once after onCreate. This lets the locked or
		// unlocked state follow Doc.Sent each time the screen comes back to the front.
		super.onResume();
	    updateTitle();
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result is only passed on to the base class. This class handles no request code of
		// its own.
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	void updateTitle()
	{
		super.updateTitle();
		// Once the document has been sent, every input on all four tabs and the send button are
		// disabled, so it can no longer be edited or sent again. The ids here must match the
		// widgets bound in onCreate.
		boolean enabled = !this.Doc.Sent;
		
		findViewById(R.id.widgetDescr).setEnabled(enabled);
        findViewById(R.id.widgetOfficialName).setEnabled(enabled);
        findViewById(R.id.widgetIsBuyer).setEnabled(enabled);
        findViewById(R.id.widgetIsSeller).setEnabled(enabled);
        findViewById(R.id.widgetIsOrganization).setEnabled(enabled);
        findViewById(R.id.widgetINN).setEnabled(enabled);
        findViewById(R.id.widgetKPP).setEnabled(enabled);
        findViewById(R.id.widgetOKPO).setEnabled(enabled);
        findViewById(R.id.widgetComment).setEnabled(enabled);

        findViewById(R.id.widgetAddress).setEnabled(enabled);
        findViewById(R.id.widgetOfficialAddress).setEnabled(enabled);
        findViewById(R.id.widgetPhone).setEnabled(enabled);
        findViewById(R.id.widgetEMail).setEnabled(enabled);
        findViewById(R.id.widgetContactPerson).setEnabled(enabled);
        findViewById(R.id.widgetAccountNumber).setEnabled(enabled);
        findViewById(R.id.widgetBankName).setEnabled(enabled);
        findViewById(R.id.widgetBankTown).setEnabled(enabled);
        findViewById(R.id.widgetBIK).setEnabled(enabled);
        findViewById(R.id.widgetCorrAccountNumber).setEnabled(enabled);
        findViewById(R.id.buttonSend).setEnabled(enabled);
        findViewById(R.id.viewReq).setEnabled(enabled);
	}
}
