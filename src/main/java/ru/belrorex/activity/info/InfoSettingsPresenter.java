/*
 * Fills the info screen and opens its web pages through InfoSettingsActivity, remembering in
 * webShow whether a page is currently open. It also starts the log-sending activity, with the
 * target class chosen by the current database's version string.
 */
package ru.belrorex.activity.info;

import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.activity.base.BaseActivityPresenter;
import ru.drarilix.multiversion.utils.HelpWebViewClient;
import ru.drarilix.resources.R;
import ru.belrorex.communication.DataExchangeActivity;

public class InfoSettingsPresenter extends BaseActivityPresenter<InfoSettingsActivity> {
    private int countClickIcon = 0;
    private final int fabricDebugChange = 11;
    /**
     * This flag is set by showWeb and cleared by onBackPressed; while it is set, a back press
     * returns to the base layout instead of leaving the screen.
     */
    private boolean webShow;
    private HelpWebViewClient client;

    public InfoSettingsPresenter(InfoSettingsActivity view) {
        super(view);
    }

    /**
     * setup must run before any showWeb call, because client is only assigned here and showWeb
     * uses it.
     */
    public void setup() {
        String version = String.format(getView().getString(R.string.app_version_builddate),
                Globals.getPackageVersionCode(), Formatter.formatDate(Globals.context, Globals.getBuildTime()));
        getView().setVersion(version);

        client = new HelpWebViewClient().setFinishListener(() -> getView().showWeb());
        getView().setWebViewClient(client);
        Calendar buildCalendar = new GregorianCalendar();
        buildCalendar.setTime(Globals.getBuildTime());
        // The year is taken from the build time, not from the current clock.
        getView().setCopyright(String.format(getView().getString(R.string.all_right), buildCalendar.get(Calendar.YEAR)));
    }

    /**
     * Returns true when the back press was consumed by closing an open page.
     */
    public boolean onBackPressed() {
        if (webShow) {
            webShow = false;
            getView().showBase();
            return true;
        }
        return false;
    }

    public void showArgeement() {
        showWeb("https://company.example/litsenzionnoe-soglashenie.html");
    }

    public void showPolitical() {
        showWeb("https://company.example/privacy-policy.html");
    }


    public void clickToSite() {
        showWeb("https://company.example");
    }

    private void showWeb(String url) {
        webShow = true;
        client.setClearHistory();
        getView().loadWeb(url);
    }

    public void send_log() {
        Intent intent = new Intent();
        intent.setClass(Globals.context, getStartClass());
        intent.setAction("SendErrorLog");
        getView().startActivity(intent);
    }

    public void send_log_by_email() {
        Intent intent = new Intent();
        intent.setClass(Globals.context, getStartClass());
        intent.setAction("SendErrorLogByEMail");
        getView().startActivity(intent);
    }
    /**
     * Version "5.4" selects the other package's DataExchangeActivity; "5.5" and any other version
     * keep the default from this package.
     */
    private Class<?> getStartClass() {
        Class startClass = DataExchangeActivity.class;
        String version = Globals.CurrentDatabase.getVersion();
        switch (version) {
            case "5.4":
                startClass = ru.pelsatro.communication.DataExchangeActivity.class;
                break;
            case "5.5":
                break;
        }
        return startClass;
    }
}
