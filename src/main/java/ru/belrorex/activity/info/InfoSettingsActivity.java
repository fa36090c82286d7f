package ru.belrorex.activity.info;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.logging.Level;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.activity.base.BaseActivity;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.HelpWebViewClient;
import ru.drarilix.resources.R;

public class InfoSettingsActivity extends BaseActivity {
    private InfoSettingsPresenter presenter;
    private TextView infoVersion;
    private WebView webView;
    private ProgressDialog dialog;
    private View base;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a WebView the method returns before the layout and presenter are set, so
        // presenter stays null; onBackPressed checks for that case.
        if (!HelpWebViewClient.hasWebView(this)) {
            Log.alertError(InfoSettingsActivity.this, R.string.msgNeedWebView);
            return;
        }
        setContentView(R.layout.activity_info);
        presenter = new InfoSettingsPresenter(this);

        infoVersion = findViewById(R.id.info_version);
        base = findViewById(R.id.info_base);
        findViewById(R.id.info_agreement_action).setOnClickListener(v -> presenter.showArgeement());
        findViewById(R.id.info_political_action).setOnClickListener(v -> presenter.showPolitical());
        findViewById(R.id.info_site_action).setOnClickListener(v -> presenter.clickToSite());
        findViewById(R.id.info_site_action).setOnClickListener(v -> presenter.clickToSite());
        // Level.OFF is the highest java.util.logging level, so any stored level below it means
        // logging is on. If logging is off or no database is open, both log buttons are hidden
        // instead of wired.
        if (Globals.CurrentDatabase != null && UserSettings.INSTANCE.getLogLevel(Globals.CurrentDatabase.Database) < Level.OFF.intValue()) {
            findViewById(R.id.info_send_log_action).setOnClickListener(v -> presenter.send_log());
            findViewById(R.id.info_send_by_email_log_action).setOnClickListener(v -> presenter.send_log_by_email());
        } else {
            findViewById(R.id.info_send_log_action).setVisibility(View.GONE);
            findViewById(R.id.info_send_by_email_log_action).setVisibility(View.GONE);
        }
        webView = findViewById(R.id.info_agreement_web);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccess(true);

        // This runs last because setup calls setVersion and setWebViewClient, which need
        // infoVersion and webView to be assigned already.
        presenter.setup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, is treated as a back press.
        onBackPressed();
        return true;
    }

    public void setVersion(String version) {
        infoVersion.setText(version);
    }

    public void setCopyright(String copyright) {
        ((TextView) findViewById(R.id.info_footer)).setText(copyright);
    }

    public void loadWeb(String url) {
        base.setVisibility(View.GONE);
        // The dialog is created once and reused; showWeb only hides it, so later loads call show()
        // on the same instance.
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(R.string.labelTableLoad);
            // On cancel, the presenter's onBackPressed clears its web flag and restores the base
            // layout when a page was open, and showBase is then called directly as well.
            dialog.setOnCancelListener(dialog -> {
                webView.stopLoading();
                presenter.onBackPressed();
                showBase();
            });
        }
        dialog.show();
        // The WebView is not made visible here; that waits for showWeb, which the client's finish
        // listener triggers.
        webView.loadUrl(url);
    }

    public void showBase() {
        base.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // The cache, form data, history and matches are cleared so the next page starts with no
        // trace of the previous one.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void showWeb() {
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if(webView!=null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if(presenter==null){
            super.onBackPressed();
            return;
        }
        if (!presenter.onBackPressed()) {
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onBackPressed();
        }
    }
}
