/*
 * Shows the Abruzzo webcams as markers on a Google map and displays one webcam image at a time.
 * Creating the view puts up a progress dialog and attaches a map fragment. Once the map is ready,
 * a background task downloads a JSON document, retrying once from a second address, and its text
 * becomes one marker per entry under "regioni" → "Abruzzo". The last entry's image is shown first.
 * Tapping a marker looks up the entry with the same name and shows its image, and tapping the
 * image opens a full view. The dialog, the shared error text view and the parsed fields carry
 * state across these steps.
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

import com.alladex.meteolivewebcam.MainActivity;
import com.alladex.meteolivewebcam.R;
import com.alladex.meteolivewebcam.Visualizza;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.Callback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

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

public class AbruzzoFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    /**
     * Set in onMapReady, and the download only starts after that, so loadRegions and the marker
     * handler always find it assigned.
     */
    public GoogleMap map;

    /**
     * Counts failed downloads. 0 picks the first address in fetchRegions and any higher value
     * picks the second. After the second failure it reaches 2, and the error text is shown instead
     * of another try.
     */
    private int retryCount = 0; // tentativi di recupero download

    View rootView;

    /**
     * Hold the entry last read. loadRegions and every marker click overwrite them for each scanned
     * entry, not only for the matching one.
     */
    String link = "";
    String name = "";
    String altitude = "";

    /**
     * Working coordinates: onMapReady sets the starting centre, and each parsed or clicked entry
     * replaces them.
     */
    public double latitude;
    public double longitude;

    /**
     * Loop counter for the marker-click scan, reset to 0 at the start of every click.
     */
    public int index = 0;
    /**
     * Number of entries in the region array, written into the toolbar subtitle after parsing.
     */
    public int count = 0;

    /**
     * Evaluated at construction, while latitude and longitude still hold their default 0.0, so it
     * starts at (0, 0) until onMapReady replaces it.
     */
    public LatLng location = new LatLng(latitude, longitude);

    /**
     * Created in onCreateView and shared by the network check, showWebcam and its image callbacks,
     * the parse-failure path, the final fetch failure and onDestroyView.
     */
    public ProgressDialog progressDialog;

    private Bundle savedState;

    public int attempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline here, as does a network that exists but is not connected.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_abruzzo, container, false);

        // progress waiting dialog
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        // The dialog is cancelable (last argument true). It stays up until the network check, the
        // final fetch failure or the image callback dismisses it.
        // A parse failure, or leaving the screen, also dismisses it.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Replaces the default progress content with the app's own layout; with the transparent
        // window background set above, only that layout is drawn.
        progressDialog.setContentView(R.layout.progress_dialog);

        // Setta sottotitolo toolbar
        ((MainActivity) getActivity()).setToolbarSubtitle("Abruzzo:");

        // The map lives in a child fragment placed in the R.id.map container; getMapAsync later
        // calls onMapReady on this fragment, which is where the download begins.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        mapFragment.getMapAsync(this);

        final TextView msg_lista_vuota = rootView.findViewById(R.id.msg_lista_vuota);
        msg_lista_vuota.setVisibility(View.INVISIBLE); // Setta error msg invisible prima di fare partire la connession
        // The check only decides the message and the dialog state. The download still starts from
        // onMapReady either way, so with no network both attempts fail and the load error then
        // replaces this text.
        if (isNetworkAvailable()) {
            msg_lista_vuota.setVisibility(View.INVISIBLE);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            msg_lista_vuota.setText("Connessione assente");
            msg_lista_vuota.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog together with the view so it does not stay over whatever screen
        // comes next.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Mostra la WebCam
     */
    public void showWebcam(final String name, String altitude, final String url) {
    
        // Each call shows the dialog again, and the Picasso callback below dismisses it.
        progressDialog.show();
    
        // Sets the title as "name: altitude s.l.m." (for example, name X and altitude 1200 give
        // "X: 1200 s.l.m."). It then binds a tap on the image to the same URL and loads the image;
        // the dialog stays up until Picasso reports success or failure.
        final TextView webcamName_txt = rootView.findViewById(R.id.webCamTitle);
        webcamName_txt.setText(name + ": " + altitude + " " + "s.l.m.");
    
        final ImageView imageView = rootView.findViewById(R.id.imageview_pauseScanBarCode);
    
        // Each call replaces the previous listener, so a tap opens the most recently requested
        // webcam URL, passed under the extra key "url_webcam".
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
                Intent intent = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                intent.putExtra("url_webcam", url);
                startActivity(intent);
            }
        });
    
        // NO_STORE keeps the downloaded image out of Picasso's memory cache, so a repeated request
        // for the same webcam is not served from that cache.
        Picasso.get()
            .load(url)
            .memoryPolicy(MemoryPolicy.NO_STORE)
            .into(imageView, new Callback() {
            
                // Looked up once when the callback is created; the same view also carries the
                // network and data-loading messages.
                TextView errorTxt = rootView.findViewById(R.id.msg_lista_vuota);
            
                @Override
                public void onError(Exception e) {
                
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    errorTxt.setText("WebCam non raggiungibile.");
                    errorTxt.setVisibility(View.VISIBLE);
                }
            
                @Override
                public void onSuccess() {
                
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A successful image hides any earlier message, including one left by a
                    // previously failed webcam.
                    errorTxt.setVisibility(View.INVISIBLE);
                }
            });
    }

    /**
     * Aggiunge sulla mappa un marker per ogni webcam della regione
     */
    public void loadRegions(String webcam) {

        // Expects a JSON object whose "regioni" object holds an "Abruzzo" array of entries with
        // name, lat, long, alt and link. For each entry it adds a titled marker and moves the
        // camera there at zoom 7, so the camera ends on the last entry, whose webcam is also the
        // one shown. An empty array adds no marker, shows no webcam, and the subtitle reads
        // "Abruzzo: 0 Cam".
        try {

            final JSONArray regions = new JSONObject(webcam).getJSONObject("regioni").getJSONArray("Abruzzo");
        
            // Set before the loop, so if a later entry fails the subtitle still reports the full
            // length: with 5 entries and a bad third one it reads "Abruzzo: 5 Cam".
            count = regions.length();

            int i = 0;

            for (i = 0; i < regions.length(); i++) {

                JSONObject jsonObject = regions.getJSONObject(i);
                name = jsonObject.getString("name").toString();
                latitude = jsonObject.getDouble("lat");
                longitude = jsonObject.getDouble("long");
                altitude = jsonObject.getString("alt");
                link = jsonObject.getString("link").toString();

                // Only the last entry is displayed on load; with 5 entries that is index 4.
                if (i == regions.length() - 1) {
                    showWebcam(name, altitude, link);
                }

                location = new LatLng(latitude, longitude);

                // Google Maps shows one info window at a time, so each call closes the previous
                // one and the last marker's window stays open.
                map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name)).showInfoWindow();

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 7));

                // The map keeps a single marker-click listener, so each iteration replaces the
                // previous one. The one kept scans the same regions array as the others.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker markers) {

                        // resetta index
                        index = 0;

                        markers.showInfoWindow();

                        TextView msg_lista_vuota = rootView.findViewById(R.id.msg_lista_vuota);
                        msg_lista_vuota.setVisibility(View.INVISIBLE);

                        // Matches by title rather than by marker object. Every entry whose name
                        // equals the tapped title is shown in turn, and the last such match ends
                        // up on screen.
                        while (index < regions.length()) {

                            try {
                                JSONObject jsonObject = regions.getJSONObject(index);
                                name = jsonObject.getString("name").toString();
                                link = jsonObject.getString("link").toString();
                                altitude = jsonObject.getString("alt");

                                if (markers.getTitle().equals(name)) {

                                    latitude = jsonObject.getDouble("lat");
                                    longitude = jsonObject.getDouble("long");

                                    location = new LatLng(latitude, longitude);
                                    // Keeps the user's current zoom instead of resetting it to 7.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, map.getCameraPosition().zoom));

                                    showWebcam(name, altitude, link);
                                }

                            } catch (JSONException e) {
                                // A malformed entry is logged and skipped, and the scan goes on
                                // with the next one.
                                e.printStackTrace();
                            }

                            index++;
                        }

                        // Returning true consumes the click, so the map skips its own default
                        // reaction; that is why the info window is opened explicitly above.
                        return true;
                    }
                });
            }

        } catch (JSONException e) {
            // Reached on text that is not JSON, a missing key or a wrong value type; markers added
            // before the failure stay on the map.
            e.printStackTrace();
            TextView msg_lista_vuota = rootView.findViewById(R.id.msg_lista_vuota);
            msg_lista_vuota.setText("Impossibile caricare dati.");
            msg_lista_vuota.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }

        ((MainActivity) getActivity()).setToolbarSubtitle("Abruzzo: " + count + " Cam");
    }

    /**
     * Reads the text at one address off the main thread and passes it to onPostExecute on the main
     * thread, which parses it or retries.
     */
    private class RegionFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            // Returns the whole body as a string, or null on a malformed address or any I/O
            // failure, which onPostExecute counts as a failed attempt.
            URL url_page = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            StringBuffer buffer = null;

            try {

                // Only the first argument is read; fetchRegions always passes exactly one address.
                url_page = new URL(url[0]);

                urlConnection = (HttpURLConnection) url_page.openConnection();

                urlConnection.connect();

                // An HTTP error status makes getInputStream throw an IOException, so that case
                // also returns null.
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                buffer = new StringBuffer();

                String line = "";
                while ((line = reader.readLine()) != null) {

                    // Line breaks come back as "\n"; the JSON content is unaffected.
                    buffer.append(line + "\n");

                    Log.d("Response: ", "> " + line);

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs after success and after the early returns alike, releasing the connection
                // and the reader.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reaching this line means the try block completed, so buffer has been created.
            return buffer.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String region) {
            super.onPostExecute(region);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }


            // null is the failure signal from doInBackground.
            if (region == null) {
                // increments retryCount for every failed loading attempt
                retryCount++;

                // Allows one retry. The first failure gives 1, and fetchRegions switches to the
                // second address. A second failure gives 2 and ends in the error message.
                if (retryCount <= 1) {
                    fetchRegions();
                } else {

                    TextView msg_lista_vuota = rootView.findViewById(R.id.msg_lista_vuota);
                    msg_lista_vuota.setText("Impossibile caricare dati.");
                    msg_lista_vuota.setVisibility(View.VISIBLE);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {

                // Runs on the main thread after map was assigned, so markers can be added
                // directly.
                loadRegions(region);

            }

        }
    }

    // Routine caricamento una o piu' webcam
    public void fetchRegions() {

        // The address depends only on retryCount: the call from onMapReady uses the first address
        // and the retry uses the Google Drive one.
        if (retryCount == 0) {
            new RegionFetchTask().execute("https://www.meteo-data.example/File_remoti_app_android/MeteoWebcamLive/regioni.json");
        } else { // prova a caricare il file json degli stessi dati da Google Drive
            new RegionFetchTask().execute("https://drive.google.com/uc?export=download&id=DRIVE_FILE_ID");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // Fixed starting view for the region at zoom 7, shown while the download runs; loadRegions
        // later moves the camera to the entries.
        latitude = 42.2404726;
        longitude = 13.645888;

        location = new LatLng(latitude, longitude);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 7));

        // Starting the fetch here makes sure map is set before loadRegions adds markers.
        fetchRegions();
    }
}
