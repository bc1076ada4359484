/*
 * Shows live details for one tracked device, chosen by the "deviceId" intent extra, and refreshes
 * them every ten seconds. onCreate binds the views, shows a loading dialog and starts a Timer
 * whose runs call fetchInfo. fetchInfo fetches all devices and hands each one to displayInfo,
 * which fills the device fields only for the matching id and then calls fetchPos with that
 * device's position id. fetchPos fetches that position and passes it to displayPos, which turns
 * the course and attribute map into direction, ignition, battery, satellite and odometer text. Up
 * navigation and onDestroy both cancel the timer, which ends the refresh cycle.
 */
package com.privalio.gpstracking;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {
    /**
     * Kept as the raw string extra; displayInfo compares it with String.valueOf of each device id,
     * so it must be the plain decimal form of the id.
     */
    private String device_id;
    /**
     * Overwritten with the matched device's position id on every refresh, just before fetchPos is
     * called.
     */
    private long posId;
    /**
     * Closed by the first successful device or position result, or when the service cannot be
     * obtained; it is cancelable, so the user can close it sooner.
     */
    private ProgressDialog progress;
    private double course;
    private String cDirection;
    private SendDeviceCommand sendDeviceCommand;
    private FragmentTransaction fragmentTransaction;
    private TextView deviceCharge;
    private TableRow batteryLvl;
    private TableRow satLevel;
    private TextView satStatus;
    private TextView OdoMeter;
    /**
     * Drives the ten-second refresh; it must be cancelled, or its thread keeps calling fetchInfo
     * after the screen is gone.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_info_content);

        deviceCharge = findViewById(R.id.chargeStatus);
        batteryLvl = findViewById(R.id.batteryLevel);
        satLevel = findViewById(R.id.satLevel);
        satStatus = findViewById(R.id.satStatus);
        OdoMeter = findViewById(R.id.txtOdometer);
        Button sendCmd = findViewById(R.id.send_command);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.device_toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was just set; the Up arrow reaches
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        device_id = intent.getStringExtra("deviceId");

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // Assumes the application object is a MainApplication with a current user already set.
        boolean readonly = ((MainApplication) getApplicationContext()).getCurrentUser().getReadonly();
        // Only users who are not read-only get the button made visible; for others it keeps
        // whatever visibility the layout gives it.
        if (readonly != true){
            sendCmd.setVisibility(View.VISIBLE);
        }

        sendCmd.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key here is "deviceID", which differs in case from the intent's
                        // "deviceId".
                        Bundle cmd = new Bundle();
                        cmd.putString("deviceID", device_id);
                        fragmentTransaction = getFragmentManager().beginTransaction();
                        sendDeviceCommand = new SendDeviceCommand();
                        sendDeviceCommand.setArguments(cmd);
                        sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
                    }
                }
        );

        // Starta o task para atualizar o dispositivo a cada 10 segundos
        timer = new Timer();
        // The timer's first run also has zero delay, so two fetches start when the screen opens.
        fetchInfo();

        // The schedule is fixed-rate, with runs at 0, 10000, 20000 ms and so on, on the Timer's
        // own thread rather than the UI thread.
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                fetchInfo();
            }},0,10000);
    }


    public void fetchInfo(){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService webService) {
                // Fetches the whole device list; the filtering down to one device happens in
                // displayInfo.
                Call<List<Device>> call = webService.getDevices();
                call.enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // Every non-null device goes to displayInfo and dismisses the dialog, even
                        // though only the matching one changes the screen.
                        for (Device device : response.body()) {
                            if (!(device.equals(null))) {
                                displayInfo(device);
                                progress.dismiss();
                            }
                        }
                    }
                });
            }
            @Override
            public boolean onFailure() {
                // If the service cannot be obtained, the loading dialog is closed so the screen
                // does not stay blocked.
                progress.dismiss();
                return false;
            }
        });
    }

    public void fetchPos(final long posId, final long id){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService webService) {
                // The arguments are passed as device id first, then position id.
                Call<List<Position>> call = webService.getPositions(id, posId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        // Each returned position is displayed in turn, so when there are several,
                        // the last one stays on screen.
                        for (Position position : response.body()) {
                            if (!(position == null)) {
                                displayPos(position);
                                progress.dismiss();
                            }
                        }
                    }
                });
            }
            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    public void displayInfo(Device device){
        // For example, a device with id 42 matches only the extra "42"; all other devices are
        // ignored.
        if (device_id.equals(String.valueOf(device.getId()))){
            String deviceName = device.getName();
            String deviceModel = device.getModel();
            String deviceStatus = device.getStatus();
            String phone = device.getPhone();
            Date lastUpdate = device.getLastUpdate();
            long id = device.getId();
            posId = device.getPositionId();
            // The position request starts before the device fields are written; its response
            // arrives later through displayPos.
            fetchPos(posId, id);

            //Format date
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            // A device that has never reported has no last update, and shows none.
            String formattedDate = lastUpdate == null ? "" : sdf.format(lastUpdate);

            TextView deviceNameTxt = findViewById(R.id.deviceName);
            deviceNameTxt.setText(deviceName);

            TextView txtDeviceModel = findViewById(R.id.txtDeviceModel);
            txtDeviceModel.setText(deviceModel);

            TextView deviceStatusTxt = findViewById(R.id.txtDeviceStatus);
            deviceStatusTxt.setText(deviceStatus);

            TextView simNumber = findViewById(R.id.txtSimNumber);
            simNumber.setText(phone);

            TextView lastUpdateTxt = findViewById(R.id.txtLastUpdate);
            lastUpdateTxt.setText(formattedDate);

        }
    }

    public void displayPos(Position position){
        // Dismissed here too, so any displayed position ends the loading state.
        progress.dismiss();
        // A raw Map; its values are checked with equals against boxed literals, so the type of
        // each stored value decides which branch is taken.
        Map positionMap = position.getAttributes();

        // Degrees map to eight sectors: Norte covers 345 to 15, the other diagonals span 60
        // degrees and the cardinals 30. For example, 90 gives Leste, while 10 or 350 gives Norte,
        // as does any value outside 0 to 360.
        course = position.getCourse();
        if(course >= 15 && course < 75){
            cDirection = "Nordeste";
        }else if(course >= 75 && course < 105){
            cDirection = "Leste";
        }else if(course >= 105 && course < 165){
            cDirection = "Sudeste";
        }else if(course >= 165 && course < 195){
            cDirection = "Sul";
        }else if(course >= 195 && course < 255){
            cDirection = "Sudoeste";
        }else if(course >= 255 && course < 285){
            cDirection = "Oeste";
        }else if(course >= 285 && course < 345){
            cDirection = "Noroeste";
        }else{
            cDirection = "Norte";
        }

        String ignitionStatus;
        // An ignition value equal to Boolean true shows on, any other value shows off, and a
        // missing key shows not connected.
        if(positionMap.containsKey("ignition")){
            if(positionMap.get("ignition").equals(true)){
                ignitionStatus = getBaseContext().getResources().getString(R.string.on);
            }else ignitionStatus = getBaseContext().getResources().getString(R.string.off);
        }else ignitionStatus = getBaseContext().getResources().getString(R.string.not_connected);

        // The charge row is filled only when "charge" is present; otherwise the whole battery row
        // is hidden.
        if(positionMap.containsKey("charge")) {
            boolean charging = false;
            // Stays as the shown level when "battery" equals 4.
            String batLevel = "50%";
            if (positionMap.get("charge").equals(true)) {
                charging = true;
                if (positionMap.containsKey("battery")){
                    // Matches only a value equal to Integer 6; any other value except Integer 4 is
                    // shown as low.
                    if (positionMap.get("battery").equals(6)){
                        batLevel = getString(R.string.full);
                    }else if (!positionMap.get("battery").equals(4)){
                        batLevel = getString(R.string.low);
                    }
                }else {
                    batLevel = getString(R.string.not_connected);
                }
            } else {
                // Uses the same battery mapping as the charging branch; charging only changes the
                // text prefix.
                if (positionMap.containsKey("battery")){
                    if (positionMap.get("battery").equals(6)){
                        batLevel = getString(R.string.full);
                    }else if (!positionMap.get("battery").equals(4)){
                        batLevel = getString(R.string.low);
                    }
                }else {
                    batLevel = getString(R.string.not_connected);
                }
            }
            String chargeState;
            if (charging)chargeState = "Carregamento, ";
            else chargeState = "N\u00e3o está carregando, ";

            // For example, charging with battery 6 gives "Carregamento, " followed by a space and
            // the full string.
            deviceCharge.setText(chargeState + " " + batLevel);
        }else {
            // Nothing in this class makes a hidden row visible again on later refreshes.
            batteryLvl.setVisibility(View.GONE);
        }

        if(positionMap.containsKey("sat")) {
            // String.valueOf prints the satellite value whatever its stored type.
            satStatus.setText(String.valueOf(positionMap.get("sat")));
        }else {
            satLevel.setVisibility(View.GONE);
        }

        if(positionMap.containsKey("totalDistance")) {
            Object totalDistance = positionMap.get("totalDistance");
            // The cast requires the value to be a Double; 12345.6 divided by 1000 is 12.3456,
            // which is formatted as "12.35 km".
            double odometer = ((Double) totalDistance).doubleValue();
            odometer = odometer/1000;
            // Uses the default locale, so the decimal separator may be a comma.
            String odometerText = String.format("%.2f", odometer);
            odometerText = odometerText + " km";
            OdoMeter.setText(odometerText);
        }else {
            // Only the value text is hidden here, not a whole table row.
            OdoMeter.setVisibility(View.GONE);
        }

        TextView ignitionTxt = findViewById(R.id.txtIgnition);
        ignitionTxt.setText(ignitionStatus);

        TextView latitudeTxt = findViewById(R.id.txtLat);
        // Five decimals, so -23.550520 shows as -23.55052.
        latitudeTxt.setText(String.format("%.5f", position.getLatitude()));

        TextView longitudeTxt = findViewById(R.id.txtLng);
        longitudeTxt.setText(String.format("%.5f", position.getLongitude()));

        TextView directionTxt = findViewById(R.id.txtDirection);
        directionTxt.setText(cDirection);

        TextView addressTxt = findViewById(R.id.txtAddress);
        addressTxt.setText(position.getAddress());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The timer is cancelled before finishing; onDestroy cancels it again, and a second
            // cancel has no effect.
            timer.cancel();
            finish();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /** Stops the periodic refresh however the activity is left, the back button included. */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
