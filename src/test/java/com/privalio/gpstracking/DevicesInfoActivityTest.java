/*
 * Robolectric tests of DevicesInfoActivity against the server returned by StandIn.start. Each test
 * signs in through StandIn and opens the screen for a device id the way MainActivity does. It then
 * waits for the asynchronous loads before checking texts, visibility, the refresh timer and the
 * command dialog. The default time zone is forced to UTC for each test and restored afterward.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesInfoActivityTest {
    private TrackingServer server;
    private TimeZone timeZone;
    /**
     * Set by open, which every test calls before tearDown reads it.
     */
    private ActivityController<DevicesInfoActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        timeZone = TimeZone.getDefault();
        // Fixed so that the formatted last-update time is the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // Closes the screen if a test left it open, so its periodic refresh does not outlive the
        // test; the first test shows that the up arrow finishes it.
        if (!controller.get().isFinishing()) {
            shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        }
        server.stop();
        TimeZone.setDefault(timeZone);
    }

    private DevicesInfoActivity open(String deviceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevicesInfoActivity.class).putExtra("deviceId", deviceId);
        // setup runs create, start and resume, so the screen has started its loads before open
        // returns.
        controller = Robolectric.buildActivity(DevicesInfoActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(DevicesInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceAndItsLatestPositionAndTheUpArrowCloses() {
        StandIn.signIn(server, StandIn.MANAGER, "gestor123");
        final DevicesInfoActivity activity = open("1");
        // Waits for the position's address before reading every field.
        StandIn.waitUntil(() -> !text(activity, R.id.txtAddress).isEmpty());

        assertEquals("Caminhão 01", text(activity, R.id.deviceName));
        assertEquals("GT06", text(activity, R.id.txtDeviceModel));
        assertEquals("online", text(activity, R.id.txtDeviceStatus));
        assertEquals("+5511999990001", text(activity, R.id.txtSimNumber));
        // Rendered in UTC because of setUp, as day-month-year with a 12-hour clock.
        assertEquals("01-12-2026 10:05:00 AM", text(activity, R.id.txtLastUpdate));
        assertEquals("Desligada", text(activity, R.id.txtIgnition));
        assertEquals("Carregamento,  Cheia", text(activity, R.id.chargeStatus));
        assertEquals("9", text(activity, R.id.satStatus));
        // The odometer shows totalDistance in kilometres with two decimals, and coordinates show
        // five decimals.
        assertEquals("14.25 km", text(activity, R.id.txtOdometer));
        assertEquals("-23.56600", text(activity, R.id.txtLat));
        assertEquals("-46.63800", text(activity, R.id.txtLng));
        assertEquals("Sudoeste", text(activity, R.id.txtDirection));
        assertEquals("Avenida da Liberdade, 1420 - Liberdade, São Paulo - SP", text(activity, R.id.txtAddress));
        // A manager may send commands, so the button is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_command).getVisibility());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hidesTheSendButtonFromAReadOnlyUserAndStopsRefreshingOnBack() throws Exception {
        // A read-only user, so the send button must be gone.
        StandIn.signIn(server, StandIn.READER, "leitor123");
        final DevicesInfoActivity activity = open("2");
        StandIn.waitUntil(() -> !text(activity, R.id.txtAddress).isEmpty());

        assertEquals("Carro 02", text(activity, R.id.deviceName));
        assertEquals(View.GONE, activity.findViewById(R.id.send_command).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.batteryLevel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.satLevel).getVisibility());

        // Back followed by the full teardown must cancel the refresh timer.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        Field timer = DevicesInfoActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves the
        // private field timer was cancelled. It is read by reflection because it has no accessor.
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(activity)).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void displayRules() {
        StandIn.signIn(server, StandIn.MANAGER, "gestor123");
        DevicesInfoActivity activity = open("1");
        ObjectMapper mapper = new ObjectMapper();

        // A device that has never reported.
        activity.displayInfo(mapper.convertValue(Map.of("id", 1, "name", "Caminhão 01"), Device.class));
        // A Device without lastUpdate shows empty text rather than failing.
        assertEquals("", text(activity, R.id.txtLastUpdate));

        // Compass sectors: a boundary belongs to the sector it opens; outside 15-345 is Norte.
        Object[][] courses = {{74.9, "Nordeste"}, {75.0, "Leste"}, {-10.0, "Norte"}};
        for (Object[] course : courses) {
            // Each Position is built from a map through Jackson, with course set and attributes
            // empty.
            activity.displayPos(mapper.convertValue(Map.of("course", course[0], "attributes", Map.of()), Position.class));
            assertEquals(course[1], text(activity, R.id.txtDirection));
        }

        // Ignition counts only a boolean true: the text "true" shows Desligada, and a missing key
        // shows Não conectado. The battery value picks the level text: 3 gives Fraca, 4 gives 50%,
        // and none gives Não conectado. Charge picks Carregamento or Não está carregando.
        Object[][] cases = {
                // attributes, ignition, battery text
                {Map.of("ignition", true, "charge", false, "battery", 3), "Ligada", "Não está carregando,  Fraca"},
                {Map.of("ignition", "true", "charge", true, "battery", 4), "Desligada", "Carregamento,  50%"},
                {Map.of("charge", true), "Não conectado", "Carregamento,  Não conectado"},
        };
        for (Object[] c : cases) {
            activity.displayPos(mapper.convertValue(Map.of("attributes", c[0]), Position.class));
            assertEquals(c[1], text(activity, R.id.txtIgnition));
            assertEquals(c[2], text(activity, R.id.chargeStatus));
        }

        // totalDistance is in metres: 12500.0 / 1000 = 12.5, shown as 12.50 km.
        activity.displayPos(mapper.convertValue(Map.of("attributes", Map.of("totalDistance", 12500.0)), Position.class));
        assertEquals("12.50 km", text(activity, R.id.txtOdometer));
    }

    @Test
    public void sendsTheChosenCommandForTheDevice() {
        StandIn.signIn(server, StandIn.MANAGER, "gestor123");
        DevicesInfoActivity activity = open("1");
        activity.findViewById(R.id.send_command).performClick();
        // Dialog show and dismiss are committed later; executing pending transactions makes the
        // fragment findable by its tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        dialog.getView().findViewById(R.id.engine_resume).performClick();
        dialog.getView().findViewById(R.id.send).performClick();

        // Waits for the success toast, which is shown just before the dialog dismisses itself.
        StandIn.waitUntil(() -> "Comando enviado".equals(ShadowToast.getTextOfLatestToast()));
        activity.getFragmentManager().executePendingTransactions();
        // After a second flush, the dismissed dialog is no longer in the fragment manager.
        assertNull(activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag"));
        // The server recorded exactly one command, with the chosen type and the opened device's
        // id.
        List<JsonNode> commands = server.getCommands();
        assertEquals(1, commands.size());
        assertEquals(1, commands.get(0).get("deviceId").asLong());
        assertEquals("engineResume", commands.get(0).get("type").asText());
    }
}
