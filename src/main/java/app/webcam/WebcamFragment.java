/*
 * Shows one region's webcams as markers on a Google Map, with the chosen webcam's image below.
 * onCreateView inflates the layout, opens the progress dialog and adds a map fragment. onMapReady
 * centres the map and starts DownloadTask, whose JSON result becomes one marker per entry; a
 * marker click shows the matching webcam. The name, link, altitude, latitude, longitude and
 * position fields are scratch state rewritten by parsing and by each click. A failed download is
 * retried once from a second source before an error message is shown.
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

public class WebcamFragment extends Fragment
        implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {
    String name = "", link = "", altitude = "";
    public double latitude, longitude;
    /**
     * currentIndex doubles as the loop counter of the marker-click search. count is the size of
     * the parsed array and is passed to setToolbarSubtitle.
     */
    public int currentIndex = 0, count = 0;
    /**
     * Counts failed downloads; it selects the source in fetchRegions and decides whether
     * handleResponse retries.
     */
    private int failureCount = 0;
    public ProgressDialog progressDialog;
    private Bundle savedState;
    /**
     * latitude and longitude are still 0.0 when this initializer runs, so position starts at (0,
     * 0) until onMapReady or parseRegions assigns it.
     */
    public LatLng position = new LatLng(latitude, longitude);
    private GoogleMap map;
    View rootView;

    /**
     * getActiveNetworkInfo returns null when there is no active network, hence the null check
     * before isConnected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows the dialog and labels the image with name and altitude. It makes a tap start
     * Visualizza with the URL under "url_webcam", then loads the image. Both Picasso callbacks
     * dismiss the dialog; success hides the status text and failure writes an unreachable message
     * into it.
     */
    public void showWebcam(String name, String alt, final String url) {
        progressDialog.show();
        ((TextView) rootView.findViewById(R.id.count_webcam)).setText(name + ": " + alt + " s.l.m.");
        final ImageView webcam = rootView.findViewById(R.id.webcam);
        webcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                i.putExtra("url_webcam", url);
                startActivity(i);
            }
        });
        // NO_STORE keeps the loaded bitmap out of Picasso's memory cache, so a later load of the
        // same URL is not served from memory.
        Picasso.get()
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(webcam, new Callback() {
                    // Looked up when the callback is built, so it refers to the rootView current
                    // at that time.
                    private TextView messageText = rootView.findViewById(R.id.caricamento);

                    @Override
                    public void onSuccess() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        messageText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        messageText.setText("WebCam non raggiungibile.");
                        messageText.setVisibility(View.VISIBLE);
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
        // Dismisses the dialog so it does not stay on screen after the view that opened it is
        // gone.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }


    /**
     * Expects a root object whose "regioni" object holds a "Veneto" array of entries with name,
     * lat, long, alt and link. Each entry gets a titled marker with its info window shown and the
     * camera moved to it at zoom 7. The camera therefore ends on the last entry, whose webcam is
     * also the one displayed.
     */
    public void parseRegions(String webcam_list) {
        JSONObject jsonRootObject;
        try {
            jsonRootObject = new JSONObject(webcam_list);
            JSONObject jsonObject = jsonRootObject.getJSONObject("regioni");
            final JSONArray jsonArray = jsonObject.getJSONArray("Veneto");
            // With 12 entries the subtitle becomes "Veneto: 12 Cam". If parsing fails before this
            // point, count keeps its previous value.
            count = jsonArray.length();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo_inside = jsonArray.getJSONObject(i);
                name = jo_inside.getString("name").toString();
                latitude = jo_inside.getDouble("lat");
                longitude = jo_inside.getDouble("long");
                altitude = jo_inside.getString("alt");
                link = jo_inside.getString("link").toString();
                if (i == jsonArray.length()-1) {
                    showWebcam(name, altitude, link);
                }
                position = new LatLng(latitude, longitude);
                map.addMarker(new MarkerOptions()
                                      .position(new LatLng(latitude, longitude))
                                      .title(name))
                   .showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7.0F));
                // Set again on every iteration, each time replacing the previous listener. All
                // capture the same array, so the net result is one listener that searches the
                // whole array.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker m) {
                        currentIndex = 0;
                        m.showInfoWindow();
                        ((TextView) rootView.findViewById(R.id.caricamento)).setVisibility(View.INVISIBLE);
                        // Look up the clicked marker by its title and show that webcam
                        do {
                            try {
                                JSONObject jo_inside = jsonArray.getJSONObject(currentIndex);
                                name = jo_inside.getString("name").toString();
                                link = jo_inside.getString("link").toString();
                                altitude = jo_inside.getString("alt");
                                // Entries are matched by title. If two entries share a name, each
                                // match is shown in turn and the last one stays on screen.
                                if (m.getTitle().equals(name)){
                                    latitude = jo_inside.getDouble("lat");
                                    longitude = jo_inside.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
                                    showWebcam(name, altitude, link);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }  while (++currentIndex < jsonArray.length());
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            // A missing key or bad value in any entry ends the loop here; markers already added
            // for earlier entries remain on the map.
            e.printStackTrace();
            TextView messageText = rootView.findViewById(R.id.caricamento);
            messageText.setText("Impossibile caricare dati.");
            messageText.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Veneto: " + count + " Cam");
    }

    /**
     * The first attempt uses the primary source; once failureCount is nonzero, the second source
     * is used.
     */
    public void fetchRegions() {
        if (failureCount==0) {
            new DownloadTask().execute("https://www.webcam-data.example/remote_files/File_remoti_app_android/MeteoWebcamLive/regioni.json");
        } else {
            new DownloadTask().execute("https://drive.google.com/uc?export=download&id=YOUR_DRIVE_FILE_ID");
        }
    }

    /**
     * Centres on fixed coordinates at zoom 7 while data loads. The download starts only here,
     * after map is set, because parseRegions adds markers to it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        latitude = 45.6736701;
        longitude = 11.8971514;
        position = new LatLng(latitude,longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 7.0F));
        fetchRegions();
    }

    private class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Reads the whole body line by line, ending each line with a newline. It returns null on a
         * bad URL or any I/O failure, including HTTP error codes that make getInputStream throw.
         * Connection and reader are closed in finally.
         */
        protected String download(String... urls) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                return buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the main thread. Trace: if the first download returns null, failureCount becomes
         * 1 and fetchRegions retries with the second source. If that also returns null,
         * failureCount becomes 2 and the error text is shown.
         */
        protected void handleResponse(String response) {
            super.onPostExecute(response);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }
            String g = response;
            if (g == null) {
                // Retry once with the fallback source before giving up
                failureCount++;
                if (failureCount <=1) {
                    fetchRegions();
                } else {
                    TextView messageText = rootView.findViewById(R.id.caricamento);
                    messageText.setText("Impossibile caricare dati.");
                    messageText.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                parseRegions(g);
            }
        }
        @Override
        protected String doInBackground(String... urls) {
            // Runs on a background thread, so only the network read happens here; UI work waits
            // for onPostExecute.
            return download(urls);
        }
        @Override
        protected void onPostExecute(String response) {
            handleResponse(response);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int pos, long row) {
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.webcam_fragment, container, false);
        // The dialog has null title and message and can be cancelled by the user. Its window is
        // then made transparent and given a custom layout.
        progressDialog = ProgressDialog.show(getActivity(),
                null, null,
                false, //non determinazione
                true); //annullabile
        //remove original background
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.progress_dialog);
        ((MainActivity) getActivity()).setToolbarSubtitle("Veneto:");

        // onMapReady is called later on the main thread once the map is available, by which point
        // rootView and progressDialog are set.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        TextView messageText = rootView.findViewById(R.id.caricamento);
        messageText.setVisibility(View.INVISIBLE);

        // With no network the dialog is closed and a message shown, but the download still starts
        // when the map is ready.
        if (isNetworkAvailable()){
            messageText.setVisibility(View.INVISIBLE);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            messageText.setText("Connessione assente");
            messageText.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
