/*
 * Screen for creating, editing and printing a PKODocument. onCreate creates or loads the document
 * from the intent action, binds each layout widget to a public field of the document by
 * reflection, and wires change listeners. A change of firm, client or document reason runs through
 * OnFirmChanged or OnClientChanged into OnContractChanged. These keep the contract widget's firm
 * and client filters in step, refresh the debt and address text from the database, and mark the
 * document modified. For printing, the activity fills an ExpressionEvaluator with document,
 * client, firm and agent variables, reports no rows, and on completion saves the document once as
 * printed.
 */
package ru.quadato.documents;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.BuyerCheckRecipient;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.print.PrintableDocumentCheck;
import ru.quadato.R;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbobjects.DocReason;
import ru.quadato.dbobjects.Firm;
import ru.quadato.dbwidgets.CheckBoxWidget;
import ru.quadato.dbwidgets.ClientWidget;
import ru.quadato.dbwidgets.ContractWidget;
import ru.quadato.dbwidgets.DateWidget;
import ru.quadato.dbwidgets.DecimalWidget;
import ru.quadato.dbwidgets.DocReasonWidget;
import ru.quadato.dbwidgets.FirmWidget;
import ru.quadato.dbwidgets.RequisitesWidget;
import ru.quadato.dbwidgets.TextWidget;

public class PKOActivity extends DocumentActivity implements PrintableDocumentCheck {
	/**
	 * The document being edited; onCreate also stores it in the base class field, so both classes
	 * work on one object.
	 */
	PKODocument Doc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    Doc = new PKODocument();
	    // Without this assignment the base activity would hold a different document (or none) from
	    // the one the widgets are bound to.
	    super.Doc = Doc;
	
		Intent intent = getIntent();
		
        // Any action other than "New" or "Open" leaves the document as constructed, and a null
        // action throws here. An "Open" intent without an "ID" extra loads ID 0.
        if (intent.getAction().equals("New")) {
        	Doc.New();
        } else if (intent.getAction().equals("Open")) {
	        int docID = intent.getIntExtra("ID", 0);
	        Doc.Load(docID);
        }
        
        // The layout must be inflated before any findViewById lookup below, or each lookup would
        // return null.
        setContentView(R.layout.pko_52);
        
        DateWidget textDocDate = (DateWidget)findViewById(R.id.TextDocDate);
        CheckBoxWidget checkPassable = (CheckBoxWidget)findViewById(R.id.checkPassable);
        TextView textDocNum = (TextView)findViewById(R.id.textDocNum);
        FirmWidget spinnerFirm = (FirmWidget)findViewById(R.id.SpinnerFirm);
        ClientWidget widgetClient = (ClientWidget)findViewById(R.id.widgetClient);
        ContractWidget spinnerContract = (ContractWidget)findViewById(R.id.SpinnerContract);
        DocReasonWidget spinnerDocReason = (DocReasonWidget)findViewById(R.id.SpinnerDocReason);
        DecimalWidget widgetSum = (DecimalWidget)findViewById(R.id.widgetSum);
        TextWidget widgetComment = (TextWidget)findViewById(R.id.widgetComment);
        RequisitesWidget viewReq = (RequisitesWidget)findViewById(R.id.viewReq);

    	viewReq.linkedObject = Doc;
        
        ((Button)findViewById(R.id.buttonCategories)).setOnClickListener(onCategoriesClick);
        textDocDate.setOnSelectedListener(onSomeReqChanged);
        
        // Each widget is bound to a public PKODocument field found by name. If any getField call
        // throws, the error is only logged, and that widget and all later ones in this block stay
        // unbound.
        try {
        	textDocDate.Bind(Doc, PKODocument.class.getField("Date"));
        	checkPassable.Bind(Doc, PKODocument.class.getField("Passable"));
	    	spinnerFirm.Bind(Doc, PKODocument.class.getField("Firm"));
        	widgetClient.Bind(Doc, PKODocument.class.getField("Client"));
        	spinnerContract.Bind(Doc, PKODocument.class.getField("Contract"));
        	spinnerDocReason.Bind(Doc, PKODocument.class.getField("DocReason"));
        	widgetSum.Bind(Doc, PKODocument.class.getField("Sum"));
        	widgetComment.Bind(Doc, PKODocument.class.getField("Comment"));
        	viewReq.Bind(Doc, PKODocument.class.getField("Requisites"));
		} catch (Exception e) {
			Log.logError(e);
		}
        
        checkPassable.setOnSelectedListener(onSomeReqChanged);
        
        DocInfo keys = DocInfo.fromClass(Doc.getClass());
        // Builds the caption from the document type's description and its number, e.g. Descr "ПКО"
        // and Number 12 give "ПКО №12".
        textDocNum.setText(keys.Descr + " №" + Integer.toString(Doc.Number));
        
        spinnerFirm.setOnSelectedListener(new OnSelectedListener() {
        @Override
    		public void onSelected(View v) {
        		OnFirmChanged();
    		}
    	});
        widgetClient.setOnSelectedListener(OnSelectClient);
        spinnerContract.setOnSelectedListener(new OnSelectedListener() {
    		@Override
    		public void onSelected(View v) {
    			OnContractChanged();
    		}
    	});
        spinnerDocReason.setOnSelectedListener(onSelectDocReason);
        widgetSum.setOnSelectedListener(onSomeReqChanged);
        widgetComment.setOnSelectedListener(onSomeReqChanged);
        viewReq.setOnSelectedListener(onSomeReqChanged);
        
        ((Button)findViewById(R.id.buttonSend)).setOnClickListener(onSendClick);
        ((Button)findViewById(R.id.buttonBackgroundSend)).setOnClickListener(onBackgroundSendClick);
        
        // Applies the document's editable state to the input widgets.
        updateTitle();

        // A client passed as a string extra is preselected. The listener is then called directly
        // with a null view so the same checks and cascade run as for a manual pick.
        String clientId = intent.getStringExtra("Client");
        if (clientId != null) {
        	widgetClient.set(Client.Load(clientId));
        	OnSelectClient.onSelected(null);
        }
        
        showSentMessage();
	};

	@Override
	void updateTitle() {
		super.updateTitle();
		
		// One flag from Doc.Editable() enables or disables all nine input widgets; the number
		// caption is left as is.
		boolean enabled = Doc.Editable();
		
		findViewById(R.id.TextDocDate).setEnabled(enabled);
		findViewById(R.id.checkPassable).setEnabled(enabled);
		findViewById(R.id.SpinnerFirm).setEnabled(enabled);
    	findViewById(R.id.widgetClient).setEnabled(enabled);
    	findViewById(R.id.SpinnerContract).setEnabled(enabled);
    	findViewById(R.id.SpinnerDocReason).setEnabled(enabled);
    	findViewById(R.id.widgetSum).setEnabled(enabled);
    	findViewById(R.id.widgetComment).setEnabled(enabled);
    	findViewById(R.id.viewReq).setEnabled(enabled);
	}

	/**
	 * When the current contract belongs to another firm, it is replaced by an empty Contract and
	 * the client filter is reapplied. The contract list is then filtered to the new firm, and
	 * OnContractChanged refreshes the info text and marks the document modified.
	 */
	void OnFirmChanged() {
		ContractWidget widgetContract = (ContractWidget)findViewById(R.id.SpinnerContract);
		
		if (!Doc.Contract_2.FirmId.equals(Doc.Firm_2.Id)) {
			widgetContract.set(new Contract());
			widgetContract.setClientId(Doc.Client_2.Id);
		}
		widgetContract.setFirmId(Doc.Firm_2.Id);
		
		OnContractChanged();
	}
	
	/**
	 * Runs the client-change cascade first and shows the client's messages afterwards, even when
	 * the cascade has just reset the client.
	 */
	OnSelectedListener OnSelectClient = new OnSelectedListener() {
		@Override
		public void onSelected(View v) {
			
			OnClientChanged();
			
			showClientMessages(Doc.Client_2);
		}
	};
	
	void OnClientChanged() {
		
		// If the location check fails, the client is reset to an empty Client and the widget is
		// redrawn without firing listeners, so this handler is not re-entered. The error is shown
		// and the contract filter and info text are left untouched.
		try {
			checkClientLocation(Doc.Client_2);
		} catch (MessageException err) {
			Doc.Client_2 = new Client();
			ClientWidget widgetClient = ((ClientWidget)findViewById(R.id.widgetClient));
			widgetClient.updateWithoutEvents();
			Log.alertError(this, err);
			return;
		}
		
		ContractWidget widgetContract = (ContractWidget)findViewById(R.id.SpinnerContract);
		
		// When the client has a firm, that firm is selected. Doc.Firm_2 is read after the widget
		// set, so the contract filter uses whatever the widget wrote back to the document.
		Firm firm = Doc.Client_2.getFirm();
		
		if (firm != null) {
			((FirmWidget)findViewById(R.id.SpinnerFirm)).set(firm);
			widgetContract.setFirmId(Doc.Firm_2.Id);
		}
		
		((DocReasonWidget)findViewById(R.id.SpinnerDocReason)).set(new DocReason());
		
		String comment = Doc.Client_2.getComment();
		
		// A non-empty client comment is shown in an OK-only dialog; an empty string shows nothing.
		if (comment.length() > 0) {
			AlertDialogBuilder dialog = new AlertDialogBuilder(this);
			dialog.setMessage(comment);
			dialog.setPositiveButton("ОК", null);
			dialog.show();
		}
		
		widgetContract.setClientId(Doc.Client_2.Id);
		
		OnContractChanged();
	}
	
	/**
	 * Common last step of every cascade: refresh client info, mark the document modified, and
	 * re-apply title and enabled state.
	 */
	void OnContractChanged() {
		updateClientInfo();
    	
		setModified(true);
		updateTitle();
	}
	
	/**
	 * Debt comes from the client's row, or from the contract's row when a non-void contract for
	 * the same client exists. Address always comes from the client row. A missing row leaves empty
	 * strings. The result is rendered as HTML: debt paragraph, then "Адрес: " plus the address.
	 */
	void updateClientInfo() {
    	TextView textAboutClient = (TextView)findViewById(R.id.textAboutClient);
    	
		if (Doc.Client_2 != null) {
			String clientDebt = "";
			String clientAdress = "";
			
			String qry = "SELECT Debt,Address FROM Clients WHERE ID=?";
			Cursor clients = Globals.CurrentDatabase.Database.rawQuery(qry, new String[] { String.valueOf(Doc.Client_2.Id) });
			if (clients.moveToNext()) {
				clientDebt = clients.getString(0);
				clientAdress = clients.getString(1);
			}
			clients.close();
			
			if (Doc.Contract_2 != null && !Doc.Contract_2.isVoid()) {
				qry = "SELECT Debt FROM Contracts WHERE ID=? AND Client=?";
				Cursor contracts = Globals.CurrentDatabase.Database.rawQuery(qry,
						new String[] { String.valueOf(Doc.Contract_2.Id), String.valueOf(Doc.Client_2.Id) });
				if (contracts.moveToNext()) {
					clientDebt = contracts.getString(0);
				}
				contracts.close();
			}
					
			textAboutClient.setText(Html.fromHtml("<p>" + clientDebt + "</p>Адрес: " + clientAdress));
		} else {
			textAboutClient.setText("");
		}		
	}
	
	/**
	 * Marks the document modified before looking at the reason, so even picking an empty reason
	 * counts as a change.
	 */
	OnSelectedListener onSelectDocReason = new OnSelectedListener() {
		@Override
		public void onSelected(View v) {
			
	    	setModified(true);
	    	updateTitle();
	    	
			DocReason docReason = ((DocReasonWidget)findViewById(R.id.SpinnerDocReason)).get();
			
			if (docReason.isEmpty())
				return;
			
			ContractWidget widgetContract = (ContractWidget)findViewById(R.id.SpinnerContract);
        	FirmWidget spinnerFirm = (FirmWidget)findViewById(R.id.SpinnerFirm);
        	// The reason supplies the firm and contract. A missing contract becomes a new
        	// Contract, and the contract's client is always forced to the current document client.
        	Firm firm = docReason.getFirm();
        	
        	Contract contract = docReason.getContract();
        	if (contract == null) contract = new Contract();
        	
        	contract.ClientId = Doc.Client_2.Id;
        	
			// A void reason firm keeps the current document firm for the contract; otherwise that
			// firm is also selected in the firm widget.
			if (!firm.isVoid()) {
				spinnerFirm.set(firm);
	        	contract.FirmId = firm.Id;
			} else
				contract.FirmId = Doc.Firm_2.Id;
			widgetContract.set(contract);
        	OnContractChanged();
		
			// Exact double comparison. On "Да" the widget's current reason is read again rather
			// than the captured one, and its sum is clamped at zero, e.g. a reason sum of -50 sets
			// 0.
			if (Doc.Sum != docReason.getSum().doubleValue()) {
				AlertDialogBuilder dialog = new AlertDialogBuilder(PKOActivity.this);
				dialog.setMessage("Пересчитать сумму?");
				dialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DocReasonWidget spinnerDocReason = (DocReasonWidget)findViewById(R.id.SpinnerDocReason);
			        	DecimalWidget widgetSum = (DecimalWidget)findViewById(R.id.widgetSum);
			        	
						DocReason docReason = spinnerDocReason.get();
						
						widgetSum.set(Math.max(0.0, docReason.getSum().doubleValue()));
					}
				});
				dialog.setNegativeButton("Нет", null);
				dialog.show();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets an active printer continue after an external app started for printing returns.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (docPrinter != null)
			docPrinter.onExternalAppFinished();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Отчёт")
			.setOnMenuItemClickListener(onReportsClick);
		menu.add("Печать")
			.setOnMenuItemClickListener(onPrintClick);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	MenuItem.OnMenuItemClickListener onPrintClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Returns false, so the item is not reported as consumed.
			printDocument();
			return false;
		}
	};

	@Override
	public void onStartDocument(ExpressionEvaluator evaluator, String docType) {
		// Looks up the current agent's name for templates. Any failure is swallowed, and printing
		// then proceeds without Agent.Descr.
		try {
	    	String qry = "SELECT DESCR FROM Agents WHERE ID=?";
	    	Cursor dbTable = Globals.CurrentDatabase.Database.rawQuery(qry,
	    			new String[] { String.valueOf(Globals.CurrentDatabase.getAgentCode()) });
	    	if (dbTable.moveToNext()) {
	    		evaluator.setVariable("Agent", "Descr", dbTable.getString(0));
	    	}
	    	dbTable.close();
		} catch (Exception e) {}
	}

	@Override
	public void onCheckNumber(String checkNumber) {
        
	}
	
	@Override
	public void onRecipient(BuyerCheckRecipient checkRecipient) {
		
	}

	@Override
	public void onStartPage(int pageNumber, ExpressionEvaluator evaluator) {
		
	}

	/**
	 * The document has no rows, so the row hook below is never needed.
	 */
	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public void setDocHeaderVariables(ExpressionEvaluator evaluator) {
    	evaluator.setVariable("Doc", "Number", Doc.formatDocNumber());
    	evaluator.setVariable("Doc", "Date", Formatter.formatDate(this, Doc.Date));
    	evaluator.setVariable("Doc", "DateLong", Formatter.formatDateLong(this, Doc.Date));
    	evaluator.setVariable("Doc", "Sum", Doc.Sum);
    	// SumBig is the whole part, truncated.
    	evaluator.setVariable("Doc", "SumBig", (int)Doc.Sum);
    	// SumLow is the two-digit fraction, e.g. Sum 1234.56 gives 123456 % 100 = 56 after
    	// rounding, so "56"; Sum 7.0 gives "00".
    	evaluator.setVariable("Doc", "SumLow", String.format("%02d", Math.round(((double)Doc.Sum * 100) % 100)));
    	evaluator.setVariable("Doc", "DocReason", Doc.DocReason_2.Descr);
    	
    	evaluator.setVariable("Client", "OfficialName", Doc.Client_2.getOfficialName());
    	evaluator.setVariable("Client", "Address", Doc.Client_2.getAddress());
    	evaluator.setVariable("Client", "OfficialAddress", Doc.Client_2.getOfficialAddress());
    	evaluator.setVariable("Client", "PaymentReq", Doc.Client_2.getPaymentReq());
    	evaluator.setVariable("Client", "INN", Doc.Client_2.getINN());
    	evaluator.setVariable("Client", "KPP", Doc.Client_2.getKPP());
    	evaluator.setVariable("Client", "OKPO", Doc.Client_2.getOKPO());
    	
    	evaluator.setVariable("Firm", "OfficialName", Doc.Firm_2.getOfficialName());
    	evaluator.setVariable("Firm", "OfficialAddress", Doc.Firm_2.getOfficialAddress());
    	evaluator.setVariable("Firm", "Address", Doc.Firm_2.getOfficialAddress());
    	evaluator.setVariable("Firm", "PaymentReq", Doc.Firm_2.getPaymentReq());
    	evaluator.setVariable("Firm", "INN", Doc.Firm_2.getINN());
    	evaluator.setVariable("Firm", "KPP", Doc.Firm_2.getKPP());
    	evaluator.setVariable("Firm", "OKPO", Doc.Firm_2.getOKPO());
    	evaluator.setVariable("Firm", "Rukovod", Doc.Firm_2.getRukovod());
    	evaluator.setVariable("Firm", "Bookkeeper", Doc.Firm_2.getBookkeeper());
    	evaluator.setVariable("Firm", "RegistrationCert", Doc.Firm_2.getRegistrationCert());
	}

	@Override
	public void setDocFooterVariables(ExpressionEvaluator evaluator) {
		
	}

	@Override
	public void setDocRowVariables(int rowIndex, ExpressionEvaluator evaluator) {
		
	}

	@Override
	public void setPageHeaderVariables(ExpressionEvaluator evaluator) {
		
	}

	@Override
	public void setPageFooterVariables(ExpressionEvaluator evaluator) {
		
	}

	/**
	 * Returns -1 when the document has no header table.
	 */
	@Override
	public int getHeaderTableId() {
		if (Doc.HeaderTable != null)
			return Doc.HeaderTable.Id;
		return -1;
	}

	@Override
	public int getTableTableId() {
		// Returns -1 when the document has no table part.
		if (Doc.TableTable != null)
			return Doc.TableTable.Id;
		return -1;
	}

	/**
	 * The printer reference is dropped after each run. Only the first completed print sets Printed
	 * and saves. If saving fails, the message is shown and Printed stays true in memory.
	 */
	@Override
	public void onComplete() {
		try {
			docPrinter = null;
			
			if (!Doc.Printed) {
				Doc.Printed = true;
				Doc.Save();
				setModified(false);
				updateTitle();
			}
		} catch (MessageException err) {
			Log.alertError(this,  err.getMessage());
		}
	}

	@Override
	public String getCheckNumber() {
		// No check number is supplied for this document.
		return "";
	}
}
