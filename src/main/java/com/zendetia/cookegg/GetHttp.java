/*
 * Blocking HTTP GET helper that folds the outcome into one int and a caller-supplied buffer; it
 * must run off the main thread, where Android refuses network calls.
 */
package com.zendetia.cookegg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHttp {
        private static final String TAG = "GetHttp";

        /**
         * Sends a GET request and appends the response body to answer. Returns 0 when the server
         * answered 200, its status code for any other answer and -1 when no answer came.
         */
        public static int GetHttpToServer(String url, StringBuffer answer) {
                HttpURLConnection urlConnection = null;
                try {
                        urlConnection = (HttpURLConnection) new URL(url).openConnection();
                        // Opening the URL does not connect yet; getResponseCode sends the request
                        // and waits for the status line.
                        int status = urlConnection.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK)
                                return status;

                        BufferedReader in = new BufferedReader(
                                        new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        // readLine drops the line breaks, so a two-line body a and b is appended
                        // as ab.
                        for (String line = in.readLine(); line != null; line = in.readLine())
                                answer.append(line);
                        in.close();
                        return 0;
                } catch (IOException e) {
                        Log.d(TAG, "GET failed: " + e);
                        // Lines read before a failure stay in answer, so the buffer is complete
                        // only when 0 comes back.
                        return -1;
                } finally {
                        if (urlConnection != null)
                                urlConnection.disconnect();
                }
        }
}
