/*
 * Robolectric tests of how DataForm fills in the altitude: a local HTTPS elevation server answers
 * from a points file, the shadow location manager supplies GPS fixes, and each test checks either
 * a finished lookup or a fallback to the typed altitude field. A lookup runs on a worker thread
 * and posts its result to the main looper, which is why the tests alternate real sleeps with
 * idling that looper. Permission is granted in setUp; the permission test revokes it itself.
 */
package com.zendetia.cookegg;

import static com.zendetia.cookegg.DataFormTest.idle;
import static com.zendetia.cookegg.DataFormTest.launch;
import static com.zendetia.cookegg.DataFormTest.preferences;
import static com.zendetia.cookegg.DataFormTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import elevation.ElevationServer;

@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {
        private HttpsServer server;
        private ShadowLocationManager locationManager;

        @Before
        public void setUp() throws Exception {
                // Started before any form is launched, because a launched form with permission
                // begins a lookup by itself, as failedLookupFallsBackToTyping shows.
                server = ElevationServer.start("stubs/elevation/points.csv");
                Application app = RuntimeEnvironment.getApplication();
                // Granted here so that launch() does not ask; missingPermissionIsAskedFor denies
                // it again before launching.
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        }

        @After
        public void tearDown() {
                // Stops at once, without waiting for open exchanges.
                server.stop(0);
        }

        /**
         * Zurich, 408 m in the points file.
         */
        private void simulateLocation() {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(47.3770);
                location.setLongitude(8.5416);
                location.setTime(System.currentTimeMillis());
                locationManager.simulateLocation(location);
        }

        /**
         * Waits for the lookup's worker thread and runs what it hands to the main thread.
         */
        private static void awaitLookup(DataForm form) throws InterruptedException {
                // Polls at most 200 times 25 ms, about 5 s of real time, while the waiting spinner
                // is shown; each pass runs whatever the worker has posted to the main looper by
                // then, and the loop ends as soon as the spinner hides, whether the lookup worked
                // or not.
                for (int i = 0; i < 200 && form.findViewById(R.id.waitAltitude).getVisibility() == View.VISIBLE; i++) {
                        Thread.sleep(25);
                        idle(Duration.ZERO);
                }
        }

        @Test
        public void locationIconFillsTheAltitude() throws Exception {
                DataForm form = launch().get();

                form.findViewById(R.id.ivLocation).performClick();
                // Runs what the tap posted before the fix arrives.
                idle(Duration.ZERO);
                simulateLocation();
                awaitLookup(form);
                assertEquals(View.VISIBLE, form.findViewById(R.id.tvAltitude).getVisibility());
                // Both the shown value and the editable field get 408, and the cook time moves
                // from the default 6:20 to 6:34.
                assertEquals("408", text(form, R.id.tvAltitude));
                assertEquals("408", text(form, R.id.altitude));
                assertEquals("6:34", text(form, R.id.cooktimeresult));

                // No new fix is simulated for the second lookup; 408 m shows as 1339 ft (408 /
                // 0.3048 ≈ 1338.6), while the cook time stays 6:34 because the height itself is
                // unchanged.
                preferences().edit().putString("altitudeunit", "ft").commit();
                form.findViewById(R.id.ivLocation).performClick();
                idle(Duration.ZERO);
                awaitLookup(form);
                assertEquals("1339", text(form, R.id.tvAltitude));
                assertEquals("6:34", text(form, R.id.cooktimeresult));

                // The edit icon swaps the looked-up value for the typed field.
                form.findViewById(R.id.ivLocationEdit).performClick();
                assertEquals(View.VISIBLE, form.findViewById(R.id.altitude).getVisibility());
                assertEquals(View.GONE, form.findViewById(R.id.tvAltitude).getVisibility());
        }

        @Test
        public void failedLookupFallsBackToTyping() throws Exception {
                // Stopped before launch, so the lookup that the launch starts gets no answer and
                // ends in the elevation error toast.
                server.stop(0);
                DataForm form = launch().get();
                simulateLocation();
                awaitLookup(form);
                assertEquals(View.VISIBLE, form.findViewById(R.id.altitude).getVisibility());
                assertEquals(form.getString(R.string.elevationError), ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void noLocationWithinFiveSecondsFallsBackToTyping() throws Exception {
                DataForm form = launch().get();
                // No fix is ever simulated; five seconds of looper time reach the location
                // timeout.
                idle(Duration.ofSeconds(5));
                assertEquals(View.VISIBLE, form.findViewById(R.id.altitude).getVisibility());
                assertEquals(form.getString(R.string.locationError), ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void locationOffFallsBackToTyping() throws Exception {
                // With location off, the tap falls back at once and the waiting spinner is not
                // left visible, so no awaitLookup is needed.
                locationManager.setLocationEnabled(false);
                DataForm form = launch().get();
                form.findViewById(R.id.ivLocation).performClick();
                idle(Duration.ZERO);
                assertEquals(View.VISIBLE, form.findViewById(R.id.altitude).getVisibility());
                assertEquals(View.GONE, form.findViewById(R.id.waitAltitude).getVisibility());
        }

        @Test
        public void missingPermissionIsAskedFor() throws Exception {
                Application app = RuntimeEnvironment.getApplication();
                shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                // With no rationale to show, the start asks. A denial falls back to typing and is not
                // asked again on resume.
                ActivityController<DataForm> first = launch();
                PermissionsRequest request = shadowOf(first.get()).getLastRequestedPermission();
                assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
                first.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                new int[]{PackageManager.PERMISSION_DENIED});
                first.pause().resume();
                assertEquals(View.VISIBLE, first.get().findViewById(R.id.altitude).getVisibility());

                // With a rationale due, a new launch does not ask but shows the typed field; the
                // request comes only from the snackbar action after the location icon is tapped.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_FINE_LOCATION, true);
                DataForm form = launch().get();
                assertEquals(View.VISIBLE, form.findViewById(R.id.altitude).getVisibility());

                form.findViewById(R.id.ivLocation).performClick();
                idle(Duration.ZERO);
                form.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
                assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                                shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        }
}
