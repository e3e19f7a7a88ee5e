/*
 * Shows Liguria webcams on a Google map: the map callback centres the view and starts a background
 * download of a JSON list, whose entries become markers, and one webcam image is loaded below the
 * map. The view is built first: onCreateView opens the loading dialog and requests the map.
 * onMapReady then stores the map and calls loadRegions, so map is set before any parse uses it.
 * WebcamFetchTask reads the list off the main thread and hands it to parseRegionsJson, or retries
 * once at a second URL. Marker clicks and image loads go through showWebcam, which re-shows the
 * shared progress dialog that the Picasso callback then dismisses.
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

/** Webcam: Liguria */
public class LiguriaWebcamFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    // Variabili
    View rootView;
    /**
     * link, regionName and altitude hold the entry last read by the parse loop or by the
     * marker-click scan. Both loops overwrite them for every entry they visit, not only for the
     * one shown.
     */
    String link = "";
    String regionName = "";
    String altitude = "";
    public double latitude;
    public double longitude;
    /**
     * markerIndex is a field rather than a local because the anonymous marker listener increments
     * it, and captured locals must be effectively final. It is reset to 0 at the start of each
     * click.
     */
    public int markerIndex = 0;
    /**
     * Set to the array length before any entry is read, so the toolbar subtitle reports the full
     * count even if a later entry fails to parse. On a first load it stays 0 when the root object
     * or the Liguria array cannot be read.
     */
    public int webcamCount = 0;
    private Bundle savedState;
    /**
     * latitude and longitude are still 0.0 when this initializer runs, so position starts at 0,0
     * until onMapReady or the parse loop assigns it.
     */
    public LatLng position = new LatLng(latitude, longitude);
    /**
     * One dialog serves the whole screen. It is created in onCreateView, re-shown by each
     * showWebcam call and dismissed by whichever callback finishes. Every dismissal checks
     * isShowing first, so a second dismissal does nothing.
     */
    public ProgressDialog progressDialog;
    /**
     * Null until onMapReady. parseRegionsJson adds markers and moves the camera through it, which
     * is why the first fetch is started from onMapReady.
     */
    private GoogleMap map;
    // Tentativi falliti: con 0 si usa l'URL principale, poi quello alternativo
    private int retryCount = 0;

    /** Controlla disponibilità della connessione di rete */
    private boolean isNetworkAvailable() {
        // getActivity() must be non-null here, which holds while onCreateView runs.
        // getActiveNetworkInfo returns null when there is no active network, hence the null check
        // before isConnected.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /** Visualizza la webcam */
    public void showWebcam(String regionName, String regionAltitude, String regionLink) {
        // Each call re-shows the loading dialog, and only the Picasso callback below hides it
        // again, on success or on error.
        progressDialog.show();
        TextView tw_N6 = rootView.findViewById(R.id.tv_webcam);
        tw_N6.setText(regionName + ": " + regionAltitude + " s.l.m.");

        // The click listener is replaced on every call. A tap on the image therefore opens
        // Visualizza with the link of the webcam shown most recently, passed under the
        // "url_webcam" extra.
        ImageView imageView = rootView.findViewById(R.id.image_view_webcam);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                i.putExtra("url_webcam", regionLink);
                startActivity(i);
            }
        });

        // NO_STORE keeps the downloaded bitmap out of Picasso's memory cache, so showing the same
        // link again is not served from that cache.
        Picasso.get()
                .load(regionLink)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    // TextView per i messaggi di stato
                    TextView statusView = rootView.findViewById(R.id.tv_no_webcam);

                    // Immagine caricata
                    @Override
                    public void onSuccess() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Success also hides any status text left by an earlier failure, such as
                        // the unreachable message from a previous webcam.
                        statusView.setVisibility(View.INVISIBLE);
                    }

                    // Immagine non caricata
                    @Override
                    public void onError(Exception e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        statusView.setText("WebCam non raggiungibile.");
                        statusView.setVisibility(View.VISIBLE);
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
        // progressDialog is created in onCreateView, so it exists whenever a view was built.
        // Dismissing it here keeps the dialog from outliving the screen's view.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /** Legge e analizza il json che contiene le location: latitudine, longitudine, altitudine e link delle webcam */
    public void parseRegionsJson(String jsonResult) {
        // The expected shape is a root object with a "regioni" object that holds a "Liguria"
        // array; each entry has name, lat, long, alt and link. A missing key or a wrong type
        // throws JSONException and jumps to the catch, and any markers already added stay on the
        // map.
        try {
            JSONObject jsonRoot = new JSONObject(jsonResult);
            JSONObject jsonRegionsObj = jsonRoot.getJSONObject("regioni");
            JSONArray jsonRegions = jsonRegionsObj.getJSONArray("Liguria");
            webcamCount = jsonRegions.length();

            // Each pass adds one marker titled with the entry name and moves the camera to it at
            // zoom 7, so after the loop the map is centred on the last entry. Example: with three
            // entries, three markers are added, the camera ends on the third, and the third's
            // webcam is the one shown.
            for (int i = 0; i < jsonRegions.length(); i++) {
                JSONObject jsonRegion = jsonRegions.getJSONObject(i);
                regionName = jsonRegion.getString("name").toString();
                latitude = jsonRegion.getDouble("lat");
                longitude = jsonRegion.getDouble("long");
                altitude = jsonRegion.getString("alt");
                link = jsonRegion.getString("link").toString();

                // Mostra l'ultima webcam della lista
                if (i == jsonRegions.length() - 1) {
                    showWebcam(regionName, altitude, link);
                }

                // Aggiunge il marker e centra la mappa
                position = new LatLng(latitude, longitude);
                MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(regionName);
                Marker mLocation = map.addMarker(marker);
                // The map keeps one info window open at a time, so only the last marker's title
                // stays visible.
                mLocation.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));
                // The listener is set again on every pass. Each replacement searches the same
                // whole array, so the one set in the last pass is the one that runs.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    // Click su un marker: mostra la webcam con lo stesso nome
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        markerIndex = 0;
                        marker.showInfoWindow();
                        TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
                        tw_N6.setVisibility(View.INVISIBLE);
                        // The do-while reads every entry from index 0 and calls showWebcam for
                        // each one whose name equals the marker title. With duplicate names, the
                        // later match is requested last. An entry that fails to read is logged and
                        // skipped, and the scan goes on.
                        do {
                            try {
                                JSONObject jsonRegion = jsonRegions.getJSONObject(markerIndex);
                                regionName = jsonRegion.getString("name").toString();
                                link = jsonRegion.getString("link").toString();
                                altitude = jsonRegion.getString("alt");
                                if (marker.getTitle().equals(regionName)) {
                                    latitude = jsonRegion.getDouble("lat");
                                    longitude = jsonRegion.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    // Keeps the user's current zoom, unlike the fixed zoom 7 used
                                    // when the markers are first placed.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(regionName, altitude, link);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } while (++markerIndex < jsonRegions.length());
                        // Returning true consumes the click, so the map skips its default centring
                        // and info-window handling; the lines above do both themselves.
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            // The subtitle line after this try-catch is still reached on this path, so the
            // subtitle is updated on both outcomes. That line casts getActivity to MainActivity,
            // which must host this fragment.
            e.printStackTrace();
            TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
            tw_N6.setText("Impossibile caricare dati.");
            tw_N6.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Liguria: " + webcamCount + " Cam");
    }

    /**
     * Downloads the JSON text on a background thread and returns it as one string, or null on any
     * I/O failure. onPostExecute then runs on the main thread and chooses between parsing,
     * retrying and reporting the error.
     */
    private class WebcamFetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection con = null;
            BufferedReader reader = null;
            String jsonResult = null;

            try {
                URL url = new URL(params[0]);
                con = (HttpURLConnection) url.openConnection();
                con.connect();
                // getInputStream throws an IOException for an HTTP error status, so those
                // responses also come back as null.
                InputStream stream = con.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so "\n" is added back. Each line is also logged
                    // at debug level.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                // Assigned only after the whole body is read, so a failure partway through returns
                // null rather than a partial document.
                jsonResult = buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Always close the connection and the reader
                if (con != null) {
                    con.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }
            // Al primo errore riprova con l'URL alternativo, poi mostra il messaggio
            if (result == null) {
                // Trace: the first null raises retryCount from 0 to 1 and calls loadRegions, which
                // now picks the second URL. A second null raises it to 2, which passes the > 1
                // test and shows the error text. The counter is never reset, so any later fetch by
                // this instance uses the second URL.
                retryCount++;
                if (retryCount > 1) {
                    TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
                    tw_N6.setText("Impossibile caricare dati.");
                    tw_N6.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    loadRegions();
                }
            } else {
                // A non-null result may still be invalid JSON, and parseRegionsJson reports that
                // case itself rather than triggering a retry.
                parseRegionsJson(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * retryCount chooses the source: 0 selects the first URL, and any higher value selects the
     * alternative one. Each call builds a new task, since an AsyncTask instance can run only once.
     */
    public void loadRegions() {
        if (retryCount == 0) {
            new WebcamFetchTask().execute("https://data.example/remote_files/regioni.json");
        } else {
            // Fallback: file JSON su Google Drive
            new WebcamFetchTask().execute("https://drive.google.com/uc?export=download&id=YOUR_FILE_ID");
        }
    }

    // Mappa pronta: centra sulla regione e carica le webcam
    @Override
    public void onMapReady(GoogleMap cc) {
        // The map must be stored before loadRegions, because parseRegionsJson adds markers to it
        // when the download finishes. The fixed coordinates at zoom 7 give a starting view until
        // the parse loop re-centres on the markers.
        map = cc;
        latitude = 44.5324671;
        longitude = 8.675178;
        position = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));
        loadRegions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_webcam_liguria, container, false);
        // No title or message, not indeterminate, cancelable. The dialog stays up until an image
        // callback, a final fetch failure or the offline branch dismisses it.
        // A parse failure, or leaving the screen, also dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.loading_dialog);
        ((MainActivity) getActivity()).setToolbarSubtitle("Liguria:");
        // The map is created in code and placed into the layout container through the child
        // fragment manager. getMapAsync later calls onMapReady on the main thread, and that call
        // starts the download.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container, mapFragment).commit();
        mapFragment.getMapAsync(this);

        TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
        tw_N6.setVisibility(View.INVISIBLE);
        // The offline branch only hides the dialog and shows a message. The map is still
        // requested, so onMapReady still tries the download, and its two failures end by replacing
        // this text with the data-load error.
        if (isNetworkAvailable()) {
            tw_N6.setVisibility(View.INVISIBLE);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            tw_N6.setText("Connessione assente");
            tw_N6.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
