/*
 * Robolectric tests of DrawTrip, opened as the app does it, via ReportActivity, against the server
 * from StandIn.start after a manager sign-in. They read what the map fragment lists as text rows.
 * The cases cover a period with data, an empty period, a failed load, and the one-second playback.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DrawTripTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Every test starts signed in as a manager.
        StandIn.signIn(server, StandIn.MANAGER, "gestor123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the trip as ReportConfigure does: through ReportActivity. */
    private DrawTrip openTrip(String start, String end) {
        Intent report = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("deviceId", "1").putExtra("start", start).putExtra("end", end);
        final ReportActivity bridge = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // ReportActivity finishes once it has started DrawTrip, so finishing means the intent is
        // ready.
        StandIn.waitUntil(bridge::isFinishing);
        // Robolectric does not launch the next activity itself, so the started intent, with its
        // renamed extras, is used to build DrawTrip directly.
        Intent trip = shadowOf(bridge).getNextStartedActivity();
        assertEquals("Caminhão 01", trip.getStringExtra("name"));
        return Robolectric.buildActivity(DrawTrip.class, trip).setup().get();
    }

    /** The texts of the rows that the map stand-in lists for what is drawn on it. */
    private static List<String> rows(DrawTrip trip) {
        SupportMapFragment fragment = (SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.mapView1);
        // The fragment's view is a ScrollView whose first child holds the rows; non-text children
        // are skipped.
        ViewGroup list = (ViewGroup) ((ScrollView) fragment.getView()).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    private static long count(List<String> rows, String start) {
        return rows.stream().filter(row -> row.startsWith(start)).count();
    }

    private static GoogleMap map(DrawTrip trip) {
        // A one-element array lets the anonymous callback hand the map out.
        final GoogleMap[] map = {null};
        ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.mapView1))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // getMapAsync answers through the main looper, so the looper is drained before the map is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void drawsTheRouteEventsAndStopsOfThePeriod() {
        final DrawTrip trip = openTrip("2026-12-01T10:00:00Z", "2026-12-01T10:05:00Z");
        // 13 rows: 1 route summary, 6 points, start, arrival, 3 events and 1 stop.
        StandIn.waitUntil(() -> rows(trip).size() == 13);
        List<String> rows = rows(trip);

        assertEquals(1, count(rows, "Rota: 6 pontos"));
        // One row per route point, each beginning with the device name and its speed.
        assertEquals(6, count(rows, "Caminhão 01\nVelocidade: "));
        assertEquals(1, count(rows, "Ponto de partida\n-23.55300, -46.63450"));
        assertEquals(1, count(rows, "Ponto de chegada\n-23.56600, -46.63800"));
        assertEquals(1, count(rows, "Caminhão 01\nEvento: Ignição ligada\n"));
        assertEquals(1, count(rows, "Caminhão 01\nEvento: Alarme sos\n"));
        assertEquals(1, count(rows, "Caminhão 01\nEvento: Ignição desligada\n"));
        // The stop row shows its duration in hours and minutes.
        assertEquals(1, count(rows, "Caminhão 01\nEvento: Veículo Parado\nDuração: 0hr 1Min\n"));

        LatLng camera = map(trip).getCameraPosition().target;
        // The target is the midpoint of the start and arrival points: (-23.55300 + -23.56600) / 2
        // = -23.5595 and (-46.63450 + -46.63800) / 2 = -46.63625.
        assertEquals(-23.5595, camera.latitude, 1e-9);
        assertEquals(-46.63625, camera.longitude, 1e-9);
        // The latest dialog shown is no longer showing once the report is drawn.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmptyPeriodSaysSoAndCloses() {
        final DrawTrip trip = openTrip("2026-11-01T00:00:00Z", "2026-11-01T23:59:59Z");
        // A period with no data finishes the screen after a toast.
        StandIn.waitUntil(trip::isFinishing);
        assertEquals("Nenhum dado no período", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWaitsForARouteThatFailedToLoad() {
        // Stopped first so every request in this test fails. DrawTrip is then opened directly with
        // the extras ReportActivity would send, since ReportActivity would need the device list.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawTrip.class).putExtra("device_Id", "1")
                .putExtra("name", "Caminhão 01").putExtra("startTimeMap", "2026-12-01T10:00:00Z").putExtra("endTimeMap", "2026-12-01T10:05:00Z");
        DrawTrip trip = Robolectric.buildActivity(DrawTrip.class, intent).setup().get();
        ((ToggleButton) trip.findViewById(R.id.play)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no route loaded, play draws nothing and does not fail.
        assertEquals(0, rows(trip).size());
    }

    @Test
    public void playMovesAMarkerAlongTheRouteOncePerSecondAndPauses() {
        final DrawTrip trip = openTrip("2026-12-01T10:00:00Z", "2026-12-01T10:05:00Z");
        StandIn.waitUntil(() -> rows(trip).size() == 13);
        ToggleButton play = trip.findViewById(R.id.play);

        play.performClick();
        // The first click draws the marker on the first route point at once.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = rows(trip);
        assertTrue(rows.get(rows.size() - 1).endsWith("-23.55300, -46.63450"));

        // One second later the marker moves to the second point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows = rows(trip);
        assertTrue(rows.get(rows.size() - 1).endsWith("-23.55570, -46.63520"));

        // A second click pauses, and three seconds pass with no new row.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(rows, rows(trip));

        // Playing again resumes with the third point, not from the first.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = rows(trip);
        assertTrue(rows.get(rows.size() - 1).endsWith("-23.55840, -46.63590"));

        // It ends on the last point, and playing again starts over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds reach the sixth and last point, and the marker stays there.
        rows = rows(trip);
        assertTrue(rows.get(rows.size() - 1).endsWith("-23.56600, -46.63800"));
        // The first click turns play off and the second turns it on again.
        play.performClick();
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = rows(trip);
        assertTrue(rows.get(rows.size() - 1).endsWith("-23.55300, -46.63450"));

        // The up arrow closes the screen and stops the playback.
        shadowOf(trip).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(trip.isFinishing());
        assertEquals(rows, rows(trip));
    }
}
