/*
 * Runs the egg-boiling calculator screen. It reads egg style, weight or size class, start
 * temperature and altitude from the form, computes a cook time in seconds and runs it as a
 * countdown with a progress notification and an alarm tone. calculate() is the hub: every input
 * listener and each finished altitude lookup call it, and it does nothing while timerMode is
 * TIMER_MODE_RUNNING. Altitude comes from manual entry or from the fused location client, whose
 * callbacks fetch an elevation on a worker thread, store it through the synchronized setter and
 * post updateAltitude to the main thread. Form state, units, run counts and the ad-free flag are
 * written to preferences in onPause and read back in onResume.
 */
package com.zendetia.cookegg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Also serves as the BillingProvider, handing out its BillingManager and the ad-free flag, and
 * receives the location permission result itself.
 */
public class DataForm extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, BillingProvider {
        protected LinearLayout mainLinearLayout;
        protected Spinner eggStyleSpn;
        protected ArrayAdapter<CharSequence> eggStyleAdapter;
        protected SeekBar sbEggTemp;
        protected TextView tvEggTemp;
        /**
         * Egg start temperature in °C, equal to the seek bar progress. The label tvEggTemp shows
         * it in the display unit, and getEggTemp converts that label back to °C.
         */
        protected int eggTempC;

        protected RadioButton rb_size;
        protected RadioButton rb_weight;
        protected ImageView ivLocation;
        protected ImageView ivLocationEdit;
        protected Button startButton;
        protected TextView cookTimeResultTxt;
        protected TextView cookingAdvice;

        /**
         * Application preferences from EditPreferences. onResume reassigns it, so unit changes
         * made on the preference screen apply on return. Worker threads also read the altitude
         * unit from it.
         */
        protected SharedPreferences values;
        /**
         * Current countdown. It is null until the first start, replaced on each start, and
         * cancelled by stop, by the calculate button and in onDestroy.
         */
        protected CountDownTimer cookTimer;
        /**
         * Alarm played when the countdown finishes. onResume chooses it, and the reset press of
         * the start button stops it.
         */
        protected Ringtone ringtone;
        private static final String TAG = "DataForm";
        /**
         * Created in startTimer and reused by every tick and by onFinish, so they all update the
         * notification under NOTIFICATION_ID.
         */
        private NotificationCompat.Builder mNotificationBuilder;
        /**
         * True between onResume and onPause. onFinish uses it to choose between removing the
         * notification and turning it into a finished message.
         */
        private boolean isVisible;
        /**
         * Set once the permission dialog is answered without a grant. After that,
         * calculateElevation shows manual altitude entry instead of asking again. It is not saved,
         * so a recreated activity starts with false.
         */
        private boolean locationDenied;
        protected NotificationManagerCompat notificationMgr;
        protected Notification notification;
        protected Intent notificationIntent;
        /**
         * Reopens this activity with its own launch intent when the notification is tapped.
         */
        protected PendingIntent contentIntent;
        /**
         * Channel registered in createNotificationChannel and passed to the notification builder.
         * On API 26 and later the two must name the same channel.
         */
        private String CHANNEL_ID = "CookEggNotification";
        /**
         * Holds WEIGHT_CLASS_MODE (size spinner) or WEIGHT_MANUAL_MODE (typed weight). With any
         * other value getEggWeight returns 0 and the weigh button text is empty.
         */
        protected int weightMode;
        /**
         * Cook time in whole seconds from the last calculate(). It sets the countdown length and
         * the notification progress maximum.
         */
        protected int cookTimeInt;
        /**
         * Remaining-time text written by each tick and shown through updateCooktime.
         */
        protected String cookTimeStr;
        private Button weighButton;
        /**
         * Mirrors the size spinner's position and label. getEggWeight maps its position to a class
         * weight.
         */
        private mySpinnerSelection eggSizeSpnSelection;
        protected mySpinnerSelection eggStyleSpnSelection;
        private Spinner eggSizeSpn;
        private ArrayAdapter<CharSequence> eggSizeAdapter;
        private LocationManager _locationManager;
        /**
         * Latest fix from the last-location request, the update callback or the platform listener.
         * locationTimeout checks it for null to tell whether any fix arrived.
         */
        private Location location;
        private Purchase mPurchase;
        /**
         * Count of completed countdowns, persisted in onPause. Every fourth one offers the rating
         * dialog while rated is false.
         */
        private int totalRuns;
        protected boolean rated;
        /**
         * Loaded in onResume and set by the purchase listener. It chooses the menu variant and
         * decides whether onCreate adds the banner.
         */
        private boolean adfree = false;
        private BillingManager mBillingManager;
        /**
         * Version code stored after the last successful upgrade step. It is -1 when nothing was
         * stored, so any installed version counts as newer.
         */
        private int versionCode = -1;
        private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
        private FusedLocationProviderClient mFusedLocationClient;
        /**
         * Bound to the thread that constructs the activity, which is the main thread, so worker
         * threads post their UI updates through it.
         */
        private Handler handler = new Handler();
        /**
         * Media store uri of the copied alarm tone, set by saveas. While it is empty, onResume
         * falls back to the system default ringtone.
         */
        private String cookeggRingtoneUri = "";

        protected static final int CALC_SIZE_MODE = 0;
        protected static final int CALC_WEIGHT_MODE = 1;

        /**
         * Kept apart from the CALC_ constants. weightMode takes one of these two values, but it is
         * 0 before onResume, which matches neither, so the weigh button label set in onCreate
         * starts empty.
         */
        protected static final int WEIGHT_CLASS_MODE = 2;
        protected static final int WEIGHT_MANUAL_MODE = 3;

        /**
         * The start button cycles STOPPED, RUNNING, FINISHED and back to STOPPED. A stop pressed
         * during RUNNING returns straight to STOPPED.
         */
        protected static final int TIMER_MODE_STOPPED = 0;
        protected static final int TIMER_MODE_RUNNING = 1;
        protected static final int TIMER_MODE_FINISHED = 2;

        protected static final int DIALOG_RATE = 0;
        private int timerMode;
        protected static final int NOTIFICATION_ID = 1;
        protected boolean runSuccessful = false;
        private AdView adView;
        private LinearLayout adViewContainer;
        private Menu mMenu;

        LocationCallback locationCallback;
        /**
         * Fetched elevation in the current altitude display unit, or NaN when the lookup failed.
         * Worker threads write it and the main thread reads it, so it is reached only through the
         * synchronized accessors.
         */
        protected double _elevation;

        /**
         * Platform listener that sends a new fix down the same worker-thread elevation path as
         * locationCallback and the last-location listener.
         */
        LocationListener _locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                        // The worker below reads the location field, not loc. A newer fix stored
                        // before the thread runs is therefore the one that gets looked up.
                        location = loc;
                        if (location != null) {
                                // The network lookup runs off the main thread. Its result comes
                                // back through handler.
                                new Thread() {
                                        public void run() {
                                                // Converted before it is stored, so a concurrent lookup never
                                                // converts it twice.
                                                double elevation = getElevationFromAPI(location.getLatitude(), location.getLongitude());
                                                if (!values.getString("altitudeunit", "")
                                                                .equals("ft"))
                                                        elevation = feet2meter(elevation);
                                                setElevation(elevation);
                                                // updateAltitude touches views, so it must run on
                                                // the main thread.
                                                handler.post(updateAltitude);
                                        }
                                }.start();
                        }
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
        };

        /**
         * Synchronized together with getElevation so a double written by a worker thread is read
         * whole and up to date on the main thread.
         */
        synchronized void setElevation(double altitude) {
                this._elevation = altitude;
        }
        synchronized double getElevation() {
                return this._elevation;
        }

        /**
         * Recomputes cookTimeInt from the form and shows it, unless a countdown is running. During
         * a run only the weigh button text is refreshed. Any other call also enables the start
         * button and removes the posted notification, so any input change clears a finished-timer
         * notification.
         */
        private void calculate()
        {
                ((Button) findViewById(R.id.bWeigh)).setText(getEggWeighBtnText());
                if (timerMode != TIMER_MODE_RUNNING) {
                        // Weight in grams, from the typed value or from the size class.
                        double eggweight = getEggWeight();
                        double boiling_temp;
                        double limes_temp;
                        double eggtemp;
                        double correction_factor;
                        double meter_per_K;

                        // Ermittlung der Zieltemperatur je Garstufe
                        switch (eggStyleSpnSelection.getPos()) {
                                case 0:
                                        limes_temp = 64;
                                        break;
                                case 1:
                                        limes_temp = 72;
                                        break;
                                case 2:
                                        limes_temp = 80;
                                        break;
                                default:
                                        limes_temp = 72;
                        }

                        eggtemp = getEggTemp();
                        // The boiling point drops one kelvin for every 300 m. For example, 600 m
                        // gives 98 °C. getAltitude has already converted feet, so the altitude
                        // here is in meters.
                        meter_per_K = 300;

                        boiling_temp = 100 - getAltitude() / meter_per_K;
                        correction_factor = 0.76;

                        double mg = 0.451;
                        // Ratio of the start and target gaps to boiling, scaled by 0.76. Example
                        // with an egg at 6 °C, a 72 °C target at sea level: 0.76·(6−100)/(72−100)
                        // = 0.76·3.357 ≈ 2.551.
                        double f = correction_factor * (eggtemp - boiling_temp) / (limes_temp - boiling_temp);
                        // Minutes = 0.451 · weight^(2/3) · ln f, times 60 for seconds. The cast
                        // makes 2/3 a floating division; int division would give 0. Continuing
                        // with 58 g: 0.451·14.98·0.9367 ≈ 6.33 min, which rounds to 380 s and
                        // shows as 6:20. When f is 1 or less, the result is zero or negative.
                        cookTimeInt = (int) Math.round(mg * Math.pow(eggweight, (double) 2 / 3)
                                        * Math.log(f) * 60);
                        cookTimeResultTxt.setText(sec2string(cookTimeInt));
                        // onCreate disables the start button until a time has been computed. This
                        // is the place that enables it.
                        startButton.setEnabled(true);
                        cookingAdvice.setVisibility(View.VISIBLE);
                        // Entfernung des Notificiations,
                        // wenn wichtige Daten geändert werden
                        notificationMgr.cancel(NOTIFICATION_ID);
                        Log.d(TAG, "mPos: " + eggStyleSpnSelection.getPos());
                        Log.d(TAG, "mSelection: " + eggStyleSpnSelection.getSelection());
                }
        }

        /**
         * Laden der aktuellen Werte des Formulars
         *
         * @return double Höhe
         */
        private double getAltitude() {
                // Altitude in meters from the form. An empty field counts as 0, and a value
                // entered in feet is converted.
                String altitudeStr = ((EditText) findViewById(R.id.altitude)).getText().toString();
                double altitude = 0;

                if (altitudeStr.length() > 0)
                        altitude = Double.valueOf(altitudeStr);

                // Umrechnung Höhe 2. Wahl
                if (values.getString("altitudeunit", "").equals("ft"))
                        altitude = feet2meter(altitude);
                return altitude;
        }

        /**
         * Reads the displayed label rather than eggTempC, so the value is in the display unit and
         * °F is converted back. For example, the label 42.8 °F gives 6.0 °C.
         */
        private double getEggTemp() {
                double eggtemp = Double.valueOf(tvEggTemp.getText().toString()).doubleValue();
                // Umrechnung Temperatur 2. Wahl
                if (values.getString("temperatureunit", "").equals("\u00B0F"))
                        eggtemp = fahrenheit2celsius(eggtemp);
                return eggtemp;
        }

        /**
         * Manual mode parses the typed weight (empty means 0) and converts ounces to grams. Class
         * mode maps spinner positions 0 to 3 to 50, 58, 68 and 75 g. Any other position or mode
         * returns 0.
         */
        private double getEggWeight() {
                String weightStr;
                double eggweight = 0;

                if (weightMode == WEIGHT_MANUAL_MODE) {
                        weightStr = ((EditText) findViewById(R.id.eggweight)).getText().toString();
                        if (weightStr.length() > 0)
                                eggweight = Double.valueOf(weightStr).doubleValue();
                        // Umrechnung Gewicht 2. Wahl
                        if (values.getString("weightunit", "").equals("oz"))
                                eggweight = ounces2gram(eggweight);

                } else if (weightMode == WEIGHT_CLASS_MODE) {
                        if (eggSizeSpnSelection != null) {
                                switch (eggSizeSpnSelection.getPos()) {
                                        case 0:
                                                eggweight = 50;
                                                break;
                                        case 1:
                                                eggweight = 58;
                                                break;
                                        case 2:
                                                eggweight = 68;
                                                break;
                                        case 3:
                                                eggweight = 75;
                                                break;
                                }
                        }
                }
                return eggweight;
        }

        /**
         * Manual mode labels the typed weight with a class letter using 53, 63 and 73 g bounds, so
         * 60 g gives M. The bounds apply after getEggWeight's ounce conversion, so they are always
         * in grams. Class mode shows the band of the chosen class in g or oz; position 1 (58 g)
         * shows 53-63 g. Any other mode gives an empty string.
         */
        private String getEggWeighBtnText() {
                String weightText = "";
                double eggweight = getEggWeight();

                if (weightMode == WEIGHT_MANUAL_MODE) {
                        if (eggweight < 53)
                                weightText = "S";
                        else if (eggweight < 63)
                                weightText = "M";
                        else if (eggweight < 73)
                                weightText = "L";
                        else weightText = "XL";
                } else if (weightMode == WEIGHT_CLASS_MODE) {
                        boolean isGram = true;
                        if (values.getString("weightunit", "").equals("oz"))
                                isGram = false;

                        if (eggweight < 53) {
                                if (isGram)
                                        weightText = "<53 g";
                                else weightText = "<1.9 oz";
                        } else if (eggweight < 63) {
                                if (isGram)
                                        weightText = "53-63 g";
                                else weightText = "1.9-2.2 oz";
                        } else if (eggweight < 73) {
                                if (isGram)
                                        weightText = "63-73 g";
                                else weightText = "2.2-2.6 oz";
                        } else {
                                if (isGram)
                                        weightText = ">73 g";
                                else weightText = ">2.6 oz";
                        }
                }
                return weightText;
        }

        /**
         * Ermittlung der Höhe unter Verwendung von Android
         * Location Services
         */
        private void calculateElevation() {
                ((TextView) findViewById(R.id.altitude)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.GONE);
                ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.VISIBLE);

                // With the permission, two lookups start: the last known fix right away, and, if
                // the location settings allow it, balanced-power updates with locationTimeout as a
                // watchdog. The progress bar shown above stays until updateAltitude, the timeout
                // or a settings failure restores manual entry.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                        {
                                // A null result still overwrites location. Then only the update
                                // request below can supply a fix, and the timeout can report its
                                // absence.
                                mFusedLocationClient.getLastLocation()
                                                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                                        @Override
                                                        public void onSuccess(Location loc) {
                                                                // Got last known location. In some rare situations this can be null.
                                                                DataForm.this.location = loc;
                                                                if (loc != null) {
                                                                        Log.d(TAG, "last location found");
                                                                        new Thread() {
                                                                                public void run() {
                                                                                        // Converted before it is stored, so a concurrent lookup never
                                                                                        // converts it twice.
                                                                                        double elevation = getElevationFromAPI(loc.getLatitude(), loc.getLongitude());
                                                                                        if (!values.getString("altitudeunit", "")
                                                                                                .equals("ft"))
                                                                                                elevation = feet2meter(elevation);
                                                                                        setElevation(elevation);
                                                                                        handler.post(updateAltitude);
                                                                                }
                                                                        }.start();
                                                                }
                                                        }
                                                });
                        }

                        // Pollintervall 10 Minuten
                        final LocationRequest mLocationRequest = new LocationRequest();
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        // 600000 ms is 10 minutes. Setting the fastest interval to the same value
                        // keeps updates from arriving more often.
                        mLocationRequest.setInterval(600000);
                        mLocationRequest.setFastestInterval(600000);

                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
                        SettingsClient settingClient = LocationServices.getSettingsClient(this);
                        // Checks the device's location settings against this request before
                        // updates are requested. The failure listener below handles settings that
                        // do not allow it.
                        Task<LocationSettingsResponse> task = settingClient.checkLocationSettings(builder.build());

                        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                                // The lint suppression relies on the permission check at the top
                                // of calculateElevation.
                                @SuppressLint("MissingPermission")
                                @Override
                                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                        Log.d(TAG, "new location request");

                                        // Updates keep arriving until onPause, startTimer or the
                                        // edit icon removes locationCallback.
                                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
                                        // Starts the 5 s watchdog. If no fix has reached location
                                        // by then, manual entry returns with a toast.
                                        locationTimeout.start();
                                }
                        });

                        // Falls back to manual entry and shows the location icon again, so the
                        // user can retry once settings are changed.
                        task.addOnFailureListener(this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                        Log.d(TAG, "Location settings not sufficient!");

                                        ((TextView) findViewById(R.id.altitude)).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.GONE);
                                        ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.GONE);
                                        ((ImageView) findViewById(R.id.ivLocation)).setVisibility(View.VISIBLE);
                                }
                        });
                } else {
                        // Check Permissions Now
                        if (!locationDenied
                                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                // Reached only when the user has not declined in this activity and
                                // no rationale is due. A denial then sets locationDenied, so the
                                // next pass takes the manual-entry branch below.
                                requestLocationPermission();
                        } else {
                                ((TextView) findViewById(R.id.altitude)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.GONE);
                                ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.GONE);
                                ((ImageView) findViewById(R.id.ivLocation)).setVisibility(View.VISIBLE);
                        }
                }
        }

        /**
         * One-shot 5 s timer; the interval equals the length, so onTick adds nothing. It acts only
         * when location is still null. A fix that arrived but whose elevation lookup failed is
         * reported by updateAltitude instead.
         */
        CountDownTimer locationTimeout = new CountDownTimer(5000, 5000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                        if (location == null) {
                                ((TextView) findViewById(R.id.altitude)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.GONE);
                                ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), R.string.locationError, Toast.LENGTH_SHORT).show();
                        }
                }
        };


        /**
         * Fetches the XML elevation for a coordinate and returns it scaled by feet per meter. It
         * returns NaN when there is no network, no elevation element or an I/O error. The
         * connection is disconnected in finally whenever it was opened.
         */
        private double getElevationFromGoogleMaps(double lati, double longi) {
                double mElevation = Double.NaN;
                HttpURLConnection urlConnection = null;
                try {
                        if (isNetworkAvailable()) {
                                Log.d(TAG, "Network available!");
                                URL url = new URL(
                                                "http://maps.googleapis.com/maps/api/elevation/" +
                                                                "xml?locations=" + String.valueOf(lati)
                                                                + "," + String.valueOf(longi) +
                                                                "&sensor=true");
                                urlConnection = (HttpURLConnection) url
                                                .openConnection();

                                InputStream in = new BufferedInputStream(
                                                urlConnection.getInputStream()
                                );
                                StringBuffer answer = new StringBuffer();

                                int i;
                                // Builds the whole response as text, one byte per char, until the
                                // stream ends.
                                while ((i = in.read()) != -1) {
                                        answer.append((char) i);
                                }

                                String found = "<elevation>";
                                // Only the first elevation element is used. For example,
                                // <elevation>100.0</elevation> gives 100.0 · 3.2808 ≈ 328.1.
                                if (answer.indexOf(found) != -1) {
                                        int beginIndex = answer.indexOf(found);
                                        beginIndex = beginIndex + found.length();
                                        int endIndex = answer.indexOf("</elevation>");
                                        mElevation = Double.parseDouble(
                                                        answer.substring(beginIndex, endIndex))
                                                        * 3.28083990;
                                }
                                in.close();
                        } else {
                                Log.d(TAG, "Network not available!");
                        }


                } catch (MalformedURLException e) {
                        e.printStackTrace();
                } catch (IOException e1) {
                        e1.printStackTrace();
                } finally {
                        if (urlConnection != null)
                                urlConnection.disconnect();
                }

                return mElevation;
        }

        /**
         * A connecting network also counts as available, so a request can still fail and take the
         * IOException path.
         */
        private boolean isNetworkAvailable() {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // if no network is available networkInfo will be null
                // otherwise check if we are connected
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        return true;
                }
                return false;
        }

        // Passt die Ausrichtung des Hauptlayouts an die Bildschirmausrichtung an
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // onResume applies the same landscape-horizontal, portrait-vertical rule when the
                // screen starts, so the two places must stay in step.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Log.d(TAG, "Orientation: landscape");
                        mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Log.d(TAG, "Orientation: portrait");
                        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
                }
        }

        /**
         * Builds the form, the adapters and every listener. The values shown in the fields arrive
         * later from onResume, which also runs the first full calculation with restored data.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Only timerMode is kept in the bundle. Everything else is restored from
                // preferences in onResume.
                if (savedInstanceState != null) {
                        timerMode = savedInstanceState.getInt("timerMode", TIMER_MODE_STOPPED);
                        // A finished or running timer is restored as stopped, so the start button
                        // starts a new run. The running timer ended with the old activity.
                        if ((timerMode == TIMER_MODE_FINISHED) || (timerMode == TIMER_MODE_RUNNING))
                                timerMode = TIMER_MODE_STOPPED;
                }

                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setLogo(R.drawable.ic_egg);
                getSupportActionBar().setDisplayUseLogoEnabled(true);

                //Setup a new billing manager.
                UpdateListener billingUpdatesListener = new UpdateListener();
                // Purchase results arrive through UpdateListener, which updates adfree and removes
                // the banner.
                mBillingManager = new BillingManager(this, billingUpdatesListener);

                setContentView(R.layout.input);
                // Registered before startTimer can post any notification on this channel.
                createNotificationChannel();

                mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
                values = EditPreferences.getApplicationPreferences(this);

                // Adapter für Eggstyle spinner
                eggStyleSpn = (Spinner) findViewById(R.id.eggstyle);
                eggStyleAdapter = ArrayAdapter.createFromResource(this, R.array.EggStyles,
                                android.R.layout.simple_spinner_item);
                eggStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                eggStyleSpn.setAdapter(eggStyleAdapter);
                // calculate and onPause read the style position from this holder, not from the
                // spinner. The listener keeps the two in step.
                eggStyleSpnSelection = new mySpinnerSelection();
                myOnItemSelectedListener eggStyleListener = new myOnItemSelectedListener(this, eggStyleAdapter, eggStyleSpnSelection);
                eggStyleSpn.setOnItemSelectedListener(eggStyleListener);

                // Adapter für Egg Size spinner
                eggSizeSpn = (Spinner) findViewById(R.id.eggsize);
                eggSizeAdapter = ArrayAdapter.createFromResource(this, R.array.EggSizes,
                                android.R.layout.simple_spinner_item);
                eggSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                eggSizeSpn.setAdapter(eggSizeAdapter);
                eggSizeSpnSelection = new mySpinnerSelection();
                myOnItemSelectedListener eggSizeListener = new myOnItemSelectedListener(this, eggSizeAdapter, eggSizeSpnSelection);
                eggSizeSpn.setOnItemSelectedListener(eggSizeListener);

                // OnClickHandler für den berechnen Button
                ((Button) findViewById(R.id.bCalculate)).setOnClickListener(
                                new View.OnClickListener() {
                                        // Acts as a hard reset. Any running countdown is cancelled
                                        // and the mode set to stopped first, otherwise calculate()
                                        // would be skipped under TIMER_MODE_RUNNING.
                                        public void onClick(View v) {
                                                if (cookTimer != null)
                                                        cookTimer.cancel();
                                                timerMode = TIMER_MODE_STOPPED;
                                                getWindow().clearFlags(
                                                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                                );
                                                calculate();
                                        }
                                }
                );

                // OnClickHandler für den Start Timer Button
                startButton = (Button) findViewById(R.id.bStarttimer);
                startButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                // Drives the timer states. From stopped it recomputes and starts.
                                // From running it stops the countdown. From finished it silences
                                // the alarm. The last two return to stopped and recompute.
                                if (timerMode == TIMER_MODE_STOPPED) {
                                        // Recomputing first makes cookTimeInt match the current
                                        // form, because calculate is skipped for as long as the
                                        // countdown runs.
                                        calculate();
                                        startTimer();
                                        startButton.setText(R.string.stoptimer);
                                } else if (timerMode == TIMER_MODE_RUNNING) {
                                        if (cookTimer != null)
                                                cookTimer.cancel();
                                        timerMode = TIMER_MODE_STOPPED;
                                        getWindow().clearFlags(
                                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                        );
                                        calculate();
                                        startButton.setText(R.string.starttimer);
                                }
                                else if (timerMode == TIMER_MODE_FINISHED) {
                                        if (ringtone.isPlaying())
                                                ringtone.stop();
                                        timerMode = TIMER_MODE_STOPPED;
                                        calculate();
                                        startButton.setText(R.string.starttimer);
                                }
                        }
                });
                // Stays disabled until calculate() produces a time.
                startButton.setEnabled(false);

                cookingAdvice = (TextView) findViewById(R.id.cookingAdvice);
                // Hidden until a time is computed. startTimer hides it again when the countdown
                // begins.
                cookingAdvice.setVisibility(View.INVISIBLE);

                // Ereignisbehandlung für die Laufzeitanzeige
                cookTimeResultTxt = (TextView) findViewById(R.id.cooktimeresult);

                notificationMgr = NotificationManagerCompat.from(this);


                // Targets this activity's own launch intent, so tapping the notification brings
                // this screen back.
                contentIntent = PendingIntent.getActivity(DataForm.this, 0, this.getIntent(), 0);

                weighButton = ((Button) findViewById(R.id.bWeigh));
                // A null transformation keeps labels such as g and oz from being shown in capitals
                // by the button style.
                weighButton.setTransformationMethod(null);
                // weightMode is still 0 here, so this label starts empty. The calculate() call in
                // onResume sets the real text.
                weighButton.setText(getEggWeighBtnText());
                weighButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Switches between size class and typed weight by swapping which
                                // input is visible. Going back to classes also hides the soft
                                // keyboard the weight field may have opened. The new label and the
                                // recalculation follow for both directions.
                                if (weightMode == WEIGHT_CLASS_MODE) {
                                        findViewById(R.id.eggsize).setVisibility(View.GONE);
                                        findViewById(R.id.weightunit).setVisibility(View.VISIBLE);
                                        findViewById(R.id.eggweight).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.tvEggSize)).setText(R.string.EggWeightEntry);
                                        weightMode = WEIGHT_MANUAL_MODE;
                                } else if (weightMode == WEIGHT_MANUAL_MODE) {
                                        findViewById(R.id.eggsize).setVisibility(View.VISIBLE);
                                        findViewById(R.id.weightunit).setVisibility(View.INVISIBLE);
                                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(findViewById(R.id.eggweight).getWindowToken(),
                                                        0);
                                        findViewById(R.id.eggweight).setVisibility(View.GONE);
                                        ((TextView) findViewById(R.id.tvEggSize)).setText(R.string.EggSizeSelect);
                                        weightMode = WEIGHT_CLASS_MODE;
                                }
                                ((Button) v).setText(getEggWeighBtnText());
                                calculate();
                        }
                });

                ((EditText) findViewById(R.id.eggweight)).addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                                // Every edit of the typed weight recalculates. This includes the
                                // setText in onResume, and edits while class mode hides the field.
                                calculate();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                        }
                });
                ivLocation = (ImageView) findViewById(R.id.ivLocation);
                ivLocation.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                Log.d(TAG, "ivLocation.onClick()");
                                acquireLocation();
                        }
                });
                // Switches to manual altitude entry and removes the location updates, so later
                // updates do not overwrite the typed value.
                ivLocationEdit = (ImageView) findViewById(R.id.ivLocationEdit);
                ivLocationEdit.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                Log.d(TAG, "ivLocationEdit.onClick()");

                                mFusedLocationClient.removeLocationUpdates(locationCallback);
                                ((TextView) findViewById(R.id.altitude)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.GONE);
                                ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.GONE);
                        }
                });
                ((EditText) findViewById(R.id.altitude)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Also fires when updateAltitude writes a fetched elevation into
                                // this field, so each fetch recalculates through here too.
                                calculate();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                });

                // Temperatur Slider

                tvEggTemp = (TextView) findViewById(R.id.tvEggTemp);

                sbEggTemp = (SeekBar) findViewById(R.id.sbEggTemp);
                sbEggTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                                // Progress is the temperature in °C. The label is redrawn in the
                                // display unit before recalculating, because getEggTemp reads the
                                // label and not eggTempC.
                                eggTempC = progress;
                                updateTvEggTemp();
                                calculate();
                        }
                });

                // Must exist before onResume calls calculateElevation and before onPause or
                // startTimer remove the updates.
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                // Update callback registered in calculateElevation. It uses the same worker-thread
                // elevation path as the last-location listener.
                locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                                if (locationResult != null) {
                                        location = locationResult.getLastLocation();
                                        Log.d(TAG, "new location: lat=" + locationResult.getLastLocation().getLatitude() + ", lon=" + locationResult.getLastLocation().getLongitude());

                                        new Thread() {
                                                public void run() {
                                                        // Converted before it is stored, so a concurrent lookup never
                                                        // converts it twice.
                                                        double elevation = getElevationFromAPI(location.getLatitude(), location.getLongitude());
                                                        if (!values.getString("altitudeunit", "")
                                                                        .equals("ft"))
                                                                elevation = feet2meter(elevation);
                                                        setElevation(elevation);
                                                        handler.post(updateAltitude);
                                                }
                                        }.start();
                                }
                        }
                };


                // Werbebanner
                if (!adfree) {
                        // Runs only when adfree is still false at this point. The stored flag is
                        // loaded later in onResume, and purchases remove the banner through
                        // UpdateListener.
                        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

                        adView = new AdView(this);
                        adView.setAdSize(AdSize.BANNER);

                        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

                        AdRequest adRequest = new AdRequest.Builder().build();

                        adView.loadAd(adRequest);
                        adViewContainer = (LinearLayout) findViewById(R.id.adViewContainer);
                        adViewContainer.addView(adView);
                }
        }

        /**
         * Entry point of the location icon. With the permission it goes straight to
         * calculateElevation; otherwise it asks, and the answer comes back through
         * onRequestPermissionsResult. Unlike the check in calculateElevation, it asks again even
         * after an earlier denial.
         */
        private void acquireLocation() {
                Log.d(TAG, "acquireLocation()");

                if (ActivityCompat.checkSelfPermission(DataForm.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "permission granted");

                        // permission granted, go ahead and calculate
                        calculateElevation();
                } else {
                        Log.d(TAG, "permission not granted");
                        requestLocationPermission();
                }
        }


        /**
         * When the system reports that a rationale is due, an indefinite snackbar explains first
         * and the request is made from its Ok action. Otherwise it asks directly. Both paths use
         * MY_PERMISSIONS_REQUEST_LOCATION so the result handler can recognise the answer.
         */
        private void requestLocationPermission() {

                if (ActivityCompat.shouldShowRequestPermissionRationale(DataForm.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Snackbar.make(findViewById(R.id.mainlayout), R.string.request_location_permission_rationale,
                                        Snackbar.LENGTH_INDEFINITE)
                                        .setAction("Ok", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                        ActivityCompat.requestPermissions(DataForm.this,
                                                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                                                        , MY_PERMISSIONS_REQUEST_LOCATION);
                                                }
                                        })
                                        .show();
                } else {
                        ActivityCompat.requestPermissions(DataForm.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                        , MY_PERMISSIONS_REQUEST_LOCATION);
                }
        }

        // Action is done after user answered on the permission dialog
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                // Only a single granted location permission restarts the lookup. A denial shows
                // manual entry, and resuming does not ask again.
                if ((requestCode == MY_PERMISSIONS_REQUEST_LOCATION)
                                && (grantResults.length == 1)
                                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) // permission granted
                {
                        // Running calculateElevation again now finds the permission and starts
                        // both lookups.
                        calculateElevation();
                } else if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
                        locationDenied = true;
                        calculateElevation();
                }
        }


        /**
         * Builds the rating dialog for DIALOG_RATE, which the countdown's onFinish shows. The now
         * button opens the market page and sets rated. The later button only dismisses, so the
         * prompt comes back after four more runs.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
                final Dialog dialog;

                switch (id) {
                        case DIALOG_RATE:
                                dialog = new Dialog(DataForm.this);
                                dialog.setContentView(R.layout.ratedialog);
                                dialog.setTitle(R.string.rateme_title);
                                Button nowButton = (Button) dialog.findViewById(R.id.rateme_btn_now);
                                nowButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                                rateApp();
                                                dismissDialog(DIALOG_RATE);
                                        }
                                });
                                Button dismissButton = (Button) dialog.findViewById(R.id.rateme_btn_later);
                                dismissButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                                dismissDialog(DIALOG_RATE);
                                        }
                                });
                                break;
                        default:
                                dialog = super.onCreateDialog(id);
                                break;
                }
                return dialog;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // The reference is kept so onResume can remove the remove-ads entry when a
                // purchase becomes known after the menu was built.
                mMenu = menu;
                MenuInflater inflater = getMenuInflater();
                if (adfree)
                        inflater.inflate(R.menu.mainmenu_adfree, menu);
                else
                        inflater.inflate(R.menu.mainmenu, menu);
                return true;
        }

        @Override
        protected void onDestroy() {
                Log.d(TAG, "onDestroy");
                // Stops a running countdown together with the activity, so no tick or finish
                // callback runs after destruction.
                if (cookTimer != null)
                        cookTimer.cancel();
                super.onDestroy();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // While the countdown runs, back only moves the task to the background, so the
                // activity and its timer keep going. Otherwise back behaves as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && timerMode == TIMER_MODE_RUNNING) {
                        moveTaskToBack(true);
                        return true;
                }

                return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Handle item selection
                switch (item.getItemId()) {
                        case R.id.menu_rate:
                                rateApp();
                                return true;
                        case R.id.menu_pref:
                                // Start Preference Activity
                                Log.d(TAG, "Preference menue selected");
                                startActivity(new Intent(this, EditPreferences.class));
                                return true;
                        case R.id.menu_remove_ads:
                                if (!adfree) {
                                        // Starts the purchase of cookegg_adfree. The outcome
                                        // arrives through UpdateListener.onPurchasesUpdated.
                                        mBillingManager.initiatePurchaseFlow("cookegg_adfree", BillingClient.SkuType.INAPP);
                                }
                                return true;
                        default:
                                return super.onOptionsItemSelected(item);
                }
        }

        @Override
        protected void onPause() {
                // Stops location updates and writes the form, the counters and the flags to
                // preferences. onResume reads the same keys, so a key added here also needs its
                // read there.
                mFusedLocationClient.removeLocationUpdates(locationCallback);

                SharedPreferences.Editor editor = values.edit();
                // versionCode is saved only here, so a successful upgrade step is recorded only
                // once the activity pauses.
                editor.putInt("versionCode", versionCode);
                editor.putString("cookeggRingtoneUri", cookeggRingtoneUri);

                editor.putInt("weightMode", weightMode);
                editor.putInt("eggStyle", eggStyleSpnSelection.getPos());
                editor.putInt("eggSize", eggSizeSpnSelection.getPos());
                editor.putString("eggStyleSelection", eggStyleSpnSelection.getSelection());
                editor.putString("eggSizeSelection", eggSizeSpnSelection.getSelection());

                editor.putString("altitude",
                                ((TextView) findViewById(R.id.altitude)).getText().toString());
                editor.putString("eggtemp",
                                ((TextView) findViewById(R.id.eggtemp)).getText().toString());
                editor.putString("eggweight",
                                ((TextView) findViewById(R.id.eggweight)).getText().toString());
                editor.putInt("eggtempC", eggTempC);
                editor.putInt("totalRuns", totalRuns);
                editor.putBoolean("rated", rated);
                editor.putBoolean("adfree", adfree);

                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();

                Log.d(TAG, "onPause");
                isVisible = false;
                super.onPause();
        }

        @Override
        protected void onResume() {
                super.onResume();

                // Purchases are queried again only when the billing client reported a successful
                // setup. The results arrive later in UpdateListener.
                if ((mBillingManager != null)
                                && (mBillingManager.getBillingClientResponseCode() ==
                                BillingClient.BillingResponse.OK)) {
                        mBillingManager.queryPurchases();
                }
                isVisible = true;
                Uri ringtoneURI;
                String ringtoneURIstr;



                // Read again on every resume because the preference screen may have changed units
                // or the alarm tone.
                values = EditPreferences.getApplicationPreferences(this);
                totalRuns = values.getInt("totalRuns", 0);
                rated = values.getBoolean("rated", false);
                adfree = values.getBoolean("adfree", false);
                cookeggRingtoneUri = values.getString("cookeggRingtoneUri", "");
                versionCode = values.getInt("versionCode", -1);

                // get the current version code
                int aktuellerVC = 0;
                // The installed version code stays 0 when the package lookup fails. That is never
                // newer than the stored one, so no upgrade runs.
                try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                        aktuellerVC = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                }

                // if it's newer then trigger a version upgrade task
                if ((aktuellerVC > versionCode)) {
                        // Only a successful upgrade records the new version. A failed ringtone
                        // copy is therefore retried on the next resume.
                        if (versionUpgrade(aktuellerVC))
                                versionCode = aktuellerVC;
                }

                // Ermittlung des Standard Ringtones
                ringtoneURIstr = values.getString("alarmtone",
                                ((!cookeggRingtoneUri.isEmpty()) ? cookeggRingtoneUri : Settings.System.DEFAULT_RINGTONE_URI.toString()));
                // The alarmtone preference wins. Without it the copied tone is used, and without
                // that the system default ringtone.
                ringtoneURI = Uri.parse(ringtoneURIstr);
                // A sounding alarm keeps its Ringtone, so the reset button can still stop it.
                if ((ringtone == null) || !ringtone.isPlaying())
                        ringtone = RingtoneManager.getRingtone(this, ringtoneURI);
                Log.d(TAG, "ringtoneURI: " + ringtoneURIstr);
                // Fallback when the chosen uri gives no Ringtone: the default alarm sound.
                if (ringtone == null)
                        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

                ((TextView) findViewById(R.id.altitude)).setText(values.getString("altitude", "0"));
                ((TextView) findViewById(R.id.eggtemp)).setText(values.getString("eggtemp", "6"));
                ((TextView) findViewById(R.id.eggweight)).setText(values.getString("eggweight", "60"));
                ((TextView) findViewById(R.id.altitudeunit)).setText(values.getString("altitudeunit", "m"));

                ((TextView) findViewById(R.id.temperatureunit)).setText(values.getString("temperatureunit", "\u00B0C"));
                ((TextView) findViewById(R.id.weightunit)).setText(values.getString("weightunit", "g"));

                // Defaults on first run are altitude 0, temperature 6, weight 60 g, class mode,
                // style position 1 (medium) and size position 1. Setting the altitude and weight
                // fields above also fires their text watchers, which recalculate.
                weightMode = values.getInt("weightMode", WEIGHT_CLASS_MODE);
                // Only the style holder is preset here. The size holder changes only when the size
                // spinner's listener reports a selection.
                eggStyleSpnSelection.setPos(values.getInt("eggStyle", 1));
                eggStyleSpnSelection.setSelection(values.getString("eggStyleSelection", "medium"));

                // Shows the inputs for the restored mode, matching what the weigh button's toggle
                // produces.
                if (weightMode == WEIGHT_CLASS_MODE) {
                        findViewById(R.id.eggsize).setVisibility(View.VISIBLE);
                        findViewById(R.id.weightunit).setVisibility(View.INVISIBLE);
                        findViewById(R.id.eggweight).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.tvEggSize)).setText(R.string.EggSizeSelect);
                } else if (weightMode == WEIGHT_MANUAL_MODE) {
                        findViewById(R.id.eggsize).setVisibility(View.GONE);
                        findViewById(R.id.weightunit).setVisibility(View.VISIBLE);
                        findViewById(R.id.eggweight).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvEggSize)).setText(R.string.EggWeightEntry);
                }

                eggStyleSpn = (Spinner) findViewById(R.id.eggstyle);
                eggStyleSpn.setSelection(values.getInt("eggStyle", 1));
                // Ausgangssize
                eggSizeSpn = (Spinner) findViewById(R.id.eggsize);
                eggSizeSpn.setSelection(values.getInt("eggSize", 1));

                // Default egg temperature is 6 °C. setProgress fires onProgressChanged only when
                // the progress changes, so the label, which may now be in another unit, is
                // recalculated here too.
                eggTempC = values.getInt("eggtempC", 6);
                sbEggTemp.setProgress(eggTempC);
                updateTvEggTemp();
                // Runs after the label is redrawn, because calculate reads the temperature from
                // the label.
                calculate();

                // Starts a new altitude lookup on every resume, since onPause removed the updates.
                calculateElevation();

                if (weightMode == WEIGHT_CLASS_MODE)
                        findViewById(R.id.eggsize).requestFocus();
                else if (weightMode == WEIGHT_MANUAL_MODE)
                        findViewById(R.id.eggstyle).requestFocus();

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                else
                        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);

                // Covers a purchase that became known after the menu was inflated in its full
                // variant.
                if ((mMenu != null) && adfree) {
                        mMenu.removeItem(R.id.menu_remove_ads);
                }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                // Saves only timerMode. onCreate turns a running or finished mode back into
                // stopped.
                outState.putInt("timerMode", timerMode);
                super.onSaveInstanceState(outState);
        }

        public void rateApp() {
                // Set before the market page opens, so no later rate dialog appears. onPause
                // persists the flag.
                rated = true;
                Uri uri = Uri
                                .parse("market://details?id=com.zendetia.cookegg");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        /**
         * Copies the raw resource to the shared ringtones folder as cookegg_ring.ogg, asks the
         * media scanner to index it and registers it in the media store, keeping the new uri in
         * cookeggRingtoneUri. Returns false only on a copy I/O error.
         */
        public boolean saveas(int inputringtone) {

                Log.d(TAG, "copy ringtone");
                InputStream in = getBaseContext().getResources().openRawResource(inputringtone);
                // The path lies under the external storage root. versionUpgrade checks that
                // storage is mounted before calling.
                String OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/media/audio/ringtones/";
                File ringtoneFile = new File(OUTPUT_PATH + "cookegg_ring.ogg");

                // If the folder already holds the file, the method returns true without rescanning
                // or re-registering, so cookeggRingtoneUri keeps its stored value.
                if (!new File(OUTPUT_PATH).exists())
                        new File(OUTPUT_PATH).mkdirs();
                else if (ringtoneFile.exists()) {
                        Log.d(TAG, "Ringtone already there");
                        return true;
                }

                if (!ringtoneFile.exists()) {
                        Log.d(TAG, "Ringtone missing");
                        try {
                                FileOutputStream out = new FileOutputStream(OUTPUT_PATH + "cookegg_ring.ogg");
                                byte[] buf = new byte[1024];

                                // Copies in 1 KB chunks until read returns -1.
                                for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                                        out.write(buf, 0, len);
                                }

                                out.flush();
                                out.close();
                                in.close();
                                Log.d(TAG, "Ringtone copied");

                        } catch (IOException e) {
                                Log.d(TAG, "IOException");
                                return false;
                        }
                }

                // add Scan string.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + OUTPUT_PATH + "cookegg_ring.ogg")));

                // save in Databases
                // This local shadows the SharedPreferences field of the same name for the rest of
                // the method.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, "CookEgg Alarm");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/ogg");
                values.put(MediaStore.Audio.AudioColumns.ARTIST, "AppMaker ");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                // Any earlier media store row for the same path is deleted first, so registering
                // again leaves a single entry.
                int deleted = getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
                Log.d(TAG, deleted + " entries deleted");

                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), values);
                // When no alarmtone preference is set, onResume uses this uri as the alarm.
                cookeggRingtoneUri = uri.toString();

                return true;
        }


        //cooktime = 0.451 * eggweight^(2/3) * ln(0.76*(eggtemp-boiling_temp)/(limes_temp-boiling_temp))  Minuten
        //boiling_temp = 100 - altitude/300 [Celsius]
        private String sec2string(int seconds) {
                // Formats seconds as m:ss with unbounded minutes. For example, 380 gives 6:20 and
                // 65 gives 1:05.
                int minutes = seconds / 60;
                int remainingSeconds = seconds % 60;
                return String.valueOf(minutes) + ':'
                                + ((remainingSeconds < 10) ? "0" : "") + String.valueOf(remainingSeconds);
        }

        /**
         * Stops location updates and the location timeout until the next resume. It then starts a
         * countdown of cookTimeInt seconds with one-second ticks, sets the running mode, posts an
         * ongoing notification and applies the keep-screen-on preference.
         */
        private void startTimer() {
                mFusedLocationClient.removeLocationUpdates(locationCallback);
                locationTimeout.cancel();

                // The length is in milliseconds, so 380 s gives 380000 ms.
                cookTimer = new CountDownTimer(cookTimeInt * 1000, 1000) {

                        public void onTick(long millisUntilFinished) {
                                // millisUntilFinished / 1000 is integer division, so the remaining
                                // time is floored to whole seconds; 379800 ms shows 6:19.
                                cookTimeStr = sec2string(Math.round(millisUntilFinished / 1000));
                                handler.post(updateCooktime);

                                mNotificationBuilder.setContentTitle(getText(R.string.app_name));
                                mNotificationBuilder.setContentText(getText(R.string.TimerNotificationRunning)
                                                + " " + sec2string(Math.round(millisUntilFinished / 1000)));
                                // The maximum is the total seconds and the progress is the elapsed
                                // seconds. With 380 in total and 300 left, it shows 80 of 380.
                                mNotificationBuilder.setProgress(cookTimeInt, cookTimeInt - Math.round(millisUntilFinished / 1000), false);
                                notificationMgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                        }

                        // Plays the alarm and switches to TIMER_MODE_FINISHED, so the next start
                        // button press is the reset that silences it.
                        public void onFinish() {
                                cookTimeResultTxt.setText(getText(R.string.TimerDone));
                                ringtone.play();

                                // When the screen is in front, the notification is removed.
                                // Otherwise it stays as a dismissable finished message with the
                                // progress bar cleared.
                                if (isVisible)
                                        notificationMgr.cancel(NOTIFICATION_ID);
                                else {
                                        mNotificationBuilder.setContentText(getText(R.string.TimerNotificationFinished));
                                        mNotificationBuilder.setProgress(0, 0, false);
                                        mNotificationBuilder.setOngoing(false);
                                        notificationMgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                                }

                                timerMode = TIMER_MODE_FINISHED;
                                startButton.setText(R.string.resettimer);
                                getWindow().clearFlags(
                                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                runSuccessful = true;
                                totalRuns++;

                                // Offers the rating dialog on every fourth completed run (4, 8, 12
                                // and so on) until rated is set.
                                if (!rated && totalRuns > 0 && totalRuns % 4 == 0)
                                        showDialog(DIALOG_RATE);
                        }
                }.start();
                Log.d(TAG, "Timer started");
                timerMode = TIMER_MODE_RUNNING;
                startButton.setText(R.string.stoptimer);

                cookingAdvice.setVisibility(View.INVISIBLE);

                // The builder is created after start(). Ticks still find it, because
                // CountDownTimer delivers them through the main thread's message queue, which runs
                // only after this click handler returns.
                mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

                mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
                mNotificationBuilder.setContentText(getText(R.string.TimerNotificationStarted));
                mNotificationBuilder.setContentIntent(contentIntent);
                mNotificationBuilder.setOngoing(true);
                notificationMgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());

                // Prevent display from going into sleep mode
                if (values.getBoolean("preventdisplayoff", true)) {
                        // preventdisplayoff defaults to true, so the screen stays on during the
                        // run unless the user turned the option off.
                        getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        );
                } else {
                        getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        );
                }
        }

        /**
         * Writes eggTempC in the chosen unit. °F values come out as decimals, so 6 °C shows 42.8.
         * Any unit other than °C or °F leaves the label unchanged. It always returns true.
         */
        private boolean updateTvEggTemp() {
                if (values.getString("temperatureunit", "\u00B0C").equals("\u00B0C")) {
                        tvEggTemp.setText(String.valueOf(eggTempC));
                } else if (values.getString("temperatureunit", "\u00B0C").equals("\u00B0F")) {
                        tvEggTemp.setText(String.valueOf(celsius2fahrenheit(eggTempC)));
                }
                return true;
        }


        /**
         * Posted from each tick to show the remaining time in the result field.
         */
        private Runnable updateCooktime = new Runnable() {
                public void run() {
                        cookTimeResultTxt.setText(cookTimeStr);
                }
        };

        /**
         * Runs on the main thread after each elevation lookup. A number fills the altitude field,
         * swaps it for the read-only label and recalculates unless a countdown runs. NaN cancels
         * the timeout, reopens manual entry and shows the error toast.
         */
        private Runnable updateAltitude = new Runnable() {
                public void run() {
                        // Shown rounded to whole units, so 328.1 shows 328. Writing the field also
                        // triggers its text watcher.
                        if (!Double.isNaN(getElevation())) {
                                ((TextView) findViewById(R.id.altitude)).setText(Long.toString(Math.round(getElevation())));
                                ((TextView) findViewById(R.id.altitude)).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.VISIBLE);
                                ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.tvAltitude)).setText(Long.toString(Math.round(getElevation())));
                                if (timerMode != TIMER_MODE_RUNNING)
                                        calculate();
                                Log.d(TAG, "Elevation = " + getElevation());
                        } else {
                                // Cancelled so the timeout does not act as well once this failure
                                // has been reported.
                                locationTimeout.cancel();
                                ((TextView) findViewById(R.id.altitude)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tvAltitude)).setVisibility(View.GONE);
                                ((ProgressBar) findViewById(R.id.waitAltitude)).setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), R.string.elevationError, Toast.LENGTH_SHORT).show();
                        }
                }
        };


        /**
         * Stored versions below 22, including the -1 of a first install, copy the alarm tone to
         * external storage when it is mounted. A failure keeps the stored version, so the copy is
         * retried. Newer stored versions need nothing and report success.
         */
        private boolean versionUpgrade(int newVersionCode) {
                Log.d(TAG, "Version upgrade");
                boolean success = true;

                // Die gespeicherte Version entscheidet, ob der Ringtone kopiert werden muss
                if (versionCode < 22) {
                        /*
                         * Lesen des Ringtone aus /res/raw
                         */
                        String state = Environment.getExternalStorageState();

                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                                success = saveas(R.raw.cookegg_ring);
                        } else {
                                Log.d(TAG, "External media not accessible");
                                success = false;
                        }
                }
                return success;
        }

        /**
         * Queries the elevation service for the coordinate through GetHttp. A result code of 0
         * counts as success, and the response body is then parsed as a number.
         */
        double getElevationFromAPI(double lati, double longi) {
                int ergebnis = 0;
                String anfrage = "https://elevation-api.example/getElevation?lat=" + String.valueOf(lati) + "&lng=" + String.valueOf(longi);

                StringBuffer empfangen = new StringBuffer();
                ergebnis = GetHttp.GetHttpToServer(anfrage, empfangen);
                double mElevation = Double.NaN;
                if (ergebnis == 0) {
                        mElevation = Double.parseDouble(empfangen.toString());
                }

                // Scales the value by feet per meter. Every caller then applies feet2meter unless
                // the altitude unit is ft, so the stored elevation ends up in the display unit. A
                // nonzero result code leaves NaN, which updateAltitude shows as the error toast.
                return mElevation * 3.28083990;
        }

        private void createNotificationChannel() {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence name = getString(R.string.channel_name);
                        String description = getString(R.string.channel_description);
                        // IMPORTANCE_LOW lets the per-second progress updates post without sound.
                        // The alarm itself is the ringtone.
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                        channel.setDescription(description);
                        // Register the channel with the system; you can't change the importance
                        // or other notification behaviors after this
                        NotificationManager notificationManager = getSystemService(NotificationManager.class);
                        notificationManager.createNotificationChannel(channel);
                }
        }

        /**
         * For example, 6 gives 42.8.
         */
        private double celsius2fahrenheit(double celsius) {
                return celsius * 9.0 / 5.0 + 32;
        }

        /**
         * For example, 212 gives 100. 5.0/9 keeps the division in floating point.
         */
        private double fahrenheit2celsius(double fahrenheit) {
                return (fahrenheit - 32) * (5.0 / 9);
        }

        /**
         * For example, 1000 ft gives 304.8 m. With 3.2808399 this is close to the inverse of the
         * factor used in the elevation lookups.
         */
        private double feet2meter(double feet) {
                return feet * 0.3048;
        }

        /**
         * For example, 2 oz gives about 56.7 g.
         */
        private double ounces2gram(double ounces) {
                return ounces * 28.34952310;
        }

        @Override
        public BillingManager getBillingManager() {
                return mBillingManager;
        }

        @Override
        public boolean isAdfreePurchased() {
                return adfree;
        }


        /**
         * Mutable holder for a spinner's position and label, shared by its listener, calculate and
         * onPause. The position starts at 0 and the label at null.
         */
        private class mySpinnerSelection {

                private int mPos;
                private String mSelection;

                public int getPos() {
                        return mPos;
                }

                public String getSelection() {
                        return mSelection;
                }

                public void setPos(int pos) {
                        mPos = pos;
                }

                public void setSelection(String selection) {
                        mSelection = selection;
                }
        }

        /**
         * An inner class, so onItemSelected can call the activity's calculate() directly.
         */
        public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

                ArrayAdapter<CharSequence> mLocalAdapter;
                Activity mLocalContext;
                mySpinnerSelection mSpnSelection;

                myOnItemSelectedListener(Activity inContext, ArrayAdapter<CharSequence> inAdapter) {
                        mLocalContext = inContext;
                        mLocalAdapter = inAdapter;
                }

                myOnItemSelectedListener(Activity inContext, ArrayAdapter<CharSequence> inAdapter, mySpinnerSelection inSpnSelection) {
                        mLocalContext = inContext;
                        mLocalAdapter = inAdapter;
                        mSpnSelection = inSpnSelection;
                }

                /**
                 * Requires mSpnSelection, which only the three-argument constructor sets. Every
                 * selection also recalculates.
                 */
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        mSpnSelection.setPos(pos);
                        // The label is the adapter item's text. onPause stores it next to the
                        // position.
                        mSpnSelection.setSelection(parent.getItemAtPosition(pos).toString());
                        calculate();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                }
        }

        /**
         * Receives BillingManager callbacks for purchases and consumption and keeps the ad state
         * in line with them.
         */
        private class UpdateListener implements BillingManager.BillingUpdatesListener {
                @Override
                public void onBillingClientSetupFinished() {
                        // Do nothing
                }

                @Override
                public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
                        Log.d(TAG, "Consumption finished. Result: " + result);

                        // If we've successfully consumed the product, set the state appropriately.
                        if (result == BillingClient.BillingResponse.OK) {
                                // Successfully consumed, so the ads are removed.
                                Log.d(TAG, "Consumption successful. Provisioning.");
                                adViewContainer.removeView(adView);
                        }

                        Log.d(TAG, "End consumption flow.");
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchaseList) {
                        // Starts from false, so a list without the ad-free item clears the flag.
                        // Only the true case is written here; onPause later saves whichever value
                        // results.
                        adfree = false;
                        for (Purchase purchase : purchaseList) {
                                switch (purchase.getSku()) {
                                        // Same product id as the purchase flow started in
                                        // onOptionsItemSelected.
                                        case "cookegg_adfree":
                                                Log.d(TAG, "You are adfree! Congratulations!!!");
                                                adfree = true;
                                                values.edit().putBoolean("adfree", adfree).apply();
                                                adViewContainer.removeView(adView);
                                                mPurchase = purchase;
                                                break;
                                }
                        }
                }

        }

}
