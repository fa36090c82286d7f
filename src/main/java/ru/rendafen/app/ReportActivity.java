/*
 * Shows an HTML report file, named by the FilePath extra, in a web view titled with the app name
 * and the ReportDescr extra. Its options menu adds two actions. One sends a Shift key press to the
 * web view. The other copies the report to report.html in the temp folder and opens it with an
 * ACTION_VIEW intent of type text/html.
 */
package ru.rendafen.app;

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
import java.io.InputStream;
import java.io.OutputStream;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.WebViewClientOverrideUrlLoading;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.drarilix.multiversion.utils.HelpWebViewClient;
import ru.drarilix.resources.R;

public class ReportActivity extends DrariLixMaterialActivity{

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a usable WebView, the error is shown and onCreate stops before the layout is
		// set.
		if (!HelpWebViewClient.hasWebView(this)){
			Log.alertError(this, R.string.msgNeedWebView);
			return;
		}
		setContentView(ru.rendafen.R.layout.report_53);
		Intent currentIntent = getIntent();
		String url = currentIntent.getStringExtra("FilePath");

		WebView wv = (WebView) findViewById (ru.rendafen.R.id.webReport);

		wv.setWebViewClient (new WebViewClientOverrideUrlLoading ()); // Не давать WebView открывать внешние страницы

		wv.loadUrl ("file://"+url); // Открыть файл отчёта
		wv.getSettings ().setBuiltInZoomControls (true); // Включить масштабирование
		wv.getSettings().setAllowFileAccess(true);
		// The title joins the app name and the description with " - "; a missing ReportDescr extra
		// shows as "null".
		this.setTitle (getResources ().getText (ru.drarilix.print.R.string.app_name_main) + " - "
				+ currentIntent.getStringExtra ("ReportDescr"));
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		MenuItem item1 = menu.add ("Выделить и скопировать");
		item1.setOnMenuItemClickListener (new MenuItem.OnMenuItemClickListener (){

			public boolean onMenuItemClick (MenuItem item){
				long now = 0;
				// Sends a key-down for the left Shift key with zero timestamps to the report WebView.
				KeyEvent key = new KeyEvent (now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
				key.dispatch (findViewById (ru.rendafen.R.id.webReport));
				return true;
			}
		});

		MenuItem item2 = menu.add ("Отправить");
		item2.setOnMenuItemClickListener (new MenuItem.OnMenuItemClickListener (){

			public boolean onMenuItemClick (MenuItem item){
				OutputStream outf = null;
				InputStream inf = null;
				try{
					// The copy always has the same name in the temp folder, so each send
					// overwrites the previous one.
					String path=Globals.getTempDir() + "/report.html";
					outf = new FileOutputStream (path);
					inf = new FileInputStream (getIntent ().getStringExtra ("FilePath"));
					// Copies in 64 KiB chunks until read returns -1 at end of file; a 100 KiB
					// report takes two reads, 64 KiB and then 36 KiB.
					byte buf[]=new byte[65536];
					for (int l=inf.read (buf);l>0;l=inf.read (buf))
						outf.write (buf, 0, l);
					// Closed here so the file is complete before the viewer opens it; the finally
					// block closes them again, which does nothing to streams already closed.
					inf.close ();
					outf.close ();

					Intent emailIntent = new Intent(Intent.ACTION_VIEW);
					File file = new File(path);
					emailIntent.setDataAndType(FileUtils.getFileUri(ReportActivity.this, file),
					  "text/html");
		            startActivity(emailIntent);

				} catch (MessageException e){
					// A MessageException is shown to the user without being logged, while an
					// IOException is both logged and shown.
					Log.alertError (ReportActivity.this, e);
				} catch (IOException e){
					Log.logError (e);
					Log.alertError (ReportActivity.this, e);
				} finally {
					try { if (inf != null) inf.close (); } catch (IOException e) {}
					try { if (outf != null) outf.close (); } catch (IOException e) {}
				}
				// The click is consumed whether or not the send worked.
				return true;
			}
		});
		return (super.onCreateOptionsMenu (menu));
	}

}
