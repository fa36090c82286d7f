/*
 * Collects the parameters a report needs, asks DataExchangeActivity to produce the report, and
 * opens ReportActivity when that succeeds. show() is the single driver. Each call checks, in
 * order, for a chosen report, a client when required, goods when required and a period when
 * required, and starts the first missing step. Each step's callback stores its answer in the
 * shared fields and calls show() again; a cancel or a non-OK result finishes the activity.
 */
package ru.quadato.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.quadato.communication.DataExchangeActivity;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbwidgets.ClientsActivity;
import ru.quadato.dbwidgets.DateWidget;
import ru.quadato.dbwidgets.GoodsActivity;

public class ReportViewer extends DrariLixMaterialActivity {
	String reportId = null;
	String reportDescr = null;
	Client client = null;
	Contract contract = null;
	String[] goodIds = null;
	/**
	 * Per-report flags, copied from the Reports table when a report is picked; they decide which
	 * steps show() demands.
	 */
	boolean usePeriod = false;
	boolean useClient = false;
	boolean useContract = false;
	boolean useGood = false;
	/**
	 * Public because the period dialog binds date widgets to these fields by reflection, and
	 * getField finds only public fields.
	 */
	public Date start = null;
	public Date end = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		this.setContentView(tv);
		Intent intent = this.getIntent();
		// A client id from the launching intent skips client selection; a contract is loaded only
		// together with a client.
		String client = intent.getStringExtra("Client");
		if (client != null){
			this.client = Client.Load(client);
			String contract = intent.getStringExtra("Contract");
			if (contract!=null) this.contract = Contract.Load(client, contract);
		}
		// Goods from the intent are sent only when the chosen report's flag requires goods;
		// otherwise show() sends an empty array.
		goodIds = intent.getStringArrayExtra("GoodIds");
		this.show();
	}
	
	public void setId(String Id, String Descr){
		this.reportId=Id;
		this.reportDescr=Descr;
	}
	
	public void setContract(Contract contract){
		this.contract=contract;
	}
	
	public void setClient(Client client){
		this.client=client;
	}
	
	void selectReport(){
		ArrayList<String> ReportsIds=new ArrayList<String>();
		ArrayList<String> ReportsDescrs=new ArrayList<String>();
		ArrayList<String> title=new ArrayList<String>();
		ArrayList<Boolean> RPeriod=new ArrayList<Boolean>();
		ArrayList<Boolean> UseClient=new ArrayList<Boolean>();
		ArrayList<Boolean> UseContract=new ArrayList<Boolean>();
		ArrayList<Boolean> UseGood=new ArrayList<Boolean>();
		// All lists are filled in the same row order, so a dialog position picks matching entries
		// from each. A flag is true for any value above 0. Title and description both come from
		// DESCR.
		Cursor reports = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,DESCR,PERIODR,UseClient,UseContract,UseGood FROM Reports", null);
		while (reports.moveToNext()){
			title.add(reports.getString(1));
			ReportsIds.add(reports.getString(0));
			ReportsDescrs.add(reports.getString(1));
			RPeriod.add(reports.getInt(2)>0);
			UseClient.add(reports.getInt(3)>0);
			UseContract.add(reports.getInt(4)>0);
			UseGood.add(reports.getInt(5)>0);
		}
		reports.close();
		final ArrayList<Boolean> reportPeriod = RPeriod;
		final ArrayList<Boolean> useClient = UseClient;
		final ArrayList<Boolean> useContract = UseContract;
		final ArrayList<Boolean> useGood = UseGood;
		final ArrayList<String> reportIds = ReportsIds;
		final ArrayList<String> reportDescrs = ReportsDescrs;
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        dialogBuilder.setItems(title.toArray(new String[title.size()]), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				ReportViewer.this.reportId=reportIds.get(which);
				ReportViewer.this.reportDescr=reportDescrs.get(which);
				ReportViewer.this.usePeriod=reportPeriod.get(which);
				ReportViewer.this.useClient=useClient.get(which);
				ReportViewer.this.useContract=useContract.get(which);
				ReportViewer.this.useGood=useGood.get(which);
				ReportViewer.this.show();
			}
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				ReportViewer.this.finish();
			}
        });
        dialogBuilder.show();
	}
	
	void selectClient(){
		Intent intent = new Intent();
		intent.setClass(this, ClientsActivity.class);
		intent.setAction("Select");
		// A non-OK code finishes this activity. An OK result without a ClientId returns without
		// calling show() again.
		intent.putExtra("ResultReceiver", new ResultReceiver(null){
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch(resultCode){
				case Activity.RESULT_OK:
					String clientId=resultData.getString("ClientId");
					if (clientId==null) return;
					ReportViewer.this.client=Client.Load(clientId);
					break;
				default:
					ReportViewer.this.finish();
					return;
				}
				ReportViewer.this.show();
			}});
		this.startActivity(intent);
	}
	
	/**
	 * Builds the report file name from the report, client and contract ids, using empty text for
	 * missing ones. For example, report R1 with client C7 and no contract gives R1_C7_.htm, which
	 * passes through checkFileName and goes under the reports directory.
	 */
	Handler reportLoadedHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			String clientId = (client!=null)?client.Id:"";
			String contractId = (contract!=null)?contract.Id:"";
			String filePath = Globals.CurrentDatabase.getReportsDir();
			filePath = filePath+"/" + Globals.checkFileName(reportId + "_" + clientId + "_" + contractId +".htm");
			Intent intent = new Intent();
			intent.setClass(Globals.context, ReportActivity.class);
			intent.putExtra("FilePath", filePath);
			intent.putExtra("ReportDescr", reportDescr);
			ReportViewer.this.startActivity(intent);
		}};
		
	
	ResultReceiver reportLoaded = new ResultReceiver(null){
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode!=Activity.RESULT_OK) return;
			Message msg = new Message();
			// dispatchMessage calls handleMessage at once on the current thread instead of queuing
			// the message; the message carries no data.
			reportLoadedHandler.dispatchMessage(msg);
		}
	};

	void getPeriod(){
		Calendar c = Calendar.getInstance();
		// Sets end to now and start to exactly 14 days earlier at the same time of day, then
		// passes both to getReportPeriod for the chosen report.
		end=c.getTime();
		c.add(Calendar.DATE, -14);
		start=c.getTime();
    	Globals.CurrentDatabase.getReportPeriod(reportId, start, end);
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
		LinearLayout dialogContents=new LinearLayout(this);
		dialogContents.setOrientation(LinearLayout.VERTICAL);
		LinearLayout dialogContentsRowStart = new LinearLayout(this);
		dialogContentsRowStart.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout dialogContentsRowEnd = new LinearLayout(this);
		dialogContentsRowEnd.setOrientation(LinearLayout.HORIZONTAL);
		DateWidget DWstart=new DateWidget(this);
		DateWidget DWend=new DateWidget(this);
		try {
			DWend.Bind(this, getClass().getField("end"));
			DWstart.Bind(this, getClass().getField("start"));
		} catch (Exception e) {}
		// Labels are 30 density-independent pixels wide, for example 60 px at density 2.0; the
		// cast drops any fraction.
		float density = this.getResources().getDisplayMetrics().density;
		TextView tvn = new TextView(this);
		tvn.setText("С");
		dialogContentsRowStart.addView(tvn,new LinearLayout.LayoutParams((int)(density*30), LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView tvo = new TextView(this);
		tvo.setText("по");
		dialogContentsRowEnd.addView(tvo,new LinearLayout.LayoutParams((int)(density*30), LinearLayout.LayoutParams.WRAP_CONTENT));
		dialogContentsRowStart.addView(DWstart);
		dialogContentsRowEnd.addView(DWend);
		dialogContents.addView(dialogContentsRowStart);
		dialogContents.addView(dialogContentsRowEnd);
        dialogBuilder.setView(dialogContents);
        dialogBuilder.setTitle("Период");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Saves the period for this report before show() runs again. Start and end are
				// already non-null here, so show() moves past the period step.
				Globals.CurrentDatabase.setReportPeriod(reportId, start, end);
				ReportViewer.this.show();
			}
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				ReportViewer.this.finish();
			}
        });
        dialogBuilder.show();
	}
	
	void selectGood(){
		Intent intent = new Intent();
		intent.setClass(this, GoodsActivity.class);
		intent.setAction("Multiselect");
		intent.putExtra("ResultReceiver", new ResultReceiver(null){
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch(resultCode){
				case Activity.RESULT_OK:
					// A missing array returns without continuing. An empty array reaches show(),
					// which opens goods selection again.
					goodIds = resultData.getStringArray("GoodIds");
					if (goodIds==null) return;
					break;
				default:
					ReportViewer.this.finish();
					return;
				}
				ReportViewer.this.show();
			}});
		this.startActivity(intent);
	}
	
	public void show(){
		if (reportId==null) {
			selectReport();
			return;
		}
		// A void client counts as missing, so client selection opens again.
		if (useClient && (client==null || (client!=null && client.isVoid()))) {
			selectClient();
			return;
		}
		if (useGood && (goodIds==null || (goodIds!=null && goodIds.length==0))) {
			selectGood();
			return;
		}
		if (usePeriod && (start==null || end==null))	{
			getPeriod();
			return;
		}
		
		Intent intent = new Intent();
		intent.setClass(Globals.context, DataExchangeActivity.class);
		intent.setAction("Report");
		// A missing client or contract is sent as an empty string. Start and end are sent as
		// millisecond timestamps, and only when they are set.
		String contractId = (contract!=null)?contract.Id:"";
		intent.putExtra("Id", reportId);
		intent.putExtra("ClientId", (client!=null)?client.Id:"");
		intent.putExtra("ContractId", contractId);
		intent.putExtra("GoodIds", useGood?goodIds:new String[0]);
		if (start!=null) intent.putExtra("Start", start.getTime());
		if (end!=null) intent.putExtra("End", end.getTime());
		intent.putExtra("AutoClose", true);
		intent.putExtra("ResultReceiver", reportLoaded);		
		// Request code 0 routes the exchange's return to onActivityResult, which finishes this
		// activity whatever the result.
		this.startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.finish();
	}
	
}
