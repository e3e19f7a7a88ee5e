/*
 * Displays the webcams of one region as Google map markers and previews one camera image below the
 * map. onCreateView builds the layout and dialog and requests the map. onMapReady centres it and
 * starts fetchRegions. The RegionsDownloadTask result reaches parseRegions on the main thread.
 * Markers, the last camera's preview and a marker click listener are set up there. The click
 * listener and parse loop share the fields name, link, altitude, latitude, longitude, p and index,
 * which each step overwrites.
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
 * Shows the Molise webcams as map markers and previews one camera image. The data is fetched only
 * after the map callback onMapReady has assigned map.
 */
public class MoliseWebcamFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    /**
     * Assigned in onCreateView; every view lookup in showWebcam and the callbacks goes through it.
     */
    View rootView;
    /**
     * The entry currently being processed; after the parse loop or a marker search these hold the
     * last array entry.
     */
    String link = "";
    String name = "";
    String altitude = "";
    public double latitude;
    public double longitude;
    /**
     * Loop counter for the marker-click search, reset to 0 at the start of every click.
     */
    public int index = 0;
    /**
     * Camera count for the toolbar subtitle, assigned before any marker is built.
     */
    public int count = 0;

    /**
     * Field initializers run in order, so p starts at (0.0, 0.0) until onMapReady or parseRegions
     * replaces it.
     */
    public LatLng p = new LatLng(latitude, longitude);
    /**
     * Null until onMapReady; parseRegions relies on it having been set.
     */
    private GoogleMap map;
    private Bundle savedState;
    /**
     * Created in onCreateView; the callbacks and onDestroyView use it without a null check.
     */
    public ProgressDialog progressDialog;

    /**
     * Number of downloads that came back null; fetchRegions picks the URL from it and
     * onPostExecute allows one retry.
     */
    private int retryCount = 0;

    /**
     * False when no network is active (getActiveNetworkInfo returns null) or when it is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }


    /**
     * Shows the dialog, writes the title, points image taps at Visualizza with this link and loads
     * the image; whichever Picasso callback fires closes the dialog. Example: "Cam B" at "600"
     * gives "Cam B: 600 s.l.m.".
     */
    public void showWebcam(String name, String alt, final String link) {

        progressDialog.show();

        TextView text = (TextView) rootView.findViewById(R.id.TvTitle);


        text.setText(name + ": " + alt + " s.l.m.");

        ImageView image = (ImageView) rootView.findViewById(R.id.imageView);
        // Replaced on each call, so tapping the image always opens the most recently shown camera.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                intent.putExtra("url_webcam", link);
                startActivity(intent);

            }
        });
        // With NO_STORE the image is never kept in Picasso's memory cache, so loading the same
        // camera again downloads it anew.
        Picasso
                .get()
                .load((link))
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(image, new Callback() {
                    // Found once when the callback is built, not on each result.
                    TextView text = (TextView) rootView.findViewById(R.id.TvWarning);

                    @Override
                    public void onSuccess() {
                        // Guarded because the dialog may already have been closed or cancelled.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        text.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        text.setText("WebCam non raggiungibile.");
                        text.setVisibility(View.VISIBLE);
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
        // The dialog must not stay on screen once this fragment's view is destroyed.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Present only to satisfy the listener interface.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Expects an object "regioni" holding an array "Molise" whose entries carry name, lat, long,
     * alt and link. A missing "regioni" throws JSONException.
     */
    public void parseRegions(String result) {

        try {
            // Get the JSONObject
            JSONObject json = new JSONObject(result);
            // Final so the click listener can still read it after this method returns.
            final JSONArray regionArray = json.getJSONObject("regioni").getJSONArray("Molise");

            // Assigned before the loop, so a later parse error still leaves the full length for
            // the subtitle.
            count = regionArray.length();

            for (int i = 0; i < regionArray.length(); i++) {
                JSONObject region = regionArray.getJSONObject(i);

                name = region.getString("name").toString();
                latitude = region.getDouble("lat");
                longitude = region.getDouble("long");
                altitude = region.getString("alt");
                link = region.getString("link").toString();

                // Only the last camera is previewed. For two entries, i == 1 shows the second one.
                if (i == regionArray.length() - 1) {
                    showWebcam(name, altitude, link);
                }

                // Posizione della telecamera
                p = new LatLng(latitude, longitude);

                Marker m = map.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(name));

                // Only one info window shows at a time, so the last marker's stays open.
                m.showInfoWindow();
                // The camera ends on the last camera's position at zoom 7.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 7));
                // Reinstalled on every iteration, replacing the previous identical listener. An
                // empty array installs none, so the search never faces a length of 0.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // Reset because the previous click left the field at the array length.
                        index = 0;

                        marker.showInfoWindow();

                        TextView text = (TextView) rootView.findViewById(R.id.TvWarning);
                        text.setVisibility(View.INVISIBLE);

                        // cerca la webcam il cui nome corrisponde al marker toccato
                        do {
                            // name, link and altitude are overwritten for every entry, so after
                            // the search they hold the last one, matched or not.
                            try {
                                JSONObject jObject = regionArray.getJSONObject(index);

                                name = jObject.getString("name").toString();
                                link = jObject.getString("link").toString();
                                altitude = jObject.getString("alt");


                                String caption = marker.getTitle();
                                // Compared by title; duplicate names would call showWebcam once
                                // per match.
                                if (caption.equals(name)) {
                                    latitude = jObject.getDouble("lat");
                                    longitude = jObject.getDouble("long");

                                    p = new LatLng(latitude, longitude);

                                    // Keeps the zoom the user has chosen while recentring.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, map.getCameraPosition().zoom));
                                    showWebcam(name, altitude, link);
                                }

                            } catch (JSONException e) {
                                // One bad entry is skipped without stopping the search.
                                e.printStackTrace();
                            }
                            index++;
                        } while (index < regionArray.length());

                        // Consuming the click suppresses the map's own centring and info window,
                        // which is why both are done above.
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            // On a parse error, markers added so far remain, and the subtitle below still shows
            // count, which is 0 if it was never set.
            e.printStackTrace();
            TextView text = (TextView) rootView.findViewById(R.id.TvWarning);
            text.setText("Impossibile caricare dati.");
            text.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }

        // imposta titolo con numero di telecamere della regione
        ((MainActivity) getActivity()).setToolbarSubtitle("Molise: " + count + " Cam");
    }


    /**
     * Reads the text at params[0] in the background; a null result means the download failed.
     */
    private class RegionsDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // For storing data from web service
            String data = null;
            BufferedReader br = null;
            HttpURLConnection urlConnection = null;

            try {
                // Fetching the data from web service
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                // An HTTP error status makes this throw an IOException, which is treated like any
                // other failure.
                InputStream iStream = urlConnection.getInputStream();
                br = new BufferedReader(new InputStreamReader(iStream));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line gets a trailing "\n"; the JSON still parses the same.
                    sb.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                // Not reached after an exception, so data stays null.
                data = sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs whether the download succeeded or not.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }

            // A null result on the first try sets retryCount to 1 and refetches from the backup
            // URL. A second null sets it to 2 and shows the warning instead.
            if (result == null) {
                retryCount++;
                if (retryCount <= 1) {
                    // Prova a ricaricare con l'URL di backup
                    fetchRegions();
                    return;
                } else {
                    TextView text = (TextView) rootView.findViewById(R.id.TvWarning);
                    text.setText("Impossibile caricare dati.");
                    text.setVisibility(View.VISIBLE);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
            }

            // Runs on the main thread, so parseRegions can update the map and views.
            parseRegions(result);
        }
    }


    /**
     * Chooses the main URL while retryCount is 0, and the backup URL otherwise.
     */
    public void fetchRegions() {
        // Usa l'URL principale alla prima chiamata, backup al retry
        if (retryCount == 0) {
            new RegionsDownloadTask().execute("https://webcam-data.example/remote_files/regioni.json");
        } else {
            // URL di fallback/backup
            new RegionsDownloadTask().execute("https://drive.google.com/uc?export=download&id=DRIVE_FILE_ID_PLACEHOLDER");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Set first, because the download started below ends in parseRegions, which adds markers
        // to map.
        map = googleMap;

        // coordinate centro mappa regione molise
        latitude = 41.6702811;
        longitude = 14.5451631;
        p = new LatLng(latitude, longitude);
        // The region is shown centred at zoom 7 until parseRegions moves the camera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 7));
        fetchRegions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.molise, container, false);

        // Cancelable, so the back key can close it. Its window is then made transparent and filled
        // with the progress layout.
        this.progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.progressDialog.setContentView(R.layout.progress_view);
        ((MainActivity) getActivity()).setToolbarSubtitle("Molise:");

        // The map lives in a child fragment; getMapAsync calls onMapReady back on this fragment
        // once the map is ready.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map_Marche, mapFragment).commit();
        mapFragment.getMapAsync(this);
        // Hidden until a failure writes a message into it.
        TextView text = (TextView) rootView.findViewById(R.id.TvWarning);
        text.setVisibility(View.INVISIBLE);


        // This only picks the message. The download still starts from onMapReady whatever this returns.
        if (isNetworkAvailable()) {

            text.setVisibility(View.INVISIBLE);
        } else {

            // Closed right away, because no image load will begin to close it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            text.setText("Connessione assente");
            text.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
