/*
 * Lists Lombardia webcams on a Google map and shows one live image below it. onCreateView inflates
 * the layout, opens a shared loading dialog and asks for the map. onMapReady then stores the map,
 * centres it and calls loadRegions, so the map exists before markers are added. WebcamFetchTask
 * downloads a JSON list in the background and passes it to parseRegionsJson, which places a marker
 * for each entry and wires marker clicks back to showWebcam; a null download is retried once at a
 * second address. showWebcam loads the image with Picasso, and the Picasso callback closes the
 * dialog.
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

/** Webcam: Lombardia */
public class LombardiaWebcamFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    // Variabili
    View rootView;
    /**
     * Overwritten for each entry read, both by the parse loop and by every marker-click scan.
     * After either loop these fields hold the last array entry rather than the webcam on screen.
     */
    String link = "";
    String regionName = "";
    String altitude = "";
    public double latitude;
    public double longitude;
    /**
     * Kept as a field so the anonymous marker listener can advance it; a local captured by that
     * class would have to stay effectively final.
     */
    public int markerIndex = 0;
    /**
     * Set to the array length before any entry is read, so a broken later entry does not lower the
     * count shown in the subtitle.
     */
    public int webcamCount = 0;
    private Bundle savedState;
    /**
     * Built from latitude and longitude while both are still 0.0, so it starts at 0,0 and is
     * replaced in onMapReady.
     */
    public LatLng position = new LatLng(latitude, longitude);
    /**
     * Created in onCreateView and shared by every load. Show and dismiss calls may repeat, and
     * each dismiss is guarded by isShowing.
     */
    public ProgressDialog progressDialog;
    /**
     * Assigned in onMapReady. parseRegionsJson needs it set, since it adds markers and moves the
     * camera through it.
     */
    private GoogleMap map;
    /**
     * Counts failed downloads: 0 means the first address is used, and any higher value the
     * alternative one. Two failures in a row end the attempts.
     */
    private int retryCount = 0;

    /** Controlla disponibilità della connessione di rete */
    private boolean isNetworkAvailable() {
        // Reflects the network state when the view is created. getActiveNetworkInfo gives null
        // when no network is active, and that counts as offline.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /** Visualizza la webcam */
    public void showWebcam(String regionName, String regionAltitude, String regionLink) {
        // Shows the loading dialog again for every image request, including those from marker
        // clicks; the Picasso callback closes it.
        progressDialog.show();
        TextView tw_N6 = rootView.findViewById(R.id.tv_webcam);
        tw_N6.setText(regionName + ": " + regionAltitude + " s.l.m.");

        // Each call sets a new click listener that captures regionLink, so a tap opens Visualizza
        // for the webcam requested last.
        ImageView imageView = rootView.findViewById(R.id.image_view_webcam);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                i.putExtra("url_webcam", regionLink);
                startActivity(i);
            }
        });

        // The image is kept out of Picasso's memory cache, so returning to a webcam does not get a
        // stored bitmap from memory.
        Picasso.get()
                .load(regionLink)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    // Looked up once, when the callback object is created, and reused by both
                    // outcomes.
                    TextView statusView = rootView.findViewById(R.id.tv_no_webcam);

                    // Immagine caricata
                    @Override
                    public void onSuccess() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Clears any message left by an earlier failed image.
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
        // The dialog was created with the activity as its context, not inside this view, so it is
        // dismissed here together with the view.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /** Legge e analizza il json che contiene le location */
    public void parseRegionsJson(String jsonResult) {
        // Reads root.regioni.Lombardia as an array of objects with name, lat, long, alt and link.
        // The first missing or mistyped field throws, the remaining entries are skipped and the
        // catch shows the load error, but markers placed so far remain.
        try {
            JSONObject jsonRoot = new JSONObject(jsonResult);
            JSONObject jsonRegionsObj = jsonRoot.getJSONObject("regioni");
            JSONArray jsonRegions = jsonRegionsObj.getJSONArray("Lombardia");
            webcamCount = jsonRegions.length();

            // The camera moves to each new marker at zoom 7 in turn. With four entries it ends
            // centred on the fourth, the same entry whose webcam is shown.
            for (int i = 0; i < jsonRegions.length(); i++) {
                JSONObject jsonRegion = jsonRegions.getJSONObject(i);
                regionName = jsonRegion.getString("name").toString();
                latitude = jsonRegion.getDouble("lat");
                longitude = jsonRegion.getDouble("long");
                altitude = jsonRegion.getString("alt");
                link = jsonRegion.getString("link").toString();

                // Only the final entry's webcam is loaded at start-up, and an empty list loads
                // none.
                if (i == jsonRegions.length() - 1) {
                    showWebcam(regionName, altitude, link);
                }

                position = new LatLng(latitude, longitude);
                MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(regionName);
                Marker mLocation = map.addMarker(marker);
                // The map shows one info window at a time, so after the loop only the last
                // marker's title stays open.
                mLocation.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7));
                // Replaced on every iteration. All versions search the whole array, so the one set
                // in the final iteration handles clicks.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    // Click su un marker: mostra la webcam con lo stesso nome
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        markerIndex = 0;
                        marker.showInfoWindow();
                        TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
                        tw_N6.setVisibility(View.INVISIBLE);
                        // Matching is by name: every entry is read, and each one whose name equals
                        // the marker title moves the camera and calls showWebcam. A read error on
                        // one entry is logged, and the scan continues with the next.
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
                                    // The zoom the user has set is kept.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(regionName, altitude, link);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } while (++markerIndex < jsonRegions.length());
                        // Returning true tells the map the click is handled, so its default camera
                        // move and info window do not run.
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            // The subtitle update after this try-catch runs on both paths. On a first load
            // webcamCount is still 0 here if the root object or the array was missing.
            e.printStackTrace();
            TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
            tw_N6.setText("Impossibile caricare dati.");
            tw_N6.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Lombardia: " + webcamCount + " Cam");
    }

    /**
     * Fetches the list on a worker thread. doInBackground returns the whole body or null, and
     * onPostExecute, on the main thread, parses it, retries or reports the error.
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
                // HTTP error statuses make getInputStream throw, so they end up as null just like
                // network failures.
                InputStream stream = con.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so "\n" is added back, and every line also goes
                    // to the debug log.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                // Set only after the last line is read, so an exception mid-stream yields null
                // instead of a truncated body.
                jsonResult = buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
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
                // Trace: starting at 0, a first null makes the count 1, and loadRegions now picks
                // the alternative address. A second null makes it 2, so the error is shown and no
                // further fetch starts. The count is not reset afterwards.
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
                // Invalid JSON in a non-null body is handled by parseRegionsJson's own error path,
                // not by a retry.
                parseRegionsJson(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds a fresh task for each call, because one AsyncTask instance can be executed only once;
     * the address depends on retryCount.
     */
    public void loadRegions() {
        if (retryCount == 0) {
            new WebcamFetchTask().execute("https://data.example/remote_files/regioni.json");
        } else {
            new WebcamFetchTask().execute("https://drive.google.com/uc?export=download&id=YOUR_FILE_ID");
        }
    }

    // Mappa pronta: centra sulla regione e carica le webcam
    @Override
    public void onMapReady(GoogleMap cc) {
        // The map is stored first because the download started below ends in parseRegionsJson,
        // which draws markers on it. The fixed centre at zoom 7 is a starting view that the parse
        // later moves.
        map = cc;
        latitude = 45.6461481;
        longitude = 9.5579342;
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
        rootView = inflater.inflate(R.layout.f_webcam_lombardia, container, false);
        // No title or message, not indeterminate, cancelable; it stays visible until an image
        // result, a final fetch failure or the offline branch.
        // A parse failure, or leaving the screen, also dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.loading_dialog);
        ((MainActivity) getActivity()).setToolbarSubtitle("Lombardia:");
        // The map fragment is added to the layout container through the child fragment manager.
        // getMapAsync calls onMapReady once the map is ready, and that call starts the download.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container, mapFragment).commit();
        mapFragment.getMapAsync(this);

        TextView tw_N6 = rootView.findViewById(R.id.tv_no_webcam);
        tw_N6.setVisibility(View.INVISIBLE);
        // Without a network the dialog is dropped and a message is shown, but the map and the
        // download are still started. The download's failures later overwrite this message with
        // the load error.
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
