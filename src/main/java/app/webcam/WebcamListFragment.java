/*
 * Shows a map of webcams for one region and the image of one selected webcam. onCreateView shows a
 * transparent progress dialog and adds a map fragment whose readiness calls onMapReady, which
 * centres the map and starts fetchRegions. RegionFetchTask downloads the region JSON off the main
 * thread and retries once from a second address on failure; the text goes to parseRegions, which
 * adds a marker per entry, shows the last entry's webcam and installs a marker-click handler that
 * shows the clicked one. showWebcam loads the image with Picasso and keeps the progress dialog up
 * until it succeeds or fails. The name, link, altitude and coordinate fields are scratch state
 * shared by parsing and clicks, and progressDialog is shared by every path that shows or closes
 * it.
 */
package app.webcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alladex.meteolivewebcam.MainActivity;
import com.alladex.meteolivewebcam.R;
import com.alladex.meteolivewebcam.Visualizza;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.picasso.Callback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public class WebcamListFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {


    View rootView;

    private Bundle savedState;

    /**
     * Stored by onMapReady; parseRegions adds markers to it, which works because the download only
     * starts from onMapReady.
     */
    private GoogleMap map;

    /**
     * Scan position for the marker-click search, reset to 0 on each click.
     */
    public int index = 0;
    /**
     * Number of entries in the region array, shown in the toolbar subtitle; stays at its previous
     * value if parsing fails before the array is read.
     */
    public int count = 0;

    /**
     * Created and shown in onCreateView, shown again by each showWebcam call, and closed by the
     * image callbacks, the error paths and onDestroyView.
     */
    public ProgressDialog progressDialog;


    /**
     * Scratch fields overwritten for every entry that parseRegions or the click scan reads, so
     * after a loop they hold the last entry read, which need not be the one on screen.
     */
    String link = "";
    String name = "";
    String altitude = "";

    public double latitude;
    public double longitude;


    /**
     * Built while latitude and longitude still hold their default 0.0, so it starts at 0,0 until
     * onMapReady replaces it.
     */
    public LatLng position = new LatLng(latitude, longitude);

    // Keeps the bundle handed over by the fragment lifecycle.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;
    }

    /**
     * True only when an active network exists and is connected; a null network info means no
     * network and yields false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Intentionally empty; selection on this screen comes from map markers, not from a spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }


    /**
     * Counts failed downloads: 0 picks the first address in fetchRegions, and onPostExecute stops
     * retrying once it exceeds 1, so at most two downloads run. Example: first failure moves it
     * from 0 to 1 and refetches, a second failure moves it to 2 and shows the error.
     */
    private int retryCount = 0;


    /**
     * Shows one webcam: sets the caption, wires a tap to open Visualizza with the image URL, and
     * loads the image into the ImageView. Example: a name A with altitude 120 yields the caption
     * "A: 120 s.l.m.". The progress dialog shown first stays up until the Picasso callback fires.
     */
    public void showWebcam(String cityName, String city_altitude, final String city_url) {

        progressDialog.show();

        TextView area = (TextView) rootView.findViewById(R.id.tipstv);
        area.setText(cityName + ": " + city_altitude + " s.l.m.");



        final ImageView mMap = (ImageView) rootView.findViewById(R.id.webcamShown);
        // Each call replaces the click listener, which captures city_url, so a tap always opens
        // the webcam shown last.
        mMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toVisualizza = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                toVisualizza.putExtra("url_webcam", city_url);
                startActivity(toVisualizza);
            }
        });

        // NO_STORE keeps the image out of Picasso's memory cache, so a repeated load of the same
        // URL cannot be served from memory and a newer frame is fetched.
        Picasso.get()
                .load(city_url)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(mMap, new Callback() {
                    // Looked up once when the callback is created, so both outcomes update the
                    // same error view.
                    TextView error_msg = ((TextView) rootView.findViewById(R.id.errorMsgView));

                    @Override
                    public void onError(Exception e) {
                        // The isShowing check is needed because the dialog is cancelable and may
                        // already be closed by the user or another path.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        error_msg.setText("WebCam non raggiungibile.");
                        error_msg.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Success hides any error left over from an earlier failed load.
                        error_msg.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity window, so it is closed here or it would stay on
        // screen after this fragment's view is gone.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Expects JSON shaped as {"regioni": {"Lazio": [ {name, lat, long, alt, link}, ... ]}}. For
     * each entry it adds a titled marker and moves the camera to it at zoom 7, so the camera ends
     * on the last entry, whose webcam is shown. A missing key or malformed JSON jumps to the
     * catch, which shows an error and closes the dialog; markers added before the failure stay on
     * the map.
     */
    public void parseRegions(String jst) {
        try {
            JSONObject json = new JSONObject(jst);
            JSONObject regioni = json.getJSONObject("regioni");
            JSONArray jarray = regioni.getJSONArray("Lazio");
            count = jarray.length();

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject f = jarray.getJSONObject(i);
                name = f.getString("name").toString();
                latitude = f.getDouble("lat");
                longitude = f.getDouble("long");
                altitude = f.getString("alt");
                link = f.getString("link").toString();

                // Only the last entry is shown at start: with three entries, i == 2 triggers
                // showWebcam.
                if (i == jarray.length() - 1) {
                    showWebcam(name, altitude, link);
                }
                position = new LatLng(latitude, longitude);

                Marker webcam = map.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(name));
                // The map keeps one info window open at a time, so after the loop only the last
                // marker's title bubble remains open.
                webcam.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));


                // Set again on every pass; each call replaces the previous listener, and all of
                // them capture the same jarray, so the one left behaves the same.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // The field keeps its end value from the previous click, so it must be
                        // reset before scanning again.
                        index = 0;
                        marker.showInfoWindow();


                        TextView error_msg = ((TextView) rootView.findViewById(R.id.errorMsgView));
                        error_msg.setVisibility(View.INVISIBLE);

                        // Scans every entry and matches it to the clicked marker by title; if
                        // several entries share a name, each match calls showWebcam and the last
                        // one wins. Returning true consumes the click, so the map skips its
                        // default centring and info window, which is why both are done here by
                        // hand.
                        do {
                            try {
                                JSONObject f = jarray.getJSONObject(index);
                                name = f.getString("name").toString();
                                link = f.getString("link").toString();
                                altitude = f.getString("alt");

                                if (marker.getTitle().equals(name)) {
                                    latitude = f.getDouble("lat");
                                    longitude = f.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    // Keeps the user's current zoom rather than returning to 7.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(name, altitude, link);
                                }


                            } catch (JSONException e) {
                                // A bad entry is skipped and the scan continues with the next
                                // index.
                                e.printStackTrace();
                            }
                            index++;
                        } while (index < jarray.length());

                        return true;
                    }
                });

            }
        } catch (JSONException e) {
            // After a parse failure the subtitle below is still set, using whatever count was
            // reached.
            e.printStackTrace();
            TextView error_msg = ((TextView) rootView.findViewById(R.id.errorMsgView));
            error_msg.setText("Impossibile caricare dati.");
            error_msg.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Lazio: " + count + " Cam");
    }


    /**
     * Chooses the source by retryCount: the first attempt uses the primary address and any later
     * attempt the fallback; the result arrives in RegionFetchTask.onPostExecute.
     */
    public void fetchRegions() {
        if (retryCount == 0) {
            new RegionFetchTask().execute("https://webcam-data.example/regioni.json");

        } else {
            String tmp = "https://drive.google.com/uc?export=download&id=YOUR_DRIVE_FILE_ID";
            new RegionFetchTask().execute(tmp);
        }
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = (View) inflater.inflate(R.layout.mappa_layout, container, false);

        // Shown with no title or message and cancelable, then given a transparent window
        // background and the custom layout, so only that layout's content appears over the screen.
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.custom_progress_dialog);


        ((MainActivity) getActivity()).setToolbarSubtitle("Lazio:");


        // Added as a child so the map lives inside this fragment's view; getMapAsync calls
        // onMapReady once the map can be used, and that is what starts the download.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.map, mapFragment)
                .commit();
        mapFragment.getMapAsync(this);


        final TextView error_msg = ((TextView) rootView.findViewById(R.id.errorMsgView));
        error_msg.setVisibility(View.INVISIBLE);
        // Offline, the dialog closes and the error appears, but the map still initialises and
        // onMapReady still starts a fetch.
        if (isNetworkAvailable()) {
            error_msg.setVisibility(View.INVISIBLE);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            error_msg.setText("Connessione assente");
            error_msg.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Centres the map at zoom 7 before any data arrives, then starts the download; parseRegions
     * uses the map stored here, so it must not run before this.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        latitude = 42.0908049;
        longitude = 12.494981;
        position = new LatLng(latitude, longitude);


        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));

        fetchRegions();

    }

    /**
     * Downloads the region JSON in the background and hands the text to onPostExecute on the main
     * thread; a null result means the download failed.
     */
    private class RegionFetchTask extends AsyncTask<String, Void, String> {

        /**
         * Only the first URL passed to execute is used.
         */
        protected String doInBackground(String... urls) {

            String downloadCategories = downloadText(urls[0]);

            return downloadCategories;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Given a URL, establishes an HttpUrlConnection and retrieves
        // the web page content as a InputStream, which it returns as
        // a string.
        protected String downloadText(String... urls) {

            // Initialize any variables for the try block
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            HttpURLConnection urlConnection = null;

            try {

                // Connect to the given URL
                URL requestURL = new URL(urls[0]);

                // openConnection does not contact the server; connect does, and getInputStream
                // throws IOException for an HTTP error status of 400 or higher, which ends in the
                // catch and a null return.
                urlConnection = (HttpURLConnection) requestURL.openConnection();

                // Establish the Connection
                urlConnection.connect();

                // Retrieve the response body as an InputStream.
                inputStream = urlConnection.getInputStream();

                // InputStreamReader uses the platform default charset, which on Android is UTF-8.
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuffer buffer = new StringBuffer();

                // Read in the response and build one long string.
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line endings, so a newline is appended to each line; the
                    // text ends with one extra newline, which the JSON parser ignores. Every line
                    // of the response is also written to the debug log.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }


                // The finally block still runs after this return, disconnecting and closing the
                // reader.
                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Close the URL connection and bufferedReader.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after a caught exception; null tells onPostExecute to retry or report
            // the failure.
            return null;
        }

        protected void onPostExecute(String downloadResult) {
            super.onPostExecute(downloadResult);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }
            // First failure (retryCount 0 to 1) refetches from the fallback address; a second
            // failure (1 to 2) shows the error and closes the dialog.
            if (downloadResult == null) {
                retryCount++;
                if (retryCount <= 1) {
                    fetchRegions();
                } else {
                    final TextView error_msg = ((TextView) rootView.findViewById(R.id.errorMsgView));
                    error_msg.setText("Impossibile caricare dati.");
                    error_msg.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                // Parsing runs on the main thread here, which the marker and view updates inside
                // parseRegions require.
                parseRegions(downloadResult);
            }
        }
    }

}
