/*
 * Shows a map page, loaded from the raw osm HTML resource, in a WebView and pushes a JSON scene of
 * centre, icons, markers and path into it through a JavaScript update(...) call. When the page
 * finishes loading, a timer starts that redraws every 30 seconds. If the launching intent carries
 * data, one location parsed from that data is shown. Otherwise the user picks source and
 * destination waypoints, and the Go button starts a data-exchange activity. That activity's result
 * becomes loadedPath, which showPath draws. The timer and firstTimer are shared by both page
 * clients, and onDestroy cancels the timer.
 */
package ru.drarilix.multiversion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.utils.HelpWebViewClient;
import ru.drarilix.resources.R;

public class RouteActivity extends DrariLixMaterialActivity {
    /**
     * Public because the waypoint widgets are bound to these fields by reflection through getField
     * with the literal names "clientFrom" and "clientTo", so renaming them breaks Bind.
     */
    public WayPoint clientFrom;
    public WayPoint clientTo;

    /**
     * Path text from the data-exchange result, empty until one arrives. showPath reads it as
     * tab-separated lines: the first line is start lat, start lon, end lat, end lon, and each
     * later line is one point's lat and lon, for example "55.7\t37.6\t55.8\t37.5\n55.71\t37.59".
     */
    private String loadedPath;
    /**
     * TimerTask runs on a background thread, so each tick posts its redraw to the WebView rather
     * than touching it directly.
     */
    private Timer updateTimer;
    /**
     * Only the first timer redraw sends updateCenter true; every later tick sends false.
     */
    private boolean firstTimer;

    /**
     * Both waypoints start as empty waypoints of the current database, so the isVoid checks in
     * onCalculateRoute work before anything is selected. This needs Globals.CurrentDatabase to be
     * set before the activity is constructed.
     */
    public RouteActivity() {
        clientFrom = WayPoint.Companion.getEmpty(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);
        clientTo = WayPoint.Companion.getEmpty(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);
        loadedPath = "";
        updateTimer = null;
        firstTimer = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without WebView support the activity reports an error and returns before setContentView,
        // so no layout, client or timer is set up.
        if (!HelpWebViewClient.hasWebView(this)) {
            Log.alertError(this, R.string.msgNeedWebView);
            return;
        }

        setContentView(R.layout.route);
        WebView webRoute = (WebView)findViewById(R.id.webRoute);
        WebSettings wbSettings = webRoute.getSettings();
        // JavaScript must be on for the javascript:update(...) URLs that showLocation and showPath
        // load.
        wbSettings.setJavaScriptEnabled(true);
        wbSettings.setDefaultTextEncodingName("utf-8");
        wbSettings.setAllowFileAccess(true);
        webRoute.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        InputStream is = Globals.context.getResources().openRawResource(R.raw.osm);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // Up to 1,000,000 chars of the raw osm page are read into a fixed buffer until the stream ends.
        CharBuffer cb = CharBuffer.allocate(1000000);
        try {
            while (br.read(cb) > 0) {
                // keep reading until end of stream or the buffer is full
            }
            // Flipping limits the buffer to the text that was read and moves the position back to
            // 0, so toString gives that text alone.
            cb.flip();
            br.close();
            is.close();
        } catch (IOException ex) {
            Log.logError(ex);
        }

        // The page is loaded from the buffered text with a null base URL. The redraw timer starts
        // only from the chosen client's onPageFinished, so no update is sent before the page's
        // script exists.
        webRoute.loadDataWithBaseURL(null, cb.toString(), "text/html", "utf-8", null);
        final Intent intent = getIntent();

        // Intent data selects single-location mode: the route settings are hidden and no waypoint
        // widgets are bound.
        if (intent.getData() != null) {
            // Show a single location on the map
            findViewById(R.id.layoutSettings).setVisibility(View.GONE);
            webRoute.setWebViewClient(locationWebClient);
        } else {
            // With a GPS fix the source defaults to the current location; otherwise it stays the
            // empty waypoint.
            if (GPSService.Companion.getLocationLastUsed() != null) {
                clientFrom = WayPoint.Companion.getCurrentLocation(new DrariLixContext(this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database));
            }

            final WayPointWidget frmClientSrc = (WayPointWidget)findViewById(R.id.widgetClientFrom);
            final WayPointWidget frmClientDst = (WayPointWidget)findViewById(R.id.widgetClientTo);
            // The optional "ClientId" extra preselects the destination waypoint.
            final String clientId = intent.getStringExtra("ClientId");
            if (clientId != null) {
                clientTo = WayPoint.Companion.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, clientId);
            }
            frmClientSrc.setOnSelectedListener(onSelectClient);
            frmClientDst.setOnSelectedListener(onSelectClient);
            try {
                // If a field lookup or Bind throws, the error is only logged and the widgets stay
                // unbound.
                frmClientSrc.Bind(this, RouteActivity.class.getField("clientFrom"));
                frmClientDst.Bind(this, RouteActivity.class.getField("clientTo"));
            } catch (Exception e) {
                Log.logError(e);
            }
            findViewById(R.id.buttonGo).setOnClickListener(onCalculateRoute);
            webRoute.setWebViewClient(routeWebClient);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks, so no redraw is posted after the activity is destroyed.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result that has data is used. Its "Path" text replaces loadedPath, is
        // drawn with recentring, and the settings panel is hidden. The request code is not
        // checked.
        if (resultCode == Activity.RESULT_OK && data != null) {
            loadedPath = data.getStringExtra("Path");
            showPath(true);
            findViewById(R.id.layoutSettings).setVisibility(View.GONE);
        }
    }

    private final WebViewClient locationWebClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // For example, "geo:55.75,37.61?z=15" splits on ":" to "55.75,37.61?z=15", is cut
                // before "?" to "55.75,37.61", then splits on "," into lat 55.75 and lon 37.61. A
                // parse failure is logged and no timer starts.
                String latlon[] = getIntent().getData().toString().split(":")[1].split("\\?")[0].split(",");
                final double lat = Double.parseDouble(latlon[0]);
                final double lon = Double.parseDouble(latlon[1]);
                // onPageFinished can run more than once, so any earlier timer is cancelled before
                // a new one replaces it.
                if (updateTimer != null) {
                    updateTimer.cancel();
                    updateTimer.purge();
                }
                updateTimer = new Timer();
                // Delay 0 and period 30000 ms give one redraw at once and then one every 30
                // seconds, which picks up newer GPS fixes.
                updateTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        final WebView webRoute = (WebView) findViewById(R.id.webRoute);
                        webRoute.post(new Runnable() {
                            public void run() {
                                showLocation(firstTimer, lat, lon);
                                firstTimer = false;
                            }
                        });
                    }
                }, 0, 30000);
            } catch (Exception e) {
                Log.logError(e);
            }
        }
    };

    /**
     * Same timer scheme as locationWebClient, but each tick redraws the route from loadedPath and
     * the GPS fix through showPath.
     */
    private final WebViewClient routeWebClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer.purge();
            }
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final WebView webRoute = (WebView)findViewById(R.id.webRoute);
                    webRoute.post(new Runnable() {
                        public void run() {
                            showPath(firstTimer);
                            firstTimer = false;
                        }
                    });
                }
            }, 0, 30000);
        }
    };

    private final OnSelectedListener onSelectClient = new OnSelectedListener() {
        @Override
        public void onSelected(View view) {
        }
    };

    private final View.OnClickListener onCalculateRoute = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A destination is required; without one a message is shown and nothing is started.
            if (clientTo.isVoid()) {
                final AlertDialogBuilder builder = new AlertDialogBuilder(RouteActivity.this);
                builder.setMessage(R.string.msgDestPointEmpty);
                builder.show();
                return;
            }
            // Without a GPS fix the coordinates sent stay 0,0 and a selected source waypoint is
            // required, whose Id identifies the start. With a fix, clientFrom may still be empty
            // and its Id is sent anyway.
            double srcLat = 0;
            double srcLon = 0;
            if (GPSService.Companion.getLocationLastUsed() != null) {
                srcLat = GPSService.Companion.getLocationLastUsed().getLatitude();
                srcLon = GPSService.Companion.getLocationLastUsed().getLongitude();
            } else if (clientFrom.isVoid()) {
                final AlertDialogBuilder builder = new AlertDialogBuilder(RouteActivity.this);
                builder.setMessage(R.string.msgSrcPointEmpty);
                builder.show();
                return;
            }
            Intent intent = new Intent();
            // The target activity is found by name: the database version picks the package, so
            // version "5.4" becomes "ru.pelsatro.communication.DataExchangeActivity".
            String activityDataExchange = Globals.versionToPackage(Globals.CurrentDatabase.getVersion()) + ".communication.DataExchangeActivity";
            try {
                intent.setClass(RouteActivity.this, Class.forName(activityDataExchange));
            } catch (Exception e) {
                Log.logError(e);
            }

            intent.setAction("Route");
            intent.putExtra("CurrentLatitude", srcLat);
            intent.putExtra("CurrentLongitude", srcLon);
            intent.putExtra("FromClientId", clientFrom.Id);
            intent.putExtra("ToClientId", clientTo.Id);
            // The data-exchange activity's result comes back to onActivityResult, which sets
            // loadedPath.
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Sends one scene centred on the given point at scale 13: an "End" marker at that point, a
     * "Current" marker at the GPS fix when there is one, and no paths.
     */
    private void showLocation(boolean updateCenter, double lat, double lon) {
        final StringBuilder htmlTempl = new StringBuilder();
        // {LatCenter,LonCenter,ScaleFactor,UpdateCenter,Icons[],Markers[],Paths[]}
        htmlTempl.append("{\"lat\":").append(Double.toString(lat))
                 .append(", \"long\":").append(Double.toString(lon))
                 .append(", \"scale\":13, \"updateCenter\":").append((updateCenter) ? "true" : "false")
                 .append(", \"icons\": [<Icons>],\"markers\": [<Markers>], \"paths\": [<Paths>]}");

        final StringBuilder markers = new StringBuilder();
        markers.append("{\"title\":\"")
               .append(getString(R.string.startPath))
               .append("\", \"code\":\"0\", \"type\":\"1\",\"icon\":\"End\",\"lat\":")
               .append(Double.toString(lat))
               .append(",\"long\":")
               .append(Double.toString(lon))
               .append("}");

        if (GPSService.Companion.getLocationLastUsed() != null) {
            if (markers.length() > 0) {
                markers.append(",");
            }
            markers.append("{\"title\":\"")
                    .append(getString(R.string.iAmHere))
                    .append("\", \"code\":\"0\", \"type\":\"1\",\"icon\":\"Current\",");

            markers.append("\"lat\":")
                    .append(Double.toString(GPSService.Companion.getLocationLastUsed().getLatitude()))
                    .append(",\"long\":")
                    .append(Double.toString(GPSService.Companion.getLocationLastUsed().getLongitude()))
                    .append("}");
        }
        // The placeholders <Icons>, <Markers> and <Paths> in the template are filled by plain text
        // replacement, and the finished JSON is passed to the page's update function as a
        // single-quoted string.
        String osmCmd = htmlTempl.toString().replace("<Icons>", "{\"id\":\"End\", \"url\":\"https://openlayers.org/api/img/marker.png\"},"
                + "{\"id\":\"Current\", \"url\":\"https://openlayers.org/api/img/marker-gold.png\"}")
                .replace("<Paths>", "")
                .replace("<Markers>", markers.toString());
        WebView webRoute = (WebView)findViewById(R.id.webRoute);
        // The result looks like javascript:update('{"lat":55.75, "long":37.61, "scale":13,
        // "updateCenter":true, ...}').
        webRoute.loadUrl("javascript:update('" + osmCmd + "')");
    }

    /**
     * The map is centred on the route's start when a path is loaded, otherwise on the GPS fix,
     * otherwise on 0,0.
     */
    private void showPath(boolean updateCenter) {
        double lat = 0;
        double lon = 0;

        final StringBuilder htmlTempl = new StringBuilder();

        if (loadedPath.length() != 0) {
            // For the first line "55.7\t37.6\t55.8\t37.5", the first two columns give a centre of
            // lat 55.7, lon 37.6, which is the route start.
            String points[] = loadedPath.split("\n")[0].split("\t");
            lat = Double.parseDouble(points[0]);
            lon = Double.parseDouble(points[1]);
        } else if (GPSService.Companion.getLocationLastUsed() != null) {
            lat = GPSService.Companion.getLocationLastUsed().getLatitude();
            lon = GPSService.Companion.getLocationLastUsed().getLongitude();
        }

        // {LatCenter,LonCenter,ScaleFactor,UpdateCenter,Icons[],Markers[],Paths[]}
        htmlTempl.append("{\"lat\":").append(Double.toString(lat))
                 .append(", \"long\":").append(Double.toString(lon))
                 .append(", \"scale\":13, \"updateCenter\":").append((updateCenter) ? "true" : "false")
                 .append(", \"icons\": [<Icons>],\"markers\": [<Markers>], \"paths\": [<Paths>]}");

        // These three ids are the values the markers name in their "icon" keys: Start, End and
        // Current.
        StringBuilder icons = new StringBuilder();
        icons.append("{\"id\":\"Start\", \"url\":\"https://openlayers.org/api/img/marker-green.png\"},");
        icons.append("{\"id\":\"End\", \"url\":\"https://openlayers.org/api/img/marker.png\"},");
        icons.append("{\"id\":\"Current\", \"url\":\"https://openlayers.org/api/img/marker-gold.png\"}");
        final StringBuilder path = new StringBuilder();
        final StringBuilder markers = new StringBuilder();
        if (loadedPath.length() > 0) {
            String points[] = loadedPath.split("\n");

            // The start marker takes columns 0 and 1 of the first line and the end marker takes
            // columns 2 and 3. The text is inserted as it stands, without parsing.
            String startEnd[] = points[0].split("\t");
            markers.append("{\"title\":\"").append(getString(R.string.startPath)).append("\", \"code\":\"0\", \"type\":\"1\",")
                .append("\"icon\":\"Start\",\"lat\":").append(startEnd[0]).append(",\"long\":").append(startEnd[1]).append("}");
            markers.append(",{\"title\":\"").append(getString(R.string.endPath)).append("\", \"code\":\"0\", \"type\":\"1\",")
                    .append("\"icon\":\"End\",\"lat\":").append(startEnd[2]).append(",\"long\":").append(startEnd[3]).append("}");

            path.append("{\"width\":3, \"opacity\":0.5, \"color\":\"blue\",\"points\":[");
            // The loop starts at 1 to skip the start/end line and puts a comma before every point
            // but the first. Path points use the key "lon", while markers use "long".
            for (int i = 1; i < points.length; i++) {
                if (i > 1) path.append(',');
                startEnd = points[i].split("\t");
                path.append("{\"lat\":").append(startEnd[0]).append(",\"lon\":").append(startEnd[1]).append("}");
            }
            path.append("]}");
        }
        // When route markers exist, a comma separates them from the "Current" marker.
        if (GPSService.Companion.getLocationLastUsed() != null) {
            if (markers.length() > 0) {
                markers.append(",");
            }
            markers.append("{\"title\":\"").append(getString(R.string.iAmHere)).append("\", \"code\":\"0\", \"type\":\"1\",")
                   .append("\"icon\":\"Current\",");

            markers.append("\"lat\":").append(Double.toString(GPSService.Companion.getLocationLastUsed().getLatitude()))
                   .append(",\"long\":").append(Double.toString(GPSService.Companion.getLocationLastUsed().getLongitude()))
                   .append("}");
        }
        // With no loaded path, the path and route markers are empty, so the scene has "paths": []
        // and at most the "Current" marker.
        String osmCmd = htmlTempl.toString().replace("<Icons>", icons.toString())
                .replace("<Paths>", path.toString())
                .replace("<Markers>", markers.toString());
        WebView webRoute = (WebView)findViewById(R.id.webRoute);
        webRoute.loadUrl("javascript:update('" + osmCmd + "')");
    }
}
