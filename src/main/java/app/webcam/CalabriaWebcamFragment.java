/*
 * Shows the Calabria webcams as markers on a Google map, with a preview image and caption under
 * it. Creating the view opens a loading dialog and requests the map asynchronously. When the map
 * is ready, fetchRegions starts a background download of the regions JSON, and its result goes to
 * loadWebcams, which adds a marker per entry of regioni.Calabria and previews the last one. A
 * marker click looks its title up in the same array and calls showWebcam, which loads the image
 * with Picasso and dismisses the dialog when loading ends. The fields name, link, altitude,
 * latitude, longitude and position are shared scratch values that each step overwrites.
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

import com.squareup.picasso.Callback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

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

public class CalabriaWebcamFragment extends Fragment implements
		AdapterView.OnItemSelectedListener, OnMapReadyCallback {
	View rootView;
	public ProgressDialog progressDialog;
	String link = "";
	String name = "";
	String altitude= "";
	public double latitude;
	public double longitude;
	/**
	 * Cursor for the marker-click search; it is reset to 0 on every click and then walks every
	 * entry of the array.
	 */
	public int index = 0;
	/**
	 * Number of entries in the Calabria array, shown in the toolbar subtitle; it stays 0 if
	 * parsing fails before the array is read.
	 */
	public int count = 0;
	// MAP
	private GoogleMap map;
	/**
	 * Built while latitude and longitude still hold their default 0.0, so it starts as LatLng(0,
	 * 0) until onMapReady replaces it.
	 */
	public LatLng position = new LatLng(latitude,longitude);
	private Bundle savedState;
	/**
	 * Counts failed downloads: 0 makes fetchRegions use the first address, 1 the second, and
	 * reaching 2 stops further attempts.
	 */
	private int retryCount = 0; // retryCount locale

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The loading dialog opened next has no title or message, is not indeterminate and can be
		// cancelled by the user. It stays up until showWebcam's Picasso callback, a final load
		// failure or onDestroyView dismisses it.
		rootView = inflater.inflate(R.layout.fragment_map_calabria,
				container, false);

		// Customize progressDialog
		progressDialog = ProgressDialog.show(getActivity(), null, null,
				false, true);// circolo di caricamento personalizzato
		progressDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.loading_circle_progress);
		// Updates the title text
		((MainActivity) getActivity()).setToolbarSubtitle("Calabria:");
		/***********************************************************************************
		 * // MAP *
		 **********************************************************************************/
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		// The map lives in a child fragment. getMapAsync calls onMapReady later, and that callback
		// is what starts the download, so nothing is fetched before the map exists.
		getChildFragmentManager().beginTransaction().replace(R.id.map_frame_id, mapFragment).commit();
		mapFragment.getMapAsync(this);

		final TextView errorLabel = (TextView) rootView.findViewById(R.id.error_msg);
			errorLabel.setVisibility(View.INVISIBLE);
		// This check only decides the dialog and the label text; onMapReady still runs and
		// attempts the download either way.
		boolean isConnected = isNetworkAvailable();// Controllo la presenza della rete
		if (isConnected ) {
			errorLabel.setVisibility(View.INVISIBLE);
		} else {
			// Nascondo il circolo di caricamento
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			errorLabel.setText("Connessione assente");
			errorLabel.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	/**
	 * Returns false when there is no active network, or when the active one reports it is not
	 * connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	/**
	 * Shows one webcam: sets the caption, makes a tap on the image open Visualizza with the image
	 * URL under the extra "url_webcam", then loads the image. Each call replaces the previous
	 * click listener, so a tap always opens the webcam shown last.
	 */
	public void showWebcam(final String nomeWebcam, final String altitudeWebcam, final String urlWebcam) {
		/* Caricamento click WEBCAM */
		progressDialog.show();// Visualizzo il circolo di caricamento
		/* STAMPA NOME WEBCAM E ALTITUDINE SUPERMETRICA*/
		TextView webcamAltitude = (TextView) rootView.findViewById(R.id.webcam_altitude);				
		// For example, name "Name" and altitude "240" give the caption "Name: 240 s.l.m.".
		webcamAltitude.setText(nomeWebcam + ": "+ altitudeWebcam +" s.l.m.");
		final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity().getApplicationContext(), Visualizza.class);
				i.putExtra("url_webcam", urlWebcam);
								startActivity(i);
			}
		}); 
		// NO_STORE keeps the loaded bitmap out of Picasso's memory cache, so the picture is not
		// kept in memory for later loads of the same URL.
		Picasso.get().load(urlWebcam)	
			.memoryPolicy(MemoryPolicy.NO_STORE)	
			.into(imageView, new Callback() { 
					// Looked up once, when the callback object is created, and used by both
					// outcomes.
					TextView errorLabel = (TextView) rootView.findViewById(R.id.error_msg);
						// The dialog is dismissed on success and on error alike, so the spinner
						// does not stay up after a failed image.
						@Override
					 public void onSuccess() {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						errorLabel.setVisibility(View.INVISIBLE);	
					  }
					@Override
					public void onError(Exception e) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						errorLabel.setText("WebCam non raggiungibile.");
						errorLabel.setVisibility(View.VISIBLE);}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the activity window, so it is dismissed here to keep it from
		// staying on screen after this view is gone.
		if (progressDialog.isShowing()) progressDialog.dismiss();
	}
	/**
	 * Expects an object whose regioni.Calabria is an array of entries with name, lat, long, alt
	 * and link. It dereferences map, which is safe to do only because fetchRegions is first called
	 * from onMapReady after map is set.
	 */
	public void loadWebcams(String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			// Getting JSON Array node
			JSONObject regioni = jsonObj.getJSONObject("regioni");
			final JSONArray regions = regioni.getJSONArray("Calabria");
			count = regions.length();
			// Each pass overwrites the shared fields, adds a titled marker and recentres at zoom 7
			// on that entry. With 5 entries the camera ends on entry index 4, the same one
			// previewed by showWebcam.
			for (int i = 0; i < regions.length(); i++) {
				JSONObject iesimoRegions = regions.getJSONObject(i);
				String nome_regione = iesimoRegions.getString("name");
				String nome_regione_str = nome_regione.toString();
				name = nome_regione_str;
				latitude = iesimoRegions.getDouble("lat");
				longitude = iesimoRegions.getDouble("long");
				altitude = iesimoRegions.getString("alt");
				String link_str_regione = iesimoRegions.getString("link");
				String link_regione = link_str_regione.toString();
				link = link_regione;
				// Mostro l'ultima WEBCAM dell'elenco
				if (i == regions.length() - 1) {
					showWebcam(nome_regione_str, altitude, link_regione);
				}
				/*************************************************************
				 *  MAP
				 *************************************************************/
				position = new LatLng(latitude,longitude); 
				Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude))
						.title(nome_regione_str));
				// The map keeps only one info window open at a time, so after the loop the last
				// marker's title is the one left showing.
				marker.showInfoWindow();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position,7));
				// Set inside the loop, so each pass replaces the previous listener. Every instance
				// reads the same final regions array, which leaves one listener serving all
				// markers.
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() { 
					@Override
					public boolean onMarkerClick(Marker marcatore) {
						 index = 0;							
						marcatore.showInfoWindow();
						/********************************************************
						 * Nascondo il messaggio di errore
						 ********************************************************/
				TextView errorLabel = (TextView) rootView.findViewById(R.id.error_msg);		
					errorLabel.setVisibility(View.INVISIBLE);
						// Scans every entry from index 0 and matches on the marker title. Entries
						// sharing that name each call showWebcam, and the last match is what stays
						// on screen. Afterwards name, link and altitude hold the last entry's
						// values whether or not it matched.
						do {				
								    	JSONObject iesimoContinenteRegioniSecondo;
										try {
											// Mostro la WEBCAM con onMarkerClick()
											iesimoContinenteRegioniSecondo = regions.getJSONObject(index);
											String nome_regione2 = iesimoContinenteRegioniSecondo.getString("name");
											name = nome_regione2.toString();
											String link_str_regione2 = iesimoContinenteRegioniSecondo.getString("link");
											link = link_str_regione2.toString();
											altitude = iesimoContinenteRegioniSecondo.getString("alt");
											if (marcatore.getTitle().equals(name)) {
												latitude = iesimoContinenteRegioniSecondo.getDouble("lat");
												longitude = iesimoContinenteRegioniSecondo.getDouble("long");
												// Clicco sui marcatori
												position = new LatLng(latitude,longitude); 
												// Keeps the user's current zoom instead of going
												// back to 7.
												map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom ));
												showWebcam(name, altitude, link);
											}
											
							} catch (JSONException e1) {
								// A bad entry is logged and skipped; the scan continues with the
								// next index.
								e1.printStackTrace();
							}
					    	index++;
					    } while (index < regions.length());
						// Returning true consumes the click, so the map's default marker handling
						// does not run; the info window and camera move are done above.
						return true;
					}
				});
			}		
		} catch (JSONException e) {
			// Any missing key or wrong type ends the loop early; markers already added stay on the
			// map.
			e.printStackTrace();
			TextView errorLabel = (TextView) rootView.findViewById(R.id.error_msg);
			errorLabel.setText("Impossibile caricare dati.");
			errorLabel.setVisibility(View.VISIBLE);
			// No showWebcam call will hide the dialog on this path, so it is dismissed here. The
			// subtitle below is still set on both paths, e.g. "Calabria: 5 Cam" if count was
			// already read.
			if (progressDialog.isShowing()) progressDialog.dismiss();
		}
		((MainActivity) getActivity()).setToolbarSubtitle("Calabria: " +
				count +" Cam");
	}
	/**
	 * Each call starts a new download task. onPostExecute calls this again after the first
	 * failure, when retryCount is 1, which selects the second address.
	 */
	public void fetchRegions() {
		/*********************************************************************
		 * 
		 * Richiamo parsing dei link alle immagini
		 * (al primo tentativo il server principale, poi l'indirizzo di riserva)
		 *********************************************************************/
		String json_regioni;
		if (retryCount == 0) { 
			json_regioni = "https://webcams.example/remote/regioni.json";
			new CalabriaDownloadTask().execute(json_regioni);
		} else {
			json_regioni = "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID";
			new CalabriaDownloadTask().execute(json_regioni);
		}

	}
	/***********************************************************************************
	 * // MAP *
	 ***********************************************************************************/

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored before fetchRegions is called, because loadWebcams adds markers to this map.
		map = googleMap;
		// Centro iniziale della mappa
		latitude = 39.1491997;
		longitude = 16.3904317;
		position = new LatLng(latitude,longitude); 
		// Starting view at zoom 7; loadWebcams moves the camera again as markers are added.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position,
				7));
		fetchRegions();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    this.savedState = savedInstanceState;
	}
	
	/* ------- ASYNC TASK CLASS INNER PRIVATO ------- */

	private class CalabriaDownloadTask extends AsyncTask<String, String, String> {
		
		/**
		 * Runs off the UI thread and returns the whole body, each line ending in "\n", or null
		 * after a bad URL or I/O error. Null is what onPostExecute treats as a failure. Only
		 * urls[0] is read.
		 */
		@Override
		protected String doInBackground(String... urls) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(urls[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				InputStream stream = urlConnection.getInputStream();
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
				// Runs after the return value is built as well, so the connection and reader are
				// closed on success and on failure.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only after one of the caught exceptions.
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can touch the views and start another task.
			super.onPostExecute(result);
			// The user has left this screen, so the result has nowhere to go.
			if (!isAdded()) {
				return;
			}
			final TextView errorLabel = (TextView) rootView.findViewById(R.id.error_msg);
			// Only null counts as a failure. A non-null body, even empty or not JSON, goes to
			// loadWebcams, whose JSONException path shows the error.
			if (result == null) {
				// Trace: first failure takes retryCount from 0 to 1, which is <= 1, so the
				// download runs again. A second failure takes it to 2 and shows the message.
				retryCount++;
                if (retryCount <= 1) {
                    fetchRegions();
                } else {
					errorLabel.setText("Impossibile caricare dati.");
					errorLabel.setVisibility(View.VISIBLE);
					// Nascondo il circolo di caricamento
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
                }
			}
			else loadWebcams(result);			
		}
	}

	/* ------------------------------------------ */

	@Override
	public void onItemSelected(AdapterView<?> view, View arg1, int arg2,
			long arg3) {
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
