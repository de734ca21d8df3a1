/*
 * Robolectric tests of DataForm, the egg cook-time screen started from the launcher: they drive
 * its spinners, seek bar, text fields, buttons and menu, then read the shown texts, the timer
 * notification, window flags, dialogs and stored preferences. The static helpers launch, idle,
 * text and preferences are shared with the other test classes. Time moves only when idle advances
 * the main looper, which is how a 6:20 timer is run to its end in one call. Preferences written
 * before launch or between pause and resume are what the form reads.
 */
package com.zendetia.cookegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DataFormTest {

        /**
         * Starts the activity that the launcher intent resolves to, as Android does.
         */
        @SuppressWarnings("unchecked")
        static ActivityController<DataForm> launch() throws Exception {
                Application app = RuntimeEnvironment.getApplication();
                Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                // The class comes from the manifest's launcher entry, so these tests start
                // whatever activity the launcher would.
                Class<DataForm> activity = (Class<DataForm>) Class.forName(launcher.getComponent().getClassName());
                // setup() takes the activity through create, start, post-create, resume and
                // becoming visible, so the window has its views and action bar.
                ActivityController<DataForm> controller = Robolectric.buildActivity(activity, launcher).setup();
                // Runs what start-up posted to the main looper, so the first assertions see a
                // settled form.
                idle(Duration.ZERO);
                return controller;
        }

        static void idle(Duration duration) {
                // The main looper is paused: idleFor moves its clock by the duration and runs
                // every task that falls due, and Duration.ZERO runs only the tasks already due.
                shadowOf(Looper.getMainLooper()).idleFor(duration);
        }

        static String text(DataForm form, int id) {
                return ((TextView) form.findViewById(id)).getText().toString();
        }

        static SharedPreferences preferences() {
                // The same store that DataForm and EditPreferences use, so a write here changes
                // what the next launch or resume reads.
                return EditPreferences.getApplicationPreferences(RuntimeEnvironment.getApplication());
        }

        private static Notification timerNotification() {
                NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                // Null when no notification with DataForm's id is posted, which is how the tests
                // see that stopping the timer cancels it.
                return shadowOf(manager).getNotification(DataForm.NOTIFICATION_ID);
        }

        /**
         * The device's sound system: the ringer is on and every tone can be played, for 5 s.
         */
        @Before
        public void playableTones() {
                // Every data source reports 5000 ms and no preparation delay, so a tone can be
                // prepared and started at once; the ring stream volume is also set above zero.
                ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
                ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        }

        @Test
        public void startShowsTheDefaultForm() throws Exception {
                DataForm form = launch().get();

                assertNotNull(form.findViewById(R.id.mainLinearLayout));
                ActionBar actionBar = form.getSupportActionBar();
                assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
                assertEquals(3, ((Spinner) form.findViewById(R.id.eggstyle)).getCount());
                assertEquals("medium", ((Spinner) form.findViewById(R.id.eggstyle)).getSelectedItem());
                assertEquals("M", ((Spinner) form.findViewById(R.id.eggsize)).getSelectedItem());
                assertTrue(((LinearLayout) form.findViewById(R.id.adViewContainer)).getChildAt(0) instanceof AdView);
                // 6:20 is the cook time for these defaults; the other tests measure their changes
                // against it.
                assertEquals("6:20", text(form, R.id.cooktimeresult));
        }

        @Test
        public void everyInputAndTheCalculateButtonRecompute() throws Exception {
                DataForm form = launch().get();

                ((Spinner) form.findViewById(R.id.eggstyle)).setSelection(2);
                // Spinner selection reaches the form through posted callbacks, so the looper must
                // run before the time is read; typing into the altitude field recomputes at once,
                // as the check below shows.
                idle(Duration.ZERO);
                // Index 2 is hard, as formStateSurvivesLeavingAndRecreation reads back.
                assertEquals("8:36", text(form, R.id.cooktimeresult));
                ((Spinner) form.findViewById(R.id.eggstyle)).setSelection(1);
                ((SeekBar) form.findViewById(R.id.sbEggTemp)).setProgress(20);
                idle(Duration.ZERO);
                // Back to medium with the egg at 20 instead of 6, the time drops to 5:14.
                assertEquals("5:14", text(form, R.id.cooktimeresult));
                ((SeekBar) form.findViewById(R.id.sbEggTemp)).setProgress(6);
                ((EditText) form.findViewById(R.id.altitude)).setText("3000");
                // No idle here: an altitude of 3000 with the temperature back at 6 lengthens the
                // time to 8:33 at once.
                assertEquals("8:33", text(form, R.id.cooktimeresult));

                // While the timer runs, inputs leave the time alone; Calculate stops it and recomputes.
                form.findViewById(R.id.bStarttimer).performClick();
                ((EditText) form.findViewById(R.id.altitude)).setText("0");
                // Unchanged while running, even though altitude 0 gives 6:20.
                assertEquals("8:33", text(form, R.id.cooktimeresult));
                form.findViewById(R.id.bCalculate).performClick();
                // Calculate stops the timer, which also cancels its notification, and recomputes
                // with altitude 0.
                assertEquals("6:20", text(form, R.id.cooktimeresult));
                assertNull(timerNotification());
        }

        @Test
        public void weighButtonTogglesSizeClassAndTypedWeight() throws Exception {
                DataForm form = launch().get();
                // In size-class mode the button shows the weight range of the chosen size, M.
                assertEquals("53-63 g", text(form, R.id.bWeigh));

                form.findViewById(R.id.bWeigh).performClick();
                assertEquals(View.VISIBLE, form.findViewById(R.id.eggweight).getVisibility());
                assertEquals(View.GONE, form.findViewById(R.id.eggsize).getVisibility());
                assertEquals("M", text(form, R.id.bWeigh));
                // In typed-weight mode the button names the size class instead, and the time
                // becomes 6:28 before anything is typed.
                assertEquals("6:28", text(form, R.id.cooktimeresult));
                ((EditText) form.findViewById(R.id.eggweight)).setText("75");
                // 75 g is classed XL and raises the time to 7:31.
                assertEquals("XL", text(form, R.id.bWeigh));
                assertEquals("7:31", text(form, R.id.cooktimeresult));

                form.findViewById(R.id.bWeigh).performClick();
                assertEquals(View.VISIBLE, form.findViewById(R.id.eggsize).getVisibility());
                assertEquals("53-63 g", text(form, R.id.bWeigh));
                // Switching back restores the size spinner's M and its 6:20, so the typed weight
                // no longer counts.
                assertEquals("6:20", text(form, R.id.cooktimeresult));
        }

        @Test
        public void timerCountsDownStopsAndRingsAtTheEnd() throws Exception {
                ActivityController<DataForm> controller = launch();
                DataForm form = controller.get();
                View start = form.findViewById(R.id.bStarttimer);

                start.performClick();
                // Two seconds of looper time: 6:20 minus 2 s is 6:18, and the notification's
                // progress counts the 2 elapsed seconds.
                idle(Duration.ofSeconds(2));
                assertEquals("Stop timer", text(form, R.id.bStarttimer));
                assertEquals("6:18", text(form, R.id.cooktimeresult));
                Notification notification = timerNotification();
                assertTrue(shadowOf(notification).isOngoing());
                assertEquals(2, shadowOf(notification).getProgress());
                assertTrue((form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
                // While the timer runs, Back is consumed and sends the task to the background
                // instead of finishing the form.
                assertTrue(form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
                assertTrue(shadowOf(form).isTaskMovedToBack());

                start.performClick();
                // Stopping restores the full 6:20 rather than the 6:18 that was left.
                assertEquals("Start timer", text(form, R.id.bStarttimer));
                assertEquals("6:20", text(form, R.id.cooktimeresult));
                assertNull(timerNotification());

                start.performClick();
                // 381 s is one second past the 380 s of 6:20, so the last tick has run.
                idle(Duration.ofSeconds(381));
                assertEquals("Done!", text(form, R.id.cooktimeresult));
                assertEquals("Reset", text(form, R.id.bStarttimer));
                assertTrue(form.ringtone.isPlaying());
                // The keep-screen-on flag is held during the countdown and cleared when it ends.
                assertEquals(0, form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                start.performClick();
                assertFalse(form.ringtone.isPlaying());
                assertEquals("6:20", text(form, R.id.cooktimeresult));

                // Finished in the background: back in front, Reset still silences the alarm.
                controller.pause().resume();
                start.performClick();
                // Paused mid-run; the countdown and the alarm still happen while the form is not
                // in front.
                controller.pause();
                idle(Duration.ofSeconds(381));
                // Taken before resume so the check below is on the tone that was playing, whatever
                // form.ringtone holds after resuming.
                Ringtone alarm = form.ringtone;
                assertTrue(alarm.isPlaying());
                controller.resume();
                start.performClick();
                assertFalse(alarm.isPlaying());
        }

        @Test
        public void keepScreenOnFollowsItsPreference() throws Exception {
                // Written before launch so the form sees it from the start.
                preferences().edit().putBoolean("preventdisplayoff", false).commit();
                DataForm form = launch().get();
                form.findViewById(R.id.bStarttimer).performClick();
                assertEquals(0, form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Test
        public void rateOpensTheStoreAndEveryFourthRunAsks() throws Exception {
                // With 3 runs already counted, this launch is the one whose finished timer brings
                // up the rating dialog.
                preferences().edit().putInt("totalRuns", 3).commit();
                DataForm form = launch().get();

                shadowOf(form).clickMenuItem(R.id.menu_rate);
                // The Rate item opens this package's store page through a market: URI.
                assertEquals("market://details?id=com.zendetia.cookegg",
                                shadowOf(form).getNextStartedActivity().getDataString());

                // Cleared here so that setting it can be seen to come from the dialog's Rate now
                // button.
                form.rated = false;
                form.findViewById(R.id.bStarttimer).performClick();
                idle(Duration.ofSeconds(381));
                // The dialog shows once the timer has run out.
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                dialog.findViewById(R.id.rateme_btn_now).performClick();
                assertFalse(dialog.isShowing());
                assertEquals(Intent.ACTION_VIEW, shadowOf(form).getNextStartedActivity().getAction());
                assertTrue(form.rated);
        }

        @Test
        public void preferencesChangeTheUnits() throws Exception {
                ActivityController<DataForm> controller = launch();
                DataForm form = controller.get();
                shadowOf(form).clickMenuItem(R.id.menu_pref);
                assertEquals(EditPreferences.class.getName(),
                                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
                EditPreferences screen = Robolectric.setupActivity(EditPreferences.class);
                // Five entries: the altitude, temperature and weight units, the alarm tone and the
                // keep-screen-on switch.
                assertEquals(5, screen.getPreferenceScreen().getPreferenceCount());
                assertEquals("\u00B0C", preferences().getString("temperatureunit", ""));

                // Paused first so the change lands while the form is in the background and is
                // taken up on resume.
                controller.pause();
                preferences().edit().putString("temperatureunit", "\u00B0F").putString("weightunit", "oz")
                                .putString("altitudeunit", "ft").commit();
                controller.resume();
                idle(Duration.ZERO);
                // 42.8 °F is 6 °C (6 × 9/5 + 32), and 1.9-2.2 oz is 53-63 g divided by 28.35 and
                // rounded to one place.
                assertEquals("42.8", text(form, R.id.tvEggTemp));
                assertEquals("\u00B0F", text(form, R.id.temperatureunit));
                assertEquals("1.9-2.2 oz", text(form, R.id.bWeigh));
                // Units change only what is shown: the time stays 6:20.
                assertEquals("6:20", text(form, R.id.cooktimeresult));
                ((EditText) form.findViewById(R.id.altitude)).setText("3000");
                // The altitude is now read in feet: 3000 ft is about 914 m, so the time rises to
                // 6:53 instead of the 8:33 that 3000 m gives.
                assertEquals("6:53", text(form, R.id.cooktimeresult));
        }

        @Test
        public void removeAdsOnceTheAdfreePurchaseIsOwned() throws Exception {
                ActivityController<DataForm> controller = launch();
                DataForm form = controller.get();
                LinearLayout banner = form.findViewById(R.id.adViewContainer);

                // The menu item is handled, yet without a purchase the banner stays.
                assertTrue(shadowOf(form).clickMenuItem(R.id.menu_remove_ads));
                assertEquals(1, banner.getChildCount());
                assertFalse(form.isAdfreePurchased());

                BillingClient.own(form, "cookegg_adfree");
                // Pause and resume give the form a new look at the owned purchases; after that the
                // banner container is empty, the Remove ads item is gone and the adfree flag is
                // stored.
                controller.pause().resume();
                assertEquals(0, banner.getChildCount());
                Toolbar actionBar = form.getWindow().getDecorView().findViewById(R.id.action_bar);
                // The support action bar is a Toolbar with id action_bar in the decor view, which
                // is where its menu can be read.
                assertNull(actionBar.getMenu().findItem(R.id.menu_remove_ads));
                assertTrue(preferences().getBoolean("adfree", false));
        }

        /**
         * The device's media store: it takes every row it is given.
         */
        public static class MediaStoreProvider extends ContentProvider {
                /**
                 * Static so the test can read the last inserted row after the activity has gone;
                 * it keeps that row across tests.
                 */
                static ContentValues inserted;

                public boolean onCreate() {
                        return true;
                }

                public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                        return null;
                }

                public String getType(Uri uri) {
                        return null;
                }

                public Uri insert(Uri uri, ContentValues values) {
                        inserted = values;
                        // Every insert gets id 1, so the stored tone URI ends in /audio/media/1.
                        return ContentUris.withAppendedId(uri, 1);
                }

                public int delete(Uri uri, String selection, String[] args) {
                        return 0;
                }

                public int update(Uri uri, ContentValues values, String selection, String[] args) {
                        return 0;
                }
        }

        @Test
        public void firstStartInstallsTheAlarmTone() throws Exception {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                // Registers the recorder under the media store's authority, so the form's insert
                // of the tone lands in MediaStoreProvider.
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
                // Pausing after launch is enough for the install steps to have run.
                launch().pause();
                // The version code is stored once the tone is in place; with unmounted storage it
                // is left unwritten.
                assertEquals(22, preferences().getInt("versionCode", -1));
                assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
                assertTrue(preferences().getString("cookeggRingtoneUri", "").endsWith("/audio/media/1"));
                assertTrue(new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/cookegg_ring.ogg").exists());
        }

        @Test
        public void unmountedStorageKeepsTheOldVersionCode() throws Exception {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
                launch().pause();
                // -1 is the default passed to getInt, so the key was never written.
                assertEquals(-1, preferences().getInt("versionCode", -1));
        }

        @Test
        public void formStateSurvivesLeavingAndRecreation() throws Exception {
                ActivityController<DataForm> controller = launch();
                DataForm form = controller.get();
                ((Spinner) form.findViewById(R.id.eggstyle)).setSelection(2);
                ((SeekBar) form.findViewById(R.id.sbEggTemp)).setProgress(20);
                // Spinner and seek bar changes are applied before the form is torn down.
                idle(Duration.ZERO);
                // A full teardown and a fresh launch, so the values come back from the stored
                // preferences, not from saved instance state.
                controller.pause().stop().destroy();

                controller = launch();
                form = controller.get();
                assertEquals("hard", ((Spinner) form.findViewById(R.id.eggstyle)).getSelectedItem());
                assertEquals("20", text(form, R.id.tvEggTemp));

                // A finished timer comes back stopped, so its button starts a new run.
                form.findViewById(R.id.bStarttimer).performClick();
                // 600 s is well past the 380 s of 6:20, so the timer has finished before
                // recreation.
                idle(Duration.ofSeconds(600));
                form = controller.recreate().get();
                form.findViewById(R.id.bStarttimer).performClick();
                // After recreation a single click starts a new run, not a Reset.
                assertEquals("Stop timer", text(form, R.id.bStarttimer));

                // A running timer comes back stopped too, and the old screen's timer ends with it.
                form = controller.recreate().get();
                idle(Duration.ofSeconds(2));
                assertTrue(form.findViewById(R.id.bStarttimer).isEnabled());
                // Null even after two seconds, so the old screen's countdown posted nothing more.
                assertNull(timerNotification());

                RuntimeEnvironment.setQualifiers("+land");
                // The +land qualifier switches to the landscape layout, whose main container is
                // horizontal.
                controller.configurationChange();
                assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) form.findViewById(R.id.mainLinearLayout)).getOrientation());
        }
}
