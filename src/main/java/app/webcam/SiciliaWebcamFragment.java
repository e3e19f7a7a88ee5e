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
 * The spinner listener methods have empty bodies, so only the map callback and the fetch task
 * drive this screen.
 */
public class SiciliaWebcamFragment extends Fragment implements AdapterView.OnItemSelectedListener , OnMapReadyCallback {

    private Bundle savedState;
    /**
     * Assigned only in onMapReady. parseRegions dereferences it, which is safe only because the
     * fetch that feeds parseRegions is started from onMapReady.
     */
    private GoogleMap map;
    /**
     * Set in onCreateView, and used for every view lookup here and in the callbacks.
     */
    View rootView;
    public double latitude;
    public double longitude;
    /**
     * These hold the row most recently read, not necessarily the webcam on screen. After a marker
     * tap scans the whole array, they hold the final row's values.
     */
    String link = "";
    String name = "";
    String alt  = "";
    /**
     * Counter for the marker-tap scan. Each tap resets it to 0, and the scan ends with it at
     * regions.length().
     */
    public int index = 0;
    /**
     * Entry count for the toolbar subtitle. It stays 0 if parsing fails before the array length is
     * read.
     */
    public int count = 0;
    /**
     * Field initializers run in order and latitude and longitude are still 0.0 here, so this
     * starts at (0, 0) until onMapReady replaces it.
     */
    public LatLng position = new LatLng(latitude, longitude);
    public ProgressDialog progressDialog;
    /**
     * 0 picks the primary URL. The first null result makes it 1, which picks the fallback. A
     * second null result makes it 2, which shows the error.
     */
    private int retryCount = 0;

    // Controlla la connessione di rete
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A missing active network counts as offline, the same as a network that is present but
        // not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // Mostra la webcam indicata e ne carica l'immagine
    public void showWebcam(String name, String altitude, String linkWebcam) {
        // Shows the dialog again because earlier loads may have dismissed it. One of Picasso's
        // callbacks below dismisses it when this load ends.
        progressDialog.show();
        TextView text_description = rootView.findViewById(R.id.text_description);
        text_description.setText(name + ": " + altitude + " s.l.m.");
        ImageView imageView = rootView.findViewById(R.id.webcam);
        // The listener captures linkWebcam, so tapping the image opens Visualizza with this
        // webcam's URL under "url_webcam". Each call replaces the previous listener.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                i.putExtra("url_webcam", linkWebcam);
                startActivity(i);
            }
        });

        // With NO_STORE the image is not written to Picasso's memory cache, so a later load of the
        // same URL is not served a frame cached by this call.
        Picasso.get().load(linkWebcam).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView, new Callback() {
            // Looked up once, when the callback object is created.
            TextView text_error = rootView.findViewById(R.id.text_error);

            @Override
            public void onError(Exception e) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                text_error.setText("WebCam non raggiungibile.");
                text_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // Hides any error message left over from an earlier failed load.
                text_error.setVisibility(View.INVISIBLE);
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
        // The dialog belongs to the activity's window and not to this view, so it is dismissed
        // here when the view is torn down.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    // Legge le webcam della regione dal JSON e aggiunge i marker sulla mappa
    public void parseRegions(String rawJson) {
        try {
            JSONObject json = new JSONObject(rawJson);
            // A missing "regioni" or "Sicilia" key throws JSONException, which the catch below
            // handles.
            final JSONArray regions = json.getJSONObject("regioni").getJSONArray("Sicilia");
            count = regions.length();
            for (int i = 0; i < regions.length(); i++) {
                JSONObject obj = regions.getJSONObject(i);
                name = obj.getString("name").toString();
                latitude = obj.getDouble("lat");
                longitude = obj.getDouble("long");
                alt = obj.getString("alt");
                link = obj.getString("link").toString();
                // Only the final entry is shown at first. With 4 entries, that happens when i is
                // 3.
                if (i == regions.length() - 1) {
                    showWebcam(name, alt, link);
                }
                position = new LatLng(latitude, longitude);
                // The map shows one info window at a time, so after the loop only the last
                // marker's window stays open.
                map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name)).showInfoWindow();
                // The camera is recentred at zoom 7 on each entry, so it ends on the final one.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7.0f));
                // Al click su un marker mostra la webcam con lo stesso nome
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // The scan does not stop at the first match. If two entries share a name,
                        // each one calls showWebcam and the last of them ends up displayed.
                        index = 0;
                        marker.showInfoWindow();
                        TextView text_error = rootView.findViewById(R.id.text_error);
                        text_error.setVisibility(View.INVISIBLE);
                        do {
                            try {
                                JSONObject obj = regions.getJSONObject(index);
                                name = obj.getString("name").toString();
                                link = obj.getString("link").toString();
                                alt = obj.getString("alt");
                                if (marker.getTitle().equals(name)) {
                                    latitude = obj.getDouble("lat");
                                    longitude = obj.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    // Keeps the user's current zoom instead of resetting it to 7.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(name, alt, link);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            index++;
                        } while (index < regions.length());
                        // Returning true consumes the tap, so the map skips its default marker
                        // handling. The info window was already opened above.
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            TextView text_error = rootView.findViewById(R.id.text_error);
            text_error.setText("Impossibile caricare dati.");
            text_error.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Sicilia: " + count + " Cam");
    }

    // Al primo tentativo usa la sorgente principale, poi quella di riserva
    public void loadRegions() {
        if (retryCount == 0) {
            new WebcamFetchTask().execute("https://files.meteowebcam.example/MeteoWebcamLive/regioni.json");
        } else {
            new WebcamFetchTask().execute("https://drive.google.com/uc?export=download&id=YOUR_FILE_ID");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        latitude = 37.6258574;
        longitude = 14.2684701;
        position = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7.0f));
        // The fetch starts only here, so map is set by the time parseRegions runs.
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
        // Inflated first because every later lookup goes through rootView.
        rootView = inflater.inflate(R.layout.fragment_webcam_sicilia, container, false);
        // Cancelable, and shown at view creation. It is dismissed when offline, after the final
        // fetch failure, or when an image load ends.
        // A parse failure, or leaving the screen, also dismisses it.
        progressDialog = ProgressDialog.show(getActivity() , null, null, false, true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The custom layout and transparent background replace the dialog's default frame.
        progressDialog.setContentView(R.layout.progress_bar);
        ((MainActivity) getActivity()).setToolbarSubtitle("Sicilia:");

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map, mapFragment)
                .commit();
        // The map arrives asynchronously on the main thread through onMapReady, which starts the
        // data load.
        mapFragment.getMapAsync(this);
        final TextView text_error = rootView.findViewById(R.id.text_error);
        text_error.setVisibility(View.INVISIBLE);
        // The offline branch only shows a message. onMapReady still starts the fetch, and its
        // failures go through the retry path in onPostExecute.
        if(isNetworkAvailable()) {
            text_error.setVisibility(View.INVISIBLE);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            text_error.setText("Connessione assente");
            text_error.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * AsyncTask interna che scarica il JSON delle webcam
     */
    private class WebcamFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                    // Logs every line of the response at debug level.
                    Log.d("Response: ", "> " + line);
                }
                return buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs on the success path too, after the return value has been
                // built.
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
            // Reached only after an exception. null tells onPostExecute that this attempt failed.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }
            // For example, the primary URL fails and retryCount becomes 1, so the fallback is
            // fetched. If that also fails, retryCount becomes 2 and the error is shown. retryCount
            // is never reset on this instance.
            if (result == null) {
                retryCount++;
                if (retryCount <= 1) {
                    loadRegions();
                } else {
                    TextView text_error = rootView.findViewById(R.id.text_error);
                    text_error.setText("Impossibile caricare dati.");
                    text_error.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            } else {
                // Runs on the main thread, where touching the map and views is allowed.
                parseRegions(result);
            }
        }
    }
}
