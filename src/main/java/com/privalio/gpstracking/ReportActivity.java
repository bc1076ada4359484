/*
 * Has no layout of its own. It waits for the shared service, fetches the device list to find the
 * name for the requested id, and forwards the period to DrawTrip under DrawTrip's own extra keys.
 * It finishes once the list or a sign-in failure arrives, and stays open only while a request is
 * still pending.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.Model.Device;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Opened by ReportConfigure with "deviceId", "start" and "end": looks up the device's name and
 * opens DrawTrip for that period, then closes itself.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Kept as text and compared with each device id turned into text, so "1" matches the
        // device whose id is 1.
        final String deviceId = intent.getStringExtra("deviceId");

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The application context serves the error toasts because this activity finishes
                // on every outcome.
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        for (Device device : response.body()) {
                            if (String.valueOf(device.getId()).equals(deviceId)) {
                                Intent trip = new Intent(ReportActivity.this, DrawTrip.class);
                                // Extra keys change here: deviceId becomes device_Id, start
                                // becomes startTimeMap and end becomes endTimeMap. The values are
                                // passed on unchanged.
                                trip.putExtra("device_Id", deviceId);
                                trip.putExtra("name", device.getName());
                                trip.putExtra("startTimeMap", intent.getStringExtra("start"));
                                trip.putExtra("endTimeMap", intent.getStringExtra("end"));
                                startActivity(trip);
                            }
                        }
                        // Reached whether or not a device matched; with no match no trip opens and
                        // the screen just closes.
                        finish();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Closed on a failed sign-in too; returning false lets MainApplication show the
                // failure.
                finish();
                return false;
            }
        });
    }
}
