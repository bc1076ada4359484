/*
 * Shows one device's report for a chosen time window on a Google map and can replay its route.
 * Once the map is ready, three independent requests run. Each event leads to a position lookup
 * drawn as an event marker, and each stop leads to one drawn with its duration. The route is drawn
 * as arrow markers, start and end markers and a black line, after which the camera fits the line
 * and the loading dialog closes. The route list is shared state: the play toggle starts playback
 * only once it is set, and the worker walks it one point per second.
 */
package com.privalio.gpstracking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DrawTrip extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady. Every reply draws on it, so no request is sent before it exists.
     */
    private GoogleMap map;
    /**
     * Null until the route reply arrives. The play toggle checks for null, and the worker indexes
     * into it by position.
     */
    private List<Route> routeSet;
    /**
     * Holds the last stops reply, while the drawing loop reads the response body directly.
     */
    private List<Stops> stopSet;
    /**
     * Holds the last events reply and drives one position request per event.
     */
    private List<DeviceEvent> eventSet;
    private UiSettings mUiSettings;
    AlertDialog.Builder builder;

    /**
     * Static, so the start and end points are shared by every instance of this activity and hold
     * the last drawn route's endpoints.
     */
    private static LatLng POINT_A;
    private static LatLng POINT_B;

    /**
     * Keyed by device id, and holds the single playback marker so that later steps move it instead
     * of adding new ones.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    List<Polyline> markersList = new ArrayList<>();

    /**
     * The id and both time bounds come from the intent and go unchanged into every report request.
     */
    private long deviceId;
    public String deviceName;
    public String startFrom;
    public String endTo;
    /**
     * Rewritten by each playback step with that point's address or the loading placeholder.
     */
    private String address;

    private ToggleButton play;
    private ProgressDialog progress;

    /**
     * Filled in route order by the route reply, and backs both the drawn line and the camera
     * bounds.
     */
    ArrayList<LatLng> points;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_trip_map);
        // Created before any request is sent, so the route reply always has a list to append to.
        points = new ArrayList<>();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // The id arrives as a string extra. A missing or non-numeric value makes parseLong throw,
        // and the activity fails to start.
        deviceId = Long.parseLong(intent.getStringExtra("device_Id"));
        deviceName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");

        // The dialog stays up until moveToBounds closes it after a non-empty route, or the
        // empty-route branch closes it. Because it is cancelable, the user can also dismiss it
        // with back.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // Playback: checking the toggle starts worker, unchecking it pauses it.
        play = findViewById(R.id.play);
        play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Nothing plays until the route has loaded.
                if (isChecked && routeSet != null) {
                    // Posting runs the worker soon on the main thread. From then on the worker
                    // reschedules itself.
                    handler.post(worker);
                } else {
                    // Only the pending run is dropped. The worker's counter keeps its value, so
                    // checking the toggle again resumes from the same point.
                    handler.removeCallbacks(worker);
                }
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        // The map loads asynchronously, and onMapReady is called later. All fetching starts there.
        mapFragment.getMapAsync(this);

    }
    /**
     * Asks the service for the device's events in the window, passing the id as a one-element
     * array. Each event then triggers its own position request. With N events, N more requests
     * run, and their markers appear in whatever order the replies arrive.
     */
    private void fetchEvent(long id, String startTimeUtc, String endTimeUtc){
        MainApplication mainApplication = (MainApplication)getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                service.getEvent(new long[] {id}, startTimeUtc, endTimeUtc).enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        // The loop reads its size, so the reply body must not be null.
                        eventSet = response.body();
                        for (int i = 0; i < eventSet.size(); i++) {
                            long deviceId = eventSet.get(i).getDeviceId();
                            long positionId = eventSet.get(i).getPositionId();
                            String type = eventSet.get(i).getType();
                            // Passes each event's own device id and position id, so the marker
                            // shows exactly the position the event refers to.
                            fetchPosition(deviceId, positionId, type);
                        }
                    }
                });
            }
        });
    }
    /**
     * Requests the stops in the window and, for each non-null stop, asks for the position where it
     * happened. That request draws a marker showing how long the vehicle stood there.
     */
    private void fetchStops(long id, String startTimeUtc, String endTimeUtc){
        MainApplication mainApplication = (MainApplication)getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                service.getStops(id, startTimeUtc, endTimeUtc).enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        stopSet = response.body();
                        for (Stops stop : response.body()) {
                            if (stop != null) {
                                long positionId = stop.getPositionId();
                                long duration = stop.getDuration();

                                // Uses the activity's device id rather than one read from the
                                // stop, together with the stop's position id and duration in
                                // milliseconds.
                                fetchStopPosition(id, positionId, duration);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Fetches the positions matching a device id and position id. Each non-null result is handed
     * to drawMarker along with the event type that caused the lookup.
     */
    public void fetchPosition(long id, long positionId, String typeEvent){
        MainApplication mainApplication = (MainApplication)getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                service.getPositions(id, positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        for (Position position : response.body()) {
                            if (position != null) {
                                drawMarker(position, positionId, typeEvent);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Same lookup as fetchPosition, but the stop marker is built here, with the stop's duration in
     * place of speed.
     */
    public void fetchStopPosition(long id, long positionId, long stopDuration){
        MainApplication mainApplication = (MainApplication)getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                service.getPositions(id, positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        for (Position position : response.body()) {
                            if (position != null) {
                                // The pattern uses a 12-hour clock with an AM/PM marker, so 14:07
                                // prints as 02:07 followed by PM.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

                                String address;
                                // Stop markers get a fixed placeholder text when the position has
                                // no address yet.
                                if (position.getAddress() == null) {
                                    address = "Aguarde...";
                                } else{
                                    address = position.getAddress();
                                }

                                double lat = position.getLatitude();
                                double lon = position.getLongitude();

                                BitmapDrawable iconWithBorder = (BitmapDrawable) getResources().getDrawable(R.drawable.event_marker);
                                // Stop markers are scaled to 85×110, taller than the 80×80 pins
                                // used elsewhere.
                                Bitmap icon = Bitmap.createScaledBitmap(iconWithBorder.getBitmap(), 85, 110, false);

                                // stopDuration is in milliseconds. 5,400,000 ms gives "1hr", and
                                // (5,400,000 % 3,600,000) / 60,000 = 30 gives "30Min". Hours are
                                // not folded into days.
                                String str_hours = (stopDuration/3600000) + "hr";
                                String str_minutes = (stopDuration%3600000)/(60*1000) + "Min";

                                String event = getString(R.string.event);
                                String duration = getString(R.string.duration);
                                String last_update = getString(R.string.last_update);
                                String provideraddress = getString(R.string.address);


                                // A stop of 45,000 ms gives 0 hours and 45,000 / 60,000 = 0
                                // minutes, which prints as "0hr 0Min".
                                String durationInfo = str_hours+" "+str_minutes;
                                String vehicleStop = "Veículo Parado";
                                // Four lines: event, stop duration, fix time and address. The info
                                // window adapter prints them as they are.
                                String infoLine = event+": "+vehicleStop +"\n" + duration+": "+durationInfo +"\n" + last_update+": "+ simpleDateFormat.format(position.getFixTime()) + "\n" + provideraddress+": "+ address;


                                LatLng DEVICE_LOCATION = new LatLng(lat, lon);

                                // Stop markers are not rotated, unlike event and route markers.
                                map.addMarker(new MarkerOptions()
                                        .position(DEVICE_LOCATION)
                                        .title(deviceName)
                                        .snippet(infoLine)
                                        .icon(BitmapDescriptorFactory.fromBitmap(icon)));
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Builds one event marker from a position: it translates the event type into display text,
     * formats speed, time and address into a snippet, and adds a red pin rotated to the position's
     * course. It also installs the map-wide info window adapter, and each call replaces the
     * adapter with an equivalent one.
     */
    public void drawMarker(Position position, long positionId, String typeEvent){

        String strEvent = typeEvent;

        double speeds = position.getSpeed();

        // Treats the reported speed as knots, since one knot is 1.852 km/h. For example, 10 ×
        // 1.852 = 18.52.
        double calSpeed = speeds * 1.852;



        Map<String, Object> attributes = position.getAttributes();



        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

        String address;
        if (position.getAddress() == null) {
            // Unlike stop markers, event markers fall back to the app's loading text when there is
            // no address.
            address = getString(R.string.app_loading);
        } else{
            address = position.getAddress();
        }

        double lat = position.getLatitude();
        double lon = position.getLongitude();
        // Course in degrees becomes the marker's rotation, so the pin points along the heading.
        float course = (float) position.getCourse();

        BitmapDrawable iconWithBorder = (BitmapDrawable) getResources().getDrawable(R.drawable.red_pin_marker);
        Bitmap icon = Bitmap.createScaledBitmap(iconWithBorder.getBitmap(), 80, 80, false);


        // typeEvent must not be null, because equals is called on it. Only the three types shown
        // are translated, and any other type is shown as its raw string. Alarms also append the
        // position's "alarm" attribute.
        if (typeEvent.equals("alarm")) {
            strEvent = getString(R.string.alarm) +" "+ attributes.get("alarm");
        } else if (typeEvent.equals("ignitionOn")){
            strEvent = getString(R.string.ignition_on);
        }else if (typeEvent.equals("ignitionOff")){
            strEvent = getString(R.string.ignition_off);
        }

        // One decimal place in the default locale, so 18.52 shows as "18.5 km/h", or with a comma
        // where the locale uses one.
        String speedText = String.format("%.1f", calSpeed) + " km/h";

        String event = getString(R.string.event);

        String speed = getString(R.string.speed);
        String last_update = getString(R.string.last_update);
        String provideraddress = getString(R.string.address);

        String infoLine = event+": "+strEvent +"\n" + speed+": "+speedText +"\n" + last_update+": "+ simpleDateFormat.format(position.getFixTime()) + "\n" + provideraddress+": "+ address;


        LatLng DEVICE_LOCATION = new LatLng(lat, lon);

        map.addMarker(new MarkerOptions()
                .position(DEVICE_LOCATION)
                .title(deviceName)
                .snippet(infoLine)
                .rotation(course)
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));

        // getInfoWindow returns a whole view, so the map uses it for the window frame and
        // getInfoContents is never needed. The custom layout shows the title and the multi-line
        // snippet.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                LayoutInflater inflater = getLayoutInflater();
                // Inflated without a parent, because the map takes the returned view itself.
                @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.view_info, null);

                TextView details =  dialogView.findViewById(R.id.details);
                details.setText(marker.getSnippet());

                TextView title = (dialogView.findViewById(R.id.title));
                title.setText(marker.getTitle());
                return dialogView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;

            }
        });



    }

    /**
     * Requests the route for the window and draws it when it arrives. An empty route closes the
     * dialog, shows a toast and finishes the activity. Otherwise it adds an arrow marker per
     * point, start and end markers, and a line through all points, then fits the camera.
     */
    private void fetchRoute(long id, String startTimeUtc, String endTimeUtc){
        MainApplication mainApplication = (MainApplication)getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }
            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                service.getRoute(id, startTimeUtc, endTimeUtc).enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        // Setting this field is what enables playback. The toggle checks for it,
                        // and the worker reads it.
                        routeSet = response.body();
                        if(!routeSet.isEmpty()){
                            double startLat =  routeSet.get(0).getLatitude();
                            double startLong = routeSet.get(0).getLongitude();
                            // For a single-point route the first and last index are both 0, so the
                            // start and end markers share one spot.
                            int lastIndex = routeSet.size() - 1;
                            double stopLat = routeSet.get(lastIndex).getLatitude();
                            double stopLong = routeSet.get(lastIndex).getLongitude();


                            BitmapDrawable startDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.start);
                            Bitmap startIcon =  Bitmap.createScaledBitmap(startDrawable.getBitmap(), 80, 80, false);

                            BitmapDrawable stopDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.stop);
                            Bitmap stopIcon = Bitmap.createScaledBitmap(stopDrawable.getBitmap(), 80, 80, false);

                            final BitmapDrawable arrowDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.marker_arrow_online);
                            // One scaled arrow bitmap is built once and reused for every route
                            // marker.
                            final Bitmap icon = Bitmap.createScaledBitmap(arrowDrawable.getBitmap(), 80, 80, false);


                            // One marker per route point, rotated by its course, with a snippet of
                            // speed, fix time and address.
                            for (int i = 0; i < routeSet.size(); i++) {
                                LatLng point = new LatLng(routeSet.get(i).getLatitude(), routeSet.get(i).getLongitude());
                                float course = (float) routeSet.get(i).getCourse();
                                double speed = routeSet.get(i).getSpeed();
                                double calSpeed = speed * 1.852;

                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

                                String speedText = String.format("%.1f", calSpeed) + " km/h";

                                String speedRoute = getString(R.string.speed);
                                String last_update = getString(R.string.last_update);
                                String provideraddress = getString(R.string.address);

                                String infoLine = speedRoute+": "+speedText +"\n" + last_update+": "+ simpleDateFormat.format(routeSet.get(i).getFixTime()) + "\n" + provideraddress+": "+ routeSet.get(i).getAddress();

                                map.addMarker(new MarkerOptions()
                                        .position(point)
                                        .title(deviceName)
                                        .rotation(course)
                                        .snippet(infoLine)
                                        .icon(BitmapDescriptorFactory.fromBitmap(icon)));

                            }
                            // The first and last route points get their own markers with the start
                            // and stop icons.
                            POINT_A = new LatLng(startLat, startLong);
                            map.addMarker(new MarkerOptions().position(POINT_A).title(getString(R.string.start_point)).icon(BitmapDescriptorFactory.fromBitmap(startIcon)));

                            POINT_B = new LatLng(stopLat, stopLong);
                            map.addMarker(new MarkerOptions().position(POINT_B).title(getString(R.string.stop_point)).icon(BitmapDescriptorFactory.fromBitmap(stopIcon)));



                            // A 5-pixel black line. Points are added in route order, so the line
                            // follows the order of travel.
                            PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.BLACK);
                            for (int i = 0; i < routeSet.size(); i++) {
                                double lat = routeSet.get(i).getLatitude();
                                double lng = routeSet.get(i).getLongitude();
                                LatLng point = new LatLng(lat, lng);
                                points.add(point);
                            }

                            polylineOptions.addAll(points);
                            map.addPolyline(polylineOptions);
                            // Fitting the camera also closes the loading dialog, which ends
                            // loading on the non-empty path.
                            moveToBounds(polylineOptions);
                        } else {
                            progress.dismiss();
                            Toast.makeText(getBaseContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
    /**
     * Collects every point of the line into bounds and animates the camera to show them with 40
     * pixels of padding. Building bounds needs at least one point, and it is only called with a
     * non-empty route.
     */
    private void moveToBounds(PolylineOptions polylineOptions){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> latLngs = polylineOptions.getPoints();
        for (int i=0; i<latLngs.size(); i++) {
            builder.include(latLngs.get(i));
        }
        final LatLngBounds bounds = builder.build();
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 40);
        map.animateCamera(cameraUpdate);
        // Dismissed here, after the camera move starts, so the dialog covers the whole route
        // drawing.
        progress.dismiss();
    }

    /**
     * Stores the map once it is ready, turns on the zoom buttons and only then requests the
     * report, so that every reply finds the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        // Runs once the map's tiles have loaded and turns the traffic layer off.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });

        // The three requests start back to back and do not wait for one another, so event and stop
        // markers may appear before or after the route.
        fetchEvent(deviceId, startFrom, endTo);
        fetchStops(deviceId, startFrom, endTo);
        fetchRoute(deviceId, startFrom, endTo);
    }


    /**
     * Created while the activity is built, so it is tied to the main thread's looper. The worker
     * therefore runs where map calls are allowed.
     */
    private final Handler handler = new Handler();
    /**
     * Playback: each run reads route point i, reposts itself one second later while another point
     * follows, and moves the shared marker and camera to point i. The counter is kept across runs
     * and set back to the first point after the last one.
     */
    private final Runnable worker = new Runnable() {
        // The counter lives in the worker rather than the activity, so it persists across pauses
        // and resumes.
        private int i = 0;
        public void run() {
            // Assumes a non-empty route. The toggle only checks for null, but an empty route
            // finishes the activity before play is possible.
            float course = (float) routeSet.get(i).getCourse();

            double latitude = routeSet.get(i).getLatitude();
            double longitude = routeSet.get(i).getLongitude();

            double speed = routeSet.get(i).getSpeed();
            double calSpeed = speed * 1.852;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            if (routeSet.get(i).getAddress() == null) {


                // The shared address field is rewritten on every step, and an address-less point
                // gets the loading text.
                address = getBaseContext().getResources().getString(R.string.app_loading);
            } else{


                address = routeSet.get(i).getAddress();
            }



            String speeds = getBaseContext().getResources().getString(R.string.speed);

            String last_update = getBaseContext().getResources().getString(R.string.last_update);
            String provideraddress = getBaseContext().getResources().getString(R.string.address);

            String speedText = String.format("%.1f", calSpeed) + " km/h";

            // Three lines: speed, fix time and address. This matches the route markers' snippet
            // but has no event line.
            String infoLine = speeds+": "+speedText + "\n" + last_update+": "+ simpleDateFormat.format(routeSet.get(i).getFixTime()) + "\n" +provideraddress+": "+ address;

            LatLng DEVICE_LOCATION = new LatLng(latitude, longitude);



            // With three points: the run at 0 sets 1 and posts; the run at 1 sets 2 and posts; the
            // run at 2 sets 3. Since 3 is not below 3, it resets to 0 and posts nothing, so there
            // are three runs one second apart. The next run is posted before this point is drawn.
            i++;
            // Rescheduling only while another point follows is what stops the loop after the last
            // point. The counter then starts over, so the next play replays the route.
            if (i < routeSet.size()) {
                handler.postDelayed(this, 1000);
            } else {
                i = 0;
            }
            BitmapDrawable imageWithBorder = (BitmapDrawable) getResources().getDrawable(R.drawable.arrow);
            // The arrow bitmap is decoded and scaled to 105×130 again on every step.
            Bitmap bMarker = Bitmap.createScaledBitmap(imageWithBorder.getBitmap(), 105, 130, false);

            // The first step creates the marker and stores it under the device id. Later steps
            // reuse it and move it to the step's point.
            Marker marker = markers.get(deviceId);
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                        .title(deviceName)
                        .position(DEVICE_LOCATION)
                        .flat(true)
                        .snippet(infoLine)
                        .icon(BitmapDescriptorFactory.fromBitmap(bMarker))
                        .rotation(course));
                markers.put(deviceId, marker);
            } else {

                // Moving the existing marker and refreshing its rotation, icon and text gives the
                // look of one vehicle travelling the route.
                marker.setPosition(DEVICE_LOCATION);
                marker.setRotation(course);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap((bMarker)));
                marker.setFlat(true);
                marker.setTitle(deviceName);
                marker.setSnippet(infoLine);
            }
            // Zoom is capped at 18 on every step, and the camera below keeps whatever zoom the
            // user has chosen.
            map.setMaxZoomPreference(18);


            // The camera centres on the point and turns the map to the heading. A tilt of 90 asks
            // for the steepest view the map allows.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .bearing(course)
                    .tilt(90)
                    .zoom(map.getCameraPosition().zoom)
                    .build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // The adapter is reinstalled on every step, with the same layout and text as the event
            // markers use.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.view_info, null);

                    TextView details = dialogView.findViewById(R.id.details);
                    details.setText(marker.getSnippet());

                    TextView title = (dialogView.findViewById(R.id.title));
                    title.setText(marker.getTitle());
                    return dialogView;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;

                }
            });

            // Keeps the playback marker's window open, so each step shows that point's snippet.
            marker.showInfoWindow();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        // Dropping any pending step stops the worker from touching the map after the activity is
        // gone.
        handler.removeCallbacks(worker);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow closes the activity and stops playback, so no step stays queued.
            finish();
            onBackPressed();
            handler.removeCallbacks(worker);

            return true;
        }

        // Other menu items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
