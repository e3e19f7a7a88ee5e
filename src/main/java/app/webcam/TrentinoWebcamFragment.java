/*
 * Shows the webcams listed under the "Trentino" key of a downloaded regions JSON as markers on a
 * map, with the image, name and altitude of one webcam in the mappa_cam_trentino layout.
 * onCreateView opens the progress dialog and requests the map. onMapReady centres the map and
 * starts RegionDownloaderTask, whose text result goes to parseRegions to place the markers and
 * show the last entry. Tapping a marker finds its title in the same array and calls showWebcam.
 * The name, link, altitude, coordinate and index fields are shared scratch state that the parse
 * loop and the marker handler both overwrite.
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class TrentinoWebcamFragment extends Fragment implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    private GoogleMap googleMap;
    private Bundle savedState;
    View rootView;
    String link = "", name = "", altitude = "";
    public double latitude, longitude;
    public int index = 0, camCount = 0;
    /**
     * Initialised while latitude and longitude are still 0.0, so it is (0, 0) until onMapReady
     * sets the real centre.
     */
    public LatLng position = new LatLng(this.latitude, this.longitude);
    /**
     * Starts at 0, which selects the first URL; onPostExecute increments it per failed download
     * and stops retrying once it exceeds 1.
     */
    private int retryCount = 0;

    public ProgressDialog progressDialog;

    private boolean isNetworkAvailable() {
        ConnectivityManager connect = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connect.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Writes the caption, sets a tap on the image to open Visualizza with the URL as "url_webcam",
     * then loads the image asynchronously; the dialog shown here is closed by whichever Picasso
     * callback fires. For name "B" and altitude "900" the caption is "B: 900 s.l.m.".
     */
    public void showWebcam(String namewebcam, String altitudine, final String url) {
        this.progressDialog.show();

        TextView textView = (TextView) rootView.findViewById(R.id.indirizzo);

        textView.setText((namewebcam + ": ") + altitudine + " s.l.m.");
        final ImageView imgView = (ImageView) rootView.findViewById(R.id.imgwebcam);
        // Replaced on every call, so a tap always opens the webcam currently shown.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Visualizza.class);
                intent.putExtra("url_webcam", url);
                startActivity(intent);
            }
        });
        // With NO_STORE the image is not put in Picasso's memory cache, so reloading the same URL
        // does not come from it.
        Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_STORE).into(imgView, new Callback() {
            // Fetched once per callback object; onError fills it with a message and onSuccess
            // hides any message from a previous failure.
            TextView label = (TextView) rootView.findViewById(R.id.textNoWebcam);
            @Override
            public void onError(Exception exp) {
                if (progressDialog.isShowing()) { progressDialog.dismiss(); }
                label.setText("WebCam non raggiungibile.");
                label.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess() {
                if (progressDialog.isShowing()) { progressDialog.dismiss(); }
                //rende nuovamente trasparente il testo
                label.setVisibility(View.INVISIBLE);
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
        // The dialog lives in the activity window, so it is closed here to keep it from outliving
        // this fragment's view.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Expects {"regioni": {"Trentino": [{name, lat, long, alt, link}, ...]}}. It adds a titled
     * marker per entry, moving the camera to each at zoom 7 so it ends on the last. It needs
     * googleMap, so it runs only after onMapReady.
     */
    public void parseRegions(String data) {

        final JSONArray regions;
        try {

            JSONObject JObj = new JSONObject(data);
            JSONObject JObjRegione = JObj.getJSONObject("regioni");
            JSONArray jsonArray = JObjRegione.getJSONArray("Trentino");
            regions = jsonArray;
            // Taken before the loop, so the subtitle shows the whole array length even if an entry
            // fails later; a failure before here leaves the previous value, 0 on first load.
            camCount = regions.length();

            for (int i = 0; i < regions.length(); i++) {
                JSONObject obj2 = regions.getJSONObject(i);
                name = obj2.getString("name").toString();
                latitude  = obj2.getDouble("lat");
                longitude = obj2.getDouble("long");
                altitude = obj2.getString("alt");
                link = obj2.getString("link").toString();

                // Only the final entry is shown, e.g. i == 4 for five entries; an empty array
                // places no marker and shows no webcam.
                if (i == regions.length() - 1) {
                    showWebcam(name, altitude, link);
                }

                this.position = new LatLng(latitude, longitude);
                Marker marker = this.googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name));
                marker.showInfoWindow();
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.position, 7));
                // A map has one click listener, so each iteration overwrites the last; every one
                // refers to the same regions array, so the result is the same.
                this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // The previous tap left this shared field at the array length, so it must
                        // be reset to start the scan at entry 0.
                        index = 0;
                        marker.showInfoWindow();
                        TextView labelno = (TextView) rootView.findViewById(R.id.textNoWebcam);
                        labelno.setVisibility(View.INVISIBLE); //rende trasparente la label reset

                        // Checks every entry against the marker title, so with duplicate names
                        // each match calls showWebcam and the last match remains displayed; an
                        // entry that fails to parse is logged and skipped.
                        do {
                            try {
                                JSONObject obj2 = regions.getJSONObject(index);
                                name = obj2.getString("name").toString();
                                link = obj2.getString("link").toString();
                                altitude = obj2.getString("alt");

                                // Only a match recentres the map and reloads the image, yet name,
                                // link and altitude are overwritten by every entry scanned, ending
                                // with the last.
                                if (marker.getTitle().equals(name)) {
                                    latitude  = obj2.getDouble("lat");
                                    longitude = obj2.getDouble("long");
                                    position = new LatLng(latitude, longitude);
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, googleMap.getCameraPosition().zoom)); //mantiene il livello di zoom attuale
                                    showWebcam(name, altitude, link);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            index++;
                        } while (index < regions.length());
                        // Returning true consumes the tap, so the map's default centring and
                        // info-window handling do not run; the code above does both itself.
                        return true;
                    }
                });
            }

        } catch (JSONException e) {
            // Reached when the root object, "regioni", "Trentino" or any field of an entry is
            // absent or mistyped; markers added before the failing entry stay on the map.
            e.printStackTrace();
            TextView warnerror = (TextView) rootView.findViewById(R.id.textNoWebcam);
            warnerror.setText("Impossibile caricare dati.");
            warnerror.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
        ((MainActivity) getActivity()).setToolbarSubtitle("Trentino" + ": " + camCount + " Cam");
    }

    /**
     * An inner class, so its callbacks share the fragment's fields; doInBackground runs on a
     * worker thread and onPostExecute on the main thread.
     */
    private class RegionDownloaderTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the response line by line, re-adding the newline that readLine drops; returns null
         * for a malformed URL or any I/O error, including HTTP error statuses, which make
         * getInputStream throw.
         */
        protected String doInBackground(String... strings) {
            String data = "";
            HttpURLConnection urlupdate = null;
            BufferedReader bufferedReader = null;

            try {
                URL url = new URL(strings[0]);
                urlupdate = (HttpURLConnection) url
                        .openConnection();
                urlupdate.connect();
                InputStream jsondata = urlupdate.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(jsondata));

                StringBuffer sb = new StringBuffer(); //crea una stringa modificabile
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                data = sb.toString();
                return data;
            } catch (MalformedURLException eurl) {
                eurl.printStackTrace();
            } catch (IOException eio) {
                eio.printStackTrace();
            } finally {
                // The finally block runs even after the return in the try, so disconnect and close
                // happen on success and failure alike.
                if (urlupdate != null) {
                    urlupdate.disconnect();
                }
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user has left this screen, so the result has nowhere to go.
            if (!isAdded()) {
                return;
            }
            // First null: retryCount becomes 1 and the second URL is tried. Second null:
            // retryCount becomes 2 and the error text appears instead.
            if (result == null) {
                retryCount++;
                if (retryCount <= 1) {
                    loadRegionData();
                } else {
                    TextView warnerror = (TextView) rootView.findViewById(R.id.textNoWebcam);
                    warnerror.setText("Impossibile caricare dati.");
                    warnerror.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) { progressDialog.dismiss(); }
                }
            } else {
                parseRegions(result);
            }
        }
    }

    public void loadRegionData(){
        // al primo tentativo usa la sorgente principale, poi quella di riserva
        if(retryCount == 0) {
            new RegionDownloaderTask().execute("https://data.example/File_remoti_app_android/MeteoWebcamLive/regioni.json");
        } else {
            new RegionDownloaderTask().execute("https://drive.google.com/uc?export=download&id=FILE_ID");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Loading is triggered here because parseRegions draws markers on googleMap, which is
        // unset before this callback.
        this.googleMap = googleMap;
        this.latitude = 46.4511143;
        this.longitude = 11.1923458;
        this.position = new LatLng(this.latitude, this.longitude);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.position, 7));
        loadRegionData();
    }

    @Override
    public void onCreate(Bundle savedstate) {
        super.onCreate(savedstate);
        savedState = savedstate;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mappa_cam_trentino, container, false);

        // Arguments make the dialog non-indeterminate and cancelable; its layout and transparent
        // background are set once it is showing.
        this.progressDialog = ProgressDialog.show(getActivity(), null, null, false, true);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //sfondo trasparente
        this.progressDialog.setContentView(R.layout.progress); //layout personalizzato
        ((MainActivity) getActivity()).setToolbarSubtitle("Trentino" + ":");

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // Places the map as a child fragment in R.id.map; getMapAsync later calls onMapReady here.
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        TextView warnerror = (TextView) rootView.findViewById(R.id.textNoWebcam);
        warnerror.setVisibility(View.INVISIBLE);
        // With no network the dialog is dismissed and a message is shown, yet the map is still
        // requested, so onMapReady still attempts the download.
        if (isNetworkAvailable()) {
            warnerror.setVisibility(View.INVISIBLE);
        } else {
            if( this.progressDialog.isShowing()) { this.progressDialog.dismiss(); }
            warnerror.setText("Connessione assente");
            warnerror.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
