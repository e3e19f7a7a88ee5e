/*
 * Shows Piedmont webcams on a Google Map. Once the map is ready, it downloads a JSON list of
 * webcams, drops one marker per entry and loads the last entry's image into the image view.
 * Tapping a marker finds the entry with the same name, recentres the map and loads that webcam;
 * tapping the image opens Visualizza with its URL. FetchTask downloads off the main thread; on a
 * null result it retries once against a second address, then shows an error. The name, link,
 * altitude and coordinate fields are shared scratch state that every parse and every marker tap
 * overwrites.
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

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.alladex.meteolivewebcam.MainActivity;
import com.alladex.meteolivewebcam.R;
import com.alladex.meteolivewebcam.Visualizza;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.MemoryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PiemonteFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    public double latitude;
    public double longitude;
    public ProgressDialog progressDialog;
    /**
     * Scan position for the marker click handler; each tap resets it to 0 before walking the
     * array.
     */
    public int index = 0;
    /**
     * Built while latitude and longitude are still 0.0, so it starts as LatLng(0, 0) until
     * onMapReady replaces it.
     */
    public LatLng position = new LatLng(latitude, longitude);
    private GoogleMap map;

    /**
     * These hold the entry most recently read, by the parse loop or by a marker tap scan; after a
     * scan they hold the last readable entry, not necessarily the tapped one.
     */
    String link = "";
    String webcamName = "";
    String altitude = "";
    View rootView;
    /**
     * Length of the downloaded array, set before any marker is drawn and shown in the toolbar
     * subtitle.
     */
    public int regionCount = 0;
    private Bundle savedState;
    /**
     * Counts failed downloads: 0 selects the first address, any higher value the second; nothing
     * in this class lowers it again.
     */
    private int retryCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_piemonte, container, false);

        // Add progress bar
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        // The dialog appears at once and stays up until an image load ends, the device is found
        // offline, or both downloads fail.
        // A parse failure, or leaving the screen, also dismisses it.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clearing the window background and swapping in progress_pop leaves only that custom
        // layout visible; the dialog was shown as cancelable, so the back key can also close it.
        progressDialog.setContentView(R.layout.progress_pop);


        // TITOLO TOOL BAR
        ((MainActivity) getActivity()).setToolbarSubtitle("Piemonte:");

        // MAPPA
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The map lives in a child fragment inside map_container; replace discards any map
        // fragment already there when the view is built again.
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).commit();

        // onMapReady is called back on the main thread once the map can be used, and the download
        // waits for that call.
        mapFragment.getMapAsync(this);

        TextView error_status = rootView.findViewById(R.id.errorView);
        error_status.setVisibility(View.INVISIBLE);

        // This check only sets the message and the dialog; the download in onMapReady still starts
        // either way, and its own failure path writes errorView again.
        if (isNetworkAvailable()) {
            error_status.setVisibility(View.INVISIBLE);
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            error_status.setText("Connessione assente");
            error_status.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        latitude = 45.0873273;
        longitude = 7.8438135;
        // ZOOM
        position = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7.0f));
        // The download starts only here because parseRegions calls map.addMarker, so map must
        // already be set.
        fetchRegions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // progressDialog is created in onCreateView, so it exists whenever a view is destroyed;
        // dismissing it keeps it from staying over the next screen.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Labels and loads one webcam: it shows the dialog, writes "name: alt s.l.m." into the title
     * view, points taps on the image at url and asks Picasso to load url, with the callback
     * closing the dialog and setting errorView.
     */
    public void showWebcam(String webcamName, String alt, final String url) {
        progressDialog.show();

        final TextView webcamNameTV = rootView.findViewById(R.id.idRegioneTV);
        webcamNameTV.setText(webcamName + ": " + alt + " s.l.m.");
        ImageView imgView = rootView.findViewById(R.id.imageViewWebcam);

        // The listener is replaced on every call, so a tap opens the URL most recently passed
        // here, even if that image failed to load.
        imgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                intent.putExtra("url_webcam", url);
                startActivity(intent);

            }
        });

        // CARICA WEBCAM IMMAGINE
        com.squareup.picasso.Picasso.get()
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(imgView, new Callback() {
                    // Looked up once when the callback is built. MemoryPolicy.NO_STORE above keeps
                    // each loaded bitmap out of Picasso's memory cache, so loading the same URL
                    // again does not reuse an earlier frame from memory.
                    final TextView error_status = rootView.findViewById(R.id.errorView);
                    @Override
                    public void onError(Exception e) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        error_status.setText("WebCam non raggiungibile.");
                        error_status.setVisibility(View.VISIBLE);
                    }


                    @Override
                    public void onSuccess() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        error_status.setVisibility(View.INVISIBLE);

                    }
                });


    }

    /**
     * Expects {"regioni": {"Piemonte": [{name, lat, long, alt, link}, ...]}} and runs on the main
     * thread from onPostExecute. A JSONException stops the loop where it is and shows an error,
     * but the toolbar is still updated. Example: with 12 entries where the 5th lacks "alt", the
     * title says 12 Cam but only 4 markers exist.
     */
    public void parseRegions(String result) {
        try {
            JSONObject jSONObject = new JSONObject(result).getJSONObject("regioni");
            // A missing "regioni" or "Piemonte" key throws before regionCount is set, so the
            // subtitle then reads 0 Cam.
            final JSONArray jSONArray = jSONObject.getJSONArray("Piemonte");
            regionCount = jSONArray.length();
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jsonObject = jSONArray.getJSONObject(i);
                webcamName = jsonObject.getString("name").toString();
                latitude = jsonObject.getDouble("lat");
                longitude = jsonObject.getDouble("long");
                altitude = jsonObject.getString("alt");
                link = jsonObject.getString("link").toString();

                // CARICA ULTIMA WEBCAM
                if (i == jSONArray.length() - 1) {
                    // This runs before the entry's marker is added; after the loop the image view
                    // holds the last entry.
                    showWebcam(webcamName, altitude, link);
                }


                position = new LatLng(latitude, longitude);
                // A Google Map keeps one info window open at a time, so each call closes the
                // previous one and the last marker's stays open.
                map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(webcamName)).showInfoWindow();
                // The camera is recentred on every entry at zoom 7, so it ends on the last one.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7.0f));
                // CLICK SUI MARKER
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    // A listener is registered for each entry and replaces the one before. All of
                    // them capture the same jSONArray, so the one kept behaves like any other.
                    // With an empty array the loop never runs and no listener is set, so the
                    // do-while below always has an entry 0.
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Click listener per webcam
                        index = 0;
                        // Returning true below turns off the map's default tap handling, so the
                        // info window is opened here by hand.
                        marker.showInfoWindow();
                        TextView error_status = rootView.findViewById(R.id.errorView);
                        error_status.setVisibility(View.INVISIBLE);


                        // Checks every entry, not only up to the first match.
                        do {
                            try {
                                JSONObject jSONObject2 = jSONArray.getJSONObject(index);
                                webcamName = jSONObject2.getString("name").toString();
                                link = jSONObject2.getString("link").toString();
                                altitude = jSONObject2.getString("alt");
                                // Entries are matched by title text. Example: two entries both
                                // named "Alba" make two showWebcam calls on the same image view,
                                // and the second one's label and click URL remain.
                                if (marker.getTitle().equals(webcamName)) {
                                    latitude = jSONObject2.getDouble("lat");
                                    longitude = jSONObject2.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    // Keeps the user's current zoom instead of resetting it to 7.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(webcamName, altitude, link);
                                }
                            } catch (JSONException e) {
                                // A faulty entry is only logged; the scan moves on to the next
                                // index.
                                e.printStackTrace();
                            }
                        } while (++index < jSONArray.length());

                        return true;
                    }
                });

            }


        } catch (JSONException e) {
            // Entries before the failing one keep their markers; the status text and dialog are
            // set as for a failed download.
            e.printStackTrace();
            TextView statusView = rootView.findViewById(R.id.errorView);
            statusView.setText("Impossibile caricare dati.");
            statusView.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Piemonte: " + regionCount + " Cam");
    }

    /**
     * True only when an active network exists and reports itself connected; no request is made.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void fetchRegions() {
        String url;
        // A retryCount of 0 selects the first address; after one failure the second address is
        // used.
        if (retryCount == 0) {
            url = "https://www.meteo-data.example/File_remoti_app_android/MeteoWebcamLive/regioni.json";
        } else {
            url = "https://drive.google.com/uc?export=download&id=YOUR_DRIVE_FILE_ID";
        }
        // Each call starts a new task, whose result comes back to onPostExecute on the main
        // thread.
        new FetchTask().execute(url);
    }

    /**
     * Downloads the text at the single URL it is given and hands it back, or null on any failure,
     * for onPostExecute to parse or retry.
     */
    private class FetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection httpUrlConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(strings[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.connect();
                // For an HTTP error status, getInputStream throws an IOException, which ends in
                // the null return below.
                InputStream inputStream = httpUrlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                final StringBuffer stringBuffer = new StringBuffer();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line ends, so each one is added back with \n; the JSON
                    // parser ignores them.
                    stringBuffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }

                // The finally block still runs, disconnecting and closing the reader, before this
                // value reaches onPostExecute.
                return stringBuffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpUrlConnection != null)
                    httpUrlConnection.disconnect();
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after one of the caught exceptions.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }

            // Example: the first address fails, retryCount becomes 1 and fetchRegions tries the
            // second; if that also fails, it becomes 2 and the error shows with no further retry.
            if (result == null) {
                retryCount++;
                if (retryCount <= 1) {
                    fetchRegions(); // Recall method
                } else {
                    TextView statusView = rootView.findViewById(R.id.errorView);
                    statusView.setText("Impossibile caricare dati.");
                    statusView.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            } else {
                parseRegions(result);
            }


        }

    }

}
