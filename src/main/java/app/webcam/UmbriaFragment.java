/*
 * Shows the Umbria webcams on a map: it downloads a JSON list, adds one titled marker per entry,
 * and shows the chosen webcam's caption and picture. onCreateView inflates the layout, opens the
 * progress dialog and requests a child map fragment. onMapReady stores the map and calls loadData,
 * whose background task fetches the text and, after one failure, tries a second address before
 * showing an error. showRegion parses the "Umbria" array, and marker taps lead to showWebcam,
 * which loads the image with Picasso. The parse loop and the marker handler rewrite the same
 * fields, and parsing needs map, which is why loading starts from onMapReady.
 */
package app.webcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.alladex.meteolivewebcam.MainActivity;
import com.alladex.meteolivewebcam.R;
import com.alladex.meteolivewebcam.Visualizza;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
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

/**
 * Fragment della regione Umbria.
 */
public class UmbriaFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    /**
     * Inflated layout that every view lookup in this class goes through, so onCreateView must set
     * it before any other method here runs.
     */
    View rootView;
    /**
     * Created already showing in onCreateView and shown again by each showWebcam call; the Picasso
     * callbacks, the error paths and onDestroyView dismiss it.
     */
    public ProgressDialog progressDialog;
    /**
     * Name, link and altitude of the current entry; both the parse loop and the marker handler
     * overwrite them as they walk the array.
     */
    String webcamLink = "";
    String webcamName = "";
    String webcamAltitude = "";
    /**
     * Scan position of the marker click handler, reset to 0 on each tap.
     */
    public int index = 0 ;
    /**
     * Number of entries in the region's array, used in the toolbar subtitle after parsing.
     */
    public int count = 0;
    /**
     * Starts at (0, 0) because latitude and longitude, declared further down, still hold their
     * default zero when this initializer runs; onMapReady and showRegion replace it.
     */
    public LatLng position=  new LatLng(this.latitude, this.longitude);
    private Bundle savedState;
    /**
     * Failed fetches so far: 0 makes loadData use the first address, 1 the second, and 2 makes
     * onPostExecute give up.
     */
    private int retryCount = 0;

    // Verifica se c'è connessione di rete
    private boolean isNetworkAvailable() {
        // Needs the fragment attached, since getActivity supplies the system service; only
        // onCreateView calls this.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isAvailable = false;
        // With no active network the info is null, so both checks are needed before reporting
        // true.
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Sets the caption, makes the picture open the full viewer on tap, and loads the image with
     * Picasso using NO_STORE, so the frame is not kept in Picasso's memory cache. The dialog
     * opened here stays up until Picasso reports success or error.
     */
    public void showWebcam(String name, String altitude, final String url) {
        progressDialog.show();
        //nome webcam con altitudine
        final TextView webcamNameTV;
        webcamNameTV = (TextView) rootView.findViewById(R.id.webcamName);
        // For example altitude "450" gives a caption ending in ": 450 s.l.m.".
        webcamNameTV.setText(name+": "+altitude+" s.l.m.");
        //immagine webcam
        final ImageView webcamIV;
        webcamIV = (ImageView) rootView.findViewById(R.id.webcamImage);
        // Replaced on every call, so a tap opens the url from the latest showWebcam call, passed
        // to Visualizza under the key url_webcam.
        webcamIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                intent.putExtra("url_webcam", url);
                startActivity(intent);
            }
        });
        // loads the image from the given url using Picasso and displays them in an ImageView
        Picasso.get()
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(webcamIV, new Callback() {
                    TextView errorTV;
                    {
                        // Looked up once, when the callback object is created, and shared by both
                        // callbacks.
                        errorTV = (TextView) rootView.findViewById(R.id.errorTV);
                    }
                    @Override
                    public void onError(Exception e) {
                        // The dialog is cancelable and may also have been dismissed in
                        // onDestroyView, hence the isShowing check.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        errorTV.setText("WebCam non raggiungibile.");
                        errorTV.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onSuccess() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Clears an error message left by an earlier failed load.
                        errorTV.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Downloads the text at the one address passed to execute on a background thread, and hands
     * it, or null on failure, to onPostExecute on the main thread.
     */
    private class RegionFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            HttpURLConnection httpURLConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(param[0]);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.connect();

                // An HTTP status of 400 or above makes getInputStream throw IOException, which
                // ends in the null return below, so it counts as a failed fetch.
                InputStream inputStream = httpURLConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so a newline is added back after each line.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }

                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the connection and the reader before
                // the method returns.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after a caught exception; null is the failure signal for onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }

            // The first failure sets retryCount to 1, which passes the check, so loadData fetches
            // from the second address; a second failure sets it to 2 and shows the error.
            // retryCount is never reset, so a fragment instance gets one retry at most.
            if (result == null) {
                retryCount++;
                if (retryCount <= 1) {
                    loadData();
                    return;
                } else {
                    TextView errorTV;
                    errorTV = (TextView) rootView.findViewById(R.id.errorTV);
                    errorTV.setText("Impossibile caricare dati.");
                    errorTV.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
            }
            // Only a non-null body gets here; text that is not the expected JSON is handled inside
            // showRegion.
            showRegion(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog window from outliving the fragment's view.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Coordinates of the entry being handled, written by onMapReady, the parse loop and the marker
     * handler.
     */
    public double latitude, longitude;

    /**
     * Expects an object whose key regioni holds an array Umbria of entries with name, lat, long,
     * alt and link; any missing key or wrong type ends in the catch block. Uses map, so it must
     * not run before onMapReady.
     */
    public void showRegion (String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONObject("regioni").getJSONArray("Umbria");
            // With an empty array the loop never runs: no marker is added, no webcam is loaded,
            // and count stays 0 for the subtitle.
            count = jsonArray.length();
            for (int i = 0; i < jsonArray.length() ; i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                webcamName = jsonObject1.getString("name").toString();
                latitude = jsonObject1.getDouble("lat");
                longitude = jsonObject1.getDouble("long");
                webcamAltitude = jsonObject1.getString("alt");
                webcamLink = jsonObject1.getString("link").toString();

                // Only the last entry is shown at first: with 3 entries, the pass with i == 2
                // calls showWebcam.
                if (i == ((jsonArray.length())-1)) {
                    showWebcam(webcamName, webcamAltitude, webcamLink);
                }
                position=  new LatLng(latitude, longitude);

                // The marker title is the webcam name, which is what the click handler matches on
                // later.
                map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(webcamName)).showInfoWindow();
                // Moved on every pass, so the camera ends on the last entry at zoom 7.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));

                final JSONArray finalJsonArray = jsonArray;
                // Set again on every pass, each time replacing the previous listener; every one
                // scans the same array, so the one left behaves the same.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    // cerca la webcam del marker toccato e la mostra
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true below consumes the tap, so the map does not do its own
                        // camera move or info window; this handler opens the info window and
                        // recenters itself.
                        index = 0;
                        marker.showInfoWindow();
                        TextView errorTV;
                        errorTV = (TextView) rootView.findViewById(R.id.errorTV);
                        errorTV.setVisibility(View.INVISIBLE);

                        // Scans every entry, even after a match; an entry whose name equals the
                        // marker title is shown, and since the fields are rewritten on each pass
                        // they end holding the last entry's values.
                        do {
                            try {
                                JSONObject jsonObject2 = finalJsonArray.getJSONObject(index);
                                webcamName = jsonObject2.getString("name").toString();
                                webcamLink = jsonObject2.getString("link").toString();
                                webcamAltitude = jsonObject2.getString("alt");
                                if ( marker.getTitle().equals(webcamName)) {

                                    latitude = jsonObject2.getDouble("lat");
                                    longitude = jsonObject2.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    // Keeps the user's current zoom instead of going back to 7.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(webcamName, webcamAltitude, webcamLink);
                                }
                            } catch (JSONException e) {
                                // A malformed entry is skipped and the scan goes on with the next
                                // one.
                                e.printStackTrace();
                            }
                            index++;
                        } while (index < finalJsonArray.length());
                        return true;
                    }

                });
            }
        } catch (JSONException e) {
            // Also reached when the text is not JSON at all; execution then goes on to the
            // subtitle update with whatever count holds.
            e.printStackTrace();
            TextView errorTV = (TextView) rootView.findViewById(R.id.errorTV);
            errorTV.setText("Impossibile caricare dati.");
            errorTV.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity)getActivity()).setToolbarSubtitle("Umbria: " + count + " Cam");

    }

    /**
     * Which address is fetched depends on retryCount, so this one method serves both the first
     * attempt and the single retry.
     */
    public void loadData() {
        // primo tentativo dal server, poi dalla copia su Drive
        if (retryCount == 0) {
            new RegionFetchTask().execute("https://www.meteo-data.example/File_remoti_app_android/MeteoWebcamLive/regioni.json");
        } else {
            new RegionFetchTask().execute("https://drive.google.com/uc?export=download&id=DRIVE_FILE_ID");
        }
    }

    /**
     * Null until onMapReady; showRegion and its marker handler use it directly.
     */
    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Centers on a fixed starting point at zoom 7 before any data arrives, then starts the
        // fetch, whose result needs this map.
        map = googleMap;
        latitude = 43.0337085;
        longitude = 12.3688332;
        position=  new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.umbria_layout, container, false);

        // Shown at once and cancelable, so progress is visible while the map and data load; its
        // content is then replaced by a custom layout on a transparent window.
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.custom_progress_dialog);

        ((MainActivity) getActivity()).setToolbarSubtitle("Umbria:");

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // Puts the map in the R.id.map container as a child fragment; getMapAsync later calls
        // onMapReady on this fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        final TextView errorTV = (TextView) rootView.findViewById(R.id.errorTV);
        errorTV.setVisibility(View.INVISIBLE);
        // Only decides what is shown now: the map and the fetch start either way, so when offline
        // both attempts fail and this message is later replaced by the data error text.
        if (isNetworkAvailable()) {
            errorTV.setVisibility(View.INVISIBLE);

        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            errorTV.setText("Connessione assente");
            errorTV.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
