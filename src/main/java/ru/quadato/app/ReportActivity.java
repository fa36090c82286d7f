/*
 * Shows a stored HTML report file in a WebView. It offers two menu actions: entering text
 * selection, and sending a copy of the file to another app. The file path and the report
 * description arrive as the FilePath and ReportDescr intent extras.
 */
package ru.quadato.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.WebViewClientOverrideUrlLoading;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.drarilix.multiversion.utils.HelpWebViewClient;
import ru.drarilix.resources.R;

public class ReportActivity extends DrariLixMaterialActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a usable WebView, the activity shows only an error alert and sets no layout.
		if(!HelpWebViewClient.hasWebView(this)) {
			Log.alertError(this, R.string.msgNeedWebView);
		}
		else {
			this.setContentView(ru.quadato.R.layout.report_52);
			Intent intent = getIntent();
			String filePath = intent.getStringExtra("FilePath");
			WebView wview = (WebView) findViewById(ru.quadato.R.id.webReport);
			wview.setWebViewClient(new WebViewClientOverrideUrlLoading());
			// The extra holds a plain filesystem path, so the file scheme is prefixed before
			// loadUrl; file access is also allowed in the settings.
			filePath = "file://" + filePath;
			wview.loadUrl(filePath);
			wview.getSettings().setBuiltInZoomControls(true);
			wview.getSettings().setAllowFileAccess(true);
			this.setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - " + intent.getStringExtra("ReportDescr"));
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem select = menu.add("Выделить и скопировать");
        select.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				// Pressing Shift puts the WebView into text selection mode
				KeyEvent shift = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
				shift.dispatch(ReportActivity.this.findViewById(ru.quadato.R.id.webReport));
				
				return true;
			}});
        MenuItem send = menu.add("Отправить");
        send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				try {
					// The copy always goes to report.html in the temporary directory, overwriting
					// any earlier copy. The share intent points at this copy, not at the original
					// file.
					String path = Globals.getTempDir()+"/report.html";
					FileOutputStream destination = new FileOutputStream(path);
					try {
						FileInputStream source = new FileInputStream(getIntent().getStringExtra("FilePath"));
						try {
							// Copies in 64 KiB (0x10000 byte) chunks until read returns 0 or -1.
							byte[] buffer = new byte[0x10000];
							int bytes;
							while ((bytes = source.read(buffer)) > 0) destination.write(buffer,0,bytes);
						} finally {
							// Streams are closed whether or not the copy succeeds.
							source.close();
						}
					} finally {
						destination.close();
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    	// The copy's URI comes from FileUtils.getFileUri and is attached as
			    	// EXTRA_STREAM, with an HTML MIME type.
			    	sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(ReportActivity.this, new File(path)));
			    	sendIntent.setType("text/html");
	            	ReportActivity.this.startActivity(sendIntent);					
				} catch (MessageException e) {
					Log.alertError(ReportActivity.this, e);
				} catch (IOException e) {
					Log.logError(e);
					Log.alertError(ReportActivity.this, e);
				}
				return true;
			}});
        return super.onCreateOptionsMenu(menu);
    }
		
}
