/*
 * Shows the Friuli-Venezia-Giulia webcams on a map and previews one of them. onCreateView opens a
 * progress dialog and attaches a map fragment; onMapReady centres the map on the region and starts
 * a background download of a JSON document. parseRegions reads the "Friuli" array, places a marker
 * per entry and previews the last one. A marker tap finds the entry again by title and calls
 * showWebcam, which loads the image with Picasso and opens Visualizza on a tap. The coordinate and
 * webcam string fields are scratch state shared by parsing and marker taps, so each overwrites
 * them.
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

public class FriuliRegionFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, which also starts the download, so markers are never added
     * before the map exists.
     */
    private GoogleMap map;
    /**
     * Set in onCreateView; all view lookups below go through it.
     */
    View rootView;
    private Bundle savedState;
    public double latitude, longitude;
    /**
     * Hold the entry read last, either by the parse loop or by the marker-click scan, not
     * necessarily the webcam being shown.
     */
    String webcamLink = "", webcamName = "", webcamAltitude = "";
    /**
     * camIndex drives the marker-click scan and is reset on each tap. camCount is the array length
     * used in the subtitle and remains 0 if parsing fails before it is assigned.
     */
    public int camIndex=0,camCount=0;
    /**
     * Built once in onCreateView and shown again by each showWebcam call. Load callbacks, error
     * paths and onDestroyView dismiss it only when it is showing.
     */
    public ProgressDialog progressDialog;
    /**
     * latitude and longitude are 0.0 here, so this starts as LatLng(0, 0) until onMapReady sets the
     * region point.
     */
    public LatLng posizione = new LatLng(latitude, longitude);
    /**
     * Number of failed downloads: 0 picks the first URL, 1 picks the second, and a second failure
     * stops retrying.
     */
    private int retryCount = 0;

    /**
     * False when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Label, tap target and image are built from the arguments, not the fields, so later writes to
     * webcamLink leave the tap target unchanged. Name "Alpha" with altitude "500" shows "Alpha:
     * 500 s.l.m.".
     */
    public void showWebcam(String webcamNameView, String webcamAltitudeView, final String webcamLinkView) {
        // Stays visible until Picasso reports the outcome of this load.
        progressDialog.show();
        TextView tvWebcam = (TextView)rootView.findViewById(R.id.webcam_name);
        ImageView ivWebcam = (ImageView)rootView.findViewById(R.id.webcam_view);
        tvWebcam.setText(webcamNameView+": "+webcamAltitudeView+" s.l.m.");
        // Replaces the previous tap listener with one capturing this call's link, so a tap opens
        // the image most recently requested.
        ivWebcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                i.putExtra("url_webcam",webcamLinkView);
                startActivity(i);
            }
        });
        // NO_STORE keeps each frame out of Picasso's memory cache, so a later preview of the same
        // link cannot reuse a copy stored by this load.
        Picasso.get().load(webcamLinkView).memoryPolicy(MemoryPolicy.NO_STORE).into(ivWebcam, new Callback() {
            // Resolved when the callback object is built, before the load finishes.
            TextView view_message = (TextView)rootView.findViewById(R.id.webcam_view_message);

            @Override
            public void onSuccess() {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                view_message.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(Exception e) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                view_message.setText("WebCam non raggiungibile.");
                view_message.setVisibility(View.VISIBLE);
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
        // A pending load from showWebcam may outlast the view; dismissing here keeps the dialog
        // from remaining on screen without it.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Centres on a fixed point for the region at zoom 7 before starting the download that will
        // add markers to this map.
        map = googleMap;
        latitude = 46.1584315;
        longitude = 12.9877658;
        posizione = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(posizione, 7));
        fetchRegions();
    }

    /**
     * Expects a "regioni" object with a "Friuli" array whose entries have name, lat, long, alt and
     * link. The loop adds a titled marker per entry and moves the camera to each one at zoom 7,
     * ending on the last entry, which is also previewed. A JSONException ends the loop, keeps the
     * markers already placed and shows the load error.
     */
    public void parseRegions(final String result) {
        try {
            JSONObject jsonObject = null;
            jsonObject = new JSONObject(result);
            final JSONArray regions = jsonObject.getJSONObject("regioni").getJSONArray("Friuli");
            // Assigned before the loop, so the count covers every entry even when a later one
            // fails to parse.
            camCount = regions.length();
            for(int i=0; i<regions.length(); i++){
                JSONObject cam_object = regions.getJSONObject(i);
                webcamName = cam_object.getString("name").toString();
                latitude = cam_object.getDouble("lat");
                longitude = cam_object.getDouble("long");
                webcamAltitude = cam_object.getString("alt");
                webcamLink = cam_object.getString("link").toString();
                // Only the final entry is previewed on load.
                if(i==(regions.length()-1))
                    showWebcam(webcamName,webcamAltitude,webcamLink);
                posizione = new LatLng(latitude, longitude);
                Marker marcatore = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                        .title(webcamName));
                // Only one info window is open at a time on the map, so the last marker's window
                // remains after the loop.
                marcatore.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(posizione, 7));
                // Registered again on each iteration, each call replacing the last. All versions
                // close over the same regions array and act alike. Registration only happens for a
                // non-empty array, so the do-while below never reads index 0 of an empty one.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        camIndex = 0;
                        marker.showInfoWindow();
                        TextView vtw = (TextView)rootView.findViewById(R.id.webcam_view_message);
                        // Hides any earlier error text before the tapped webcam loads.
                        vtw.setVisibility(View.INVISIBLE);
                        // Walks the full array, comparing marker.getTitle() with each name. Duplicate
                        // names each call showWebcam, and the last match wins. The webcam fields
                        // end up holding the last entry scanned, not the matched one.
                        do{
                            try {
                                JSONObject cam_object = regions.getJSONObject(camIndex);
                                webcamName = cam_object.getString("name").toString();
                                webcamLink = cam_object.getString("link").toString();
                                webcamAltitude = cam_object.getString("alt");
                                if((marker.getTitle()).equals(webcamName)){
                                    latitude = cam_object.getDouble("lat");
                                    longitude = cam_object.getDouble("long");
                                    posizione = new LatLng(latitude, longitude);
                                    // Reuses the current camera zoom rather than the fixed 7 used
                                    // on load.
                                    float zoom = map.getCameraPosition().zoom;
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(posizione,zoom));
                                    showWebcam(webcamName,webcamAltitude,webcamLink);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            camIndex++;
                        }while(camIndex < regions.length());
                        // True consumes the tap and suppresses the map's default click handling;
                        // the info window and camera move are handled explicitly above.
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            TextView tvMessage = (TextView) rootView.findViewById(R.id.webcam_view_message);
            tvMessage.setText("Impossibile caricare dati.");
            tvMessage.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Friuli-Venezia-Giulia: "+camCount+" Cam");
    }

    /**
     * Invoked from onMapReady and once more from handleResult after the first failure; every call
     * starts a new task.
     */
    public void fetchRegions() {
        // first attempt uses the primary host, the retry uses the mirror
        if (retryCount == 0)
            new RegionDownloadTask().execute("https://www.appfiles.example/File_remoti_app_android/MeteoWebcamLive/regioni.json");
        else
            new RegionDownloadTask().execute("https://drive.google.com/uc?export=download&id=DRIVE_FILE_ID");
    }

    /**
     * Raw AsyncTask: execute passes the URL, doInBackground yields the body text or null, and
     * onPostExecute passes that to handleResult on the main thread.
     */
    private class RegionDownloadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Rebuilds the body from readLine with a newline after each line, so "a\r\nb" becomes
         * "a\nb\n". A malformed URL or I/O failure, including an error status that makes
         * getInputStream throw, leads to null, which handleResult counts as a failed download.
         */
        protected String fetchText(String... params) {
            InputStream is = null;
            URL url = null;
            String myurl = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader r = null;
            StringBuffer total = null ;
            try {
                url = new URL(myurl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                is = urlConnection.getInputStream();
                r = new BufferedReader(new InputStreamReader(is));
                total = new StringBuffer();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line + '\n');
                    Log.d("Response: ", "> " + line);
                }
                return total.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The finally block also runs after the return above, so the connection is
                // released and the reader closed on both paths.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (r != null) {
                    try {
                        r.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when an exception was caught above.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Only the first execute argument is read.
            return fetchText((String) objects[0]);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }
            // Any non-null text goes to parseRegions, which reports unexpected content through its
            // JSONException path.
            if(result == null){
                // First failure: 0 becomes 1, 1 <= 1, so the second URL is tried. Second failure:
                // 1 becomes 2, retries stop, and the error message appears.
                retryCount++;
                if(retryCount <= 1){
                    fetchRegions();
                }else {
                    TextView tvMessage = (TextView) rootView.findViewById(R.id.webcam_view_message);
                    tvMessage.setText("Impossibile caricare dati.");
                    tvMessage.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }else{
                parseRegions(result);
            }
        }

        @Override
        protected void onPostExecute(Object s) {
            handleResult((String) s);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.friuli_region_fragment, container, false);
        // Cancelable, with no title or message; the content becomes a custom layout on a
        // transparent background.
        progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progressDialog.setContentView(R.layout.progress_dialog);
        ((MainActivity)getActivity()).setToolbarSubtitle("Friuli-Venezia-Giulia:");
        // A fresh map fragment with this fragment as callback is created on every view creation,
        // so each rebuild reruns onMapReady and the download.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        TextView textView = (TextView)rootView.findViewById(R.id.webcam_view_message);
        textView.setVisibility(View.INVISIBLE);
        // The offline notice is shown immediately, yet the map and download still start, and their
        // result may later replace this text.
        if(isNetworkAvailable())
            textView.setVisibility(View.INVISIBLE);
        else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            textView.setText("Connessione assente");
            textView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
