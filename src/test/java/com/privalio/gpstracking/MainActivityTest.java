/*
 * Drives MainActivity through sign-in against a TrackingServer started before each test and
 * stopped after it. The test types the server address and the account, taps sign-in, and waits on
 * the main looper until the device list has two rows. It then clicks the second row and the first
 * entry of the dialog that opens. It expects DevicesInfoActivity to start with deviceId "2", so
 * the data file loaded by StandIn.start must give this account exactly two devices, with "Carro
 * 02" second.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInListsTheDevicesAndOpensTheChosenOnesDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.server_address)).setText("http://127.0.0.1:" + server.getPort());
        ((EditText) activity.findViewById(R.id.email)).setText(StandIn.MANAGER);
        ((EditText) activity.findViewById(R.id.password)).setText("gestor123");
        activity.findViewById(R.id.sign_in).performClick();

        final ListView devices = activity.findViewById(R.id.device_list);
        // The sign-in answer arrives asynchronously, so the row count is polled through waitUntil
        // rather than read straight after the click.
        StandIn.waitUntil(() -> devices.getCount() == 2);
        assertEquals("Carro 02", devices.getItemAtPosition(1));

        shadowOf(devices).performItemClick(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicesInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("deviceId"));
    }
}
