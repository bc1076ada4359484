/*
 * Lets the user sign in and pick a device. onCreate restores the saved server address, email and
 * password into the fields. signIn writes them back, drops the old session and asks
 * MainApplication for a fresh one, then loads api/devices and shows their names. A tapped row is
 * looked up in devices at the same index, so devices and the adapter must always hold the same
 * entries in the same order. chooseAction then opens DevicesInfoActivity or the ReportConfigure
 * dialog, passing the device's id as text.
 */
package com.privalio.gpstracking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.Model.Device;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The launcher: signs in to the tracking server with the address, email and password typed here,
 * lists the user's devices, and opens a chosen device's details or its report.
 */
public class MainActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    private EditText serverAddress;
    private EditText email;
    private EditText password;
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter's rows: row i is devices.get(i). It starts empty, like the adapter,
     * so there is no row to tap before a load.
     */
    private List<Device> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serverAddress = findViewById(R.id.server_address);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        serverAddress.setText(preferences.getString(MainApplication.PREFERENCE_URL, ""));
        email.setText(preferences.getString(MainApplication.PREFERENCE_EMAIL, ""));
        password.setText(preferences.getString(MainApplication.PREFERENCE_PASSWORD, ""));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseAction(devices.get(position));
            }
        });

        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        // Saved before the service is requested because MainApplication's sign-in reads the
        // address, email and password from these preferences, not from the fields. apply updates
        // the in-memory values at once, so that read sees them. The address and email are trimmed;
        // the password is kept exactly as typed.
        preferences.edit()
                .putString(MainApplication.PREFERENCE_URL, serverAddress.getText().toString().trim())
                .putString(MainApplication.PREFERENCE_EMAIL, email.getText().toString().trim())
                .putString(MainApplication.PREFERENCE_PASSWORD, password.getText().toString())
                .apply();
        // Emptied together with the adapter so the rows and the list stay aligned while the reload
        // is pending.
        devices = new ArrayList<>();
        adapter.clear();

        MainApplication application = (MainApplication) getApplication();
        // Without this, getServiceAsync would hand back the session signed in with the previous
        // settings instead of signing in with the ones just saved.
        application.removeService();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(MainActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // The adapter is cleared again because a result can arrive after the rows
                        // were already filled, for example when signIn ran twice before the first
                        // load finished. Each load replaces the list and rebuilds the names from
                        // it in the same order.
                        devices = response.body();
                        adapter.clear();
                        for (Device device : devices) {
                            adapter.add(device.getName());
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Returning false leaves the failure message to MainApplication, which shows it as
                // a toast.
                return false;
            }
        });
    }

    private void chooseAction(final Device device) {
        final String deviceId = String.valueOf(device.getId());
        String[] actions = {getString(R.string.device_info), getString(R.string.report)};
        new AlertDialog.Builder(this)
                .setTitle(device.getName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into actions: 0 is device_info, and any other value
                        // is the report.
                        if (which == 0) {
                            Intent info = new Intent(MainActivity.this, DevicesInfoActivity.class);
                            // Extra keys are case-sensitive: the info screen is given "deviceId",
                            // while the report dialog's argument below is "deviceID". Each
                            // receiver must read the spelling it is given.
                            info.putExtra("deviceId", deviceId);
                            startActivity(info);
                        } else {
                            Bundle arguments = new Bundle();
                            arguments.putString("deviceID", deviceId);
                            ReportConfigure reportConfigure = new ReportConfigure();
                            reportConfigure.setArguments(arguments);
                            reportConfigure.show(getFragmentManager(), "reportConfigure");
                        }
                    }
                })
                .show();
    }
}
