/*
 * Checks the failure path of MainApplication.getServiceAsync. StandIn.saveAccount first writes the
 * server address and a wrong password into the default shared preferences. The test then expects
 * onFailure, never onServiceReady, and afterwards no current user and the sign-in failure toast.
 * Each test starts and stops its own TrackingServer.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private TrackingServer server;
    private MainApplication application;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        application = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongPasswordReachesOnFailureAndTellsTheUser() {
        StandIn.saveAccount(server, StandIn.MANAGER, "errada");
        // A one-element array lets the anonymous callback set a flag that the waitUntil lambda can
        // read, since captured locals must be effectively final.
        final boolean[] failed = {false};
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                throw new AssertionError("signed in with a wrong password");
            }

            @Override
            public boolean onFailure() {
                failed[0] = true;
                return false;
            }
        });
        StandIn.waitUntil(() -> failed[0]);

        assertNull(application.getCurrentUser());
        assertEquals("Falha ao entrar: Email ou senha incorretos", ShadowToast.getTextOfLatestToast());
    }
}
