/*
 * Collects a report's parameters one at a time, runs the report through the exchange screen, and
 * shows the HTML file it produces. show() drives the whole flow: it checks the report id, client,
 * selected goods and period in that order. For the first one that is missing, it opens a picker
 * whose callback stores the answer in a field and calls show() again. Once nothing is missing, it
 * starts DataExchangeActivity with those fields as extras and a ResultReceiver. On RESULT_OK, the
 * file name is rebuilt from the same ids and loaded into the web view.
 */
package ru.pelsatro.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.WebViewClientOverrideUrlLoading;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.Contract;
import ru.pelsatro.R;
import ru.pelsatro.communication.DataExchange;
import ru.pelsatro.communication.DataExchangeActivity;
import ru.pelsatro.dbwidgets.DateWidget;
import ru.pelsatro.documents.GoodsActivity;

/**
 * Asks step by step for the parameters a report needs, then starts the exchange that builds it and
 * shows the result in this screen's web view.
 */
public class ReportViewer extends DrariLixMaterialActivity {

	/**
	 * Set by picking in selectReport or by setId; while null, show() opens the report list first.
	 */
	protected String reportId = null;
	/**
	 * Becomes the screen title once the report loads; null leaves the title unchanged.
	 */
	protected String reportDescr = null;
	/**
	 * Comes from the Client extra in onCreate or from the clients picker; a null or void client
	 * makes show() ask for one when the report needs a client.
	 */
	protected Client client = null;
	/**
	 * show() never asks for this; only the Contract extra (together with a Client extra) or
	 * setContract supply it, and null is sent as an empty id.
	 */
	protected Contract contract = null;
	/**
	 * Sent to the exchange only when useGood is set; otherwise an empty array goes out.
	 */
	protected String[] goodIds = null;
	/** Path of the loaded report file shown in the web view. */
	protected String filepath = null;

	/**
	 * Copied from the Reports row chosen in selectReport; all start false, so a report set only
	 * through setId asks for nothing beyond its id.
	 */
	protected boolean usePeriod = false;
	protected boolean useClient = false;
	protected boolean useContract = false;
	protected boolean useGood = false;

	/**
	 * Public because getPeriod binds date widgets to these fields with getField, which finds only
	 * public fields; while either is null, show() still needs a period.
	 */
	public Date start = null;
	public Date end = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_54);
		Intent startIntent = getIntent();
		String clientId = startIntent.getStringExtra("Client");
		// A contract is looked up only together with a client; a Contract extra without a Client
		// extra is ignored.
		if (clientId!=null){
			client = Client.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, clientId);
			String contractId = startIntent.getStringExtra("Contract");
			if (contractId!=null) {
				contract = loadContract(clientId, contractId);
			}  			
		}
		goodIds = startIntent.getStringArrayExtra("GoodIds");		
		// Starts the parameter chain; with no report id yet, this opens the report list.
		show();
	}

	/** A contract is known by client and id; its firm is read from the contract. */
	private Contract loadContract(String clientId, String contractId) {
		String firmId = "";
		// If no row matches, the empty firm id is passed on to Contract.load as is.
		Cursor rs = Globals.CurrentDatabase.Database.rawQuery("SELECT Firm FROM Contracts WHERE Client=? AND ID=?",
				new String[] {clientId, contractId});
		if (rs.moveToNext())
			firmId = rs.getString(0);
		rs.close();
		return Contract.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, clientId, contractId, firmId);
	}

	/**
	 * Shows the loaded report. Empty ids stand for an absent client or contract; the name must
	 * match the file the exchange wrote.
	 */
	protected void onReportLoaded() {
		String contractId = (contract == null ? "" : contract.Id);
		String clientId = (client == null ? "" : client.Id);
		filepath = Globals.CurrentDatabase.getReportsDir() + "/" + DataExchange.getReportFilename(reportId, clientId, contractId, "");
		// The result may arrive off the UI thread, so the web view is used from the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				WebView webView = (WebView) findViewById(R.id.webReport);
				webView.setWebViewClient(new WebViewClientOverrideUrlLoading());
				webView.loadUrl("file://" + filepath);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setAllowFileAccess(true);
				if (reportDescr != null)
					setTitle(reportDescr);
			}
		});
	}

	/**
	 * Only RESULT_OK shows the file; any other code is ignored and the screen stays as it is. With
	 * a null handler, the callback runs on whichever thread delivers the result.
	 */
	protected ResultReceiver reportLoaded = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case RESULT_OK:
				onReportLoaded();
				break;
			}
		}
	};
	
	/**
	 * Sets only the id and title; the use flags keep their current values, and show() is not
	 * called.
	 */
	public void setId(String newId, String newDescr) {
		reportId = newId;
		reportDescr = newDescr;
	}

	public void setContract(Contract newContract) {
		contract = newContract;

	}

	public void setClient(Client newClient) {
		client = newClient;
	}

	protected void selectReport() {
		// Parallel lists: the position the dialog reports indexes all of them, so they must be
		// filled in the same order.
		final ArrayList<String> reportIds = new ArrayList<String>();
		final ArrayList<String> reportDescrs = new ArrayList<String>();
		final ArrayList<Boolean> reportPeriod = new ArrayList<Boolean>();
		final ArrayList<Boolean> reportUseClient = new ArrayList<Boolean>();
		final ArrayList<Boolean> reportUseContract = new ArrayList<Boolean>();
		final ArrayList<Boolean> reportUseGood = new ArrayList<Boolean>();
		final ArrayList<String> items = new ArrayList<String>();
		Cursor rs = Globals.CurrentDatabase.Database.rawQuery("SELECT " + "ID,DESCR,"
				+ "PERIODR,UseClient,UseContract,UseGood" + " FROM Reports",
				null);
		while (rs.moveToNext()) {
			items.add(rs.getString(1));
			reportIds.add(rs.getString(0));
			reportDescrs.add(rs.getString(1));
			// Any positive column value counts as true, e.g. 2 gives true and 0 gives false.
			reportPeriod.add(rs.getInt(2) > 0);
			reportUseClient.add(rs.getInt(3) > 0);
			reportUseContract.add(rs.getInt(4) > 0);
			reportUseGood.add(rs.getInt(5) > 0);
		}
		rs.close();
		final AlertDialogBuilder ad = new AlertDialogBuilder(this);
		ad.setItems(items.toArray(new String[items.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						reportId = reportIds.get(which);
						reportDescr = reportDescrs.get(which);
						usePeriod = reportPeriod.get(which);
						useClient = reportUseClient.get(which);
						useContract = reportUseContract.get(which);
						useGood = reportUseGood.get(which);
						// Calling show() after storing the choice moves on to the next missing
						// parameter.
						show();
					};
				});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Backing out of the list ends the screen, since no report can run without an id.
				finish();
			}
		});
		ad.show();
	}

	protected void selectClient() {
		Intent clientIntent = new Intent();
		// The clients list of the database's version.
		clientIntent.setClassName(this, Globals.versionToPackage(Globals.CurrentDatabase.getVersion()) + ".dbwidgets.ClientsActivity");
		clientIntent.setAction("Select");
		// The chosen client comes back through this receiver, not through onActivityResult,
		// because the list is opened with startActivity.
		clientIntent.putExtra("ResultReceiver", new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
				case RESULT_OK: {
					String clientId = resultData.getString("ClientId");
					// A success without an id leaves the screen with no picker open and no next
					// step.
					if (clientId == null)
						return;
					client = Client.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, clientId);
					show();
					break;
				}
				default:
					// Any other result code ends this screen.
					finish();
				}
			}
		});
		startActivity(clientIntent);
	}

	protected void getPeriod() {
		// Any earlier start and end are replaced by the default before the widgets are bound.
		Calendar cl = Calendar.getInstance();
		end = cl.getTime();
		// Default period is the last 14 days up to now.
		cl.add(Calendar.DAY_OF_MONTH, -14);
		// Calendar.add borrows from the previous month, so on the 5th of a month the start falls
		// nine days before the prior month's last day.
		start = cl.getTime();

		AlertDialogBuilder ad = new AlertDialogBuilder(this);
		LinearLayout periodLayout = new LinearLayout(this);
		periodLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout fromLayout = new LinearLayout(this);
		fromLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout toLayout = new LinearLayout(this);
		toLayout.setOrientation(LinearLayout.HORIZONTAL);
		DateWidget endWidget = new DateWidget(this);
		DateWidget startWidget = new DateWidget(this);
		try {
			// Binding by field lets the widgets write edited dates straight into start and end,
			// which show() then reads.
			endWidget.Bind(this, this.getClass().getField("end"));
			startWidget.Bind(this, this.getClass().getField("start"));
		} catch (Exception e) {
		}

		// Label widths are 30 dp turned into pixels, e.g. 60 px at density 2.0; the cast drops any
		// fraction.
		float dens = getResources().getDisplayMetrics().density;
		TextView fromLabel = new TextView(this);
		LinearLayout.LayoutParams fromLabelParams = new LinearLayout.LayoutParams(
				(int) (30 * dens),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		fromLabel.setText("С");
		fromLayout.addView(fromLabel, fromLabelParams);
		TextView toLabel = new TextView(this);
		LinearLayout.LayoutParams toLabelParams = new LinearLayout.LayoutParams(
				(int) (30 * dens),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		toLabel.setText("по");
		toLayout.addView(toLabel, toLabelParams);
		fromLayout.addView(startWidget);
		toLayout.addView(endWidget);
		periodLayout.addView(fromLayout);
		periodLayout.addView(toLayout);
		ad.setView(periodLayout);
		ad.setTitle("Период");
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
				// start and end are set by now, so show() passes the period step and runs the
				// report.
				show();
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		ad.show();
	}

	protected void selectGood() {
		Intent goodsListIntent = new Intent();
		goodsListIntent.setClass(this, GoodsActivity.class);
		goodsListIntent.setAction("Multiselect");
		// Results come back through this receiver as the GoodIds string array.
		goodsListIntent.putExtra("ResultReceiver", new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
				case RESULT_OK: {
					goodIds = resultData.getStringArray("GoodIds");
					// Null leaves the screen with no next step; an empty array instead reaches
					// show(), which opens the picker again.
					if (goodIds == null)
						return;
					show();
					break;
				}
				default:
					finish();
				}

			}

		});
		startActivity(goodsListIntent);

	}

	public void show() {
		if (reportId == null) {
			selectReport();
			return;
		}
		// A report needing both a client and goods asks for the client first, and a void client
		// counts as missing.
		if (useClient && (client == null || (client != null && client.isVoid()))) {
			selectClient();
			return;
		}
		if (useGood && (goodIds == null || (goodIds!=null && goodIds.length == 0))) {
			selectGood();
			return;
		}
		if (usePeriod && (start == null || end == null)) {
			getPeriod();
			return;
		}
		Intent reportIntent = new Intent();
		reportIntent.setClass(Globals.context, DataExchangeActivity.class);
		reportIntent.setAction("Report");
		// These same ids build the file name sent below and the one onReportLoaded opens, so both
		// refer to the same file.
		String contractId = (contract == null ? "" : contract.Id);
		String clientId = (client == null ? "" : client.Id);
		reportIntent.putExtra("Id", reportId);
		reportIntent.putExtra("ClientId", clientId);
		reportIntent.putExtra("ContractId", contractId);
		reportIntent.putExtra("StorageId", "");
		reportIntent.putExtra("GoodIds", useGood ? goodIds : new String[0]);
		// Dates go as epoch milliseconds and are left out entirely when unset.
		if (start != null)
			reportIntent.putExtra("Start", start.getTime());
		if (end != null)
			reportIntent.putExtra("End", end.getTime());
		reportIntent.putExtra("AutoClose",true);
		// This receiver, not onActivityResult, is what reacts to the finished report.
		reportIntent.putExtra("ResultReceiver", reportLoaded);
		reportIntent.putExtra("Filename", DataExchange.getReportFilename(reportId, clientId, contractId, ""));
		this.startActivityForResult(reportIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only passes on to the base class; the report result is handled through reportLoaded.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
