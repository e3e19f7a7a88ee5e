/*
 * Shows one of four animated weather images in a WebView, chosen through a spinner. onCreateView
 * fills the spinner from tabNames, tints it white, and gives the WebView a client whose
 * onPageFinished hides the progress bar. Each selection reaches onItemSelected, which checks
 * connectivity and then either shows the progress bar and loads an HTML page wrapping a remote
 * GIF, or hides the WebView and shows an error text. Online, a touch listener is also installed
 * that opens VisualizzaHome with an HTML page under the "url_webcam" extra. The spinner reports
 * its initial selection as well, so entry 0 is the first page loaded without any user action.
 */
package app.webcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alladex.meteolivewebcam.MainActivity;
import com.alladex.meteolivewebcam.R;
import com.alladex.meteolivewebcam.VisualizzaHome;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SpinnerWebcamFragment extends Fragment implements AdapterView.OnItemSelectedListener {


    /**
     * Inflated in onCreateView and read by onItemSelected and the page-finished callback, so both
     * rely on the view already existing when they run.
     */
    View rootView;

    private Bundle savedState;


    /**
     * Bound to tabNames in onCreateView; its selected index picks which block of onItemSelected
     * runs.
     */
    Spinner spinner;


    /**
     * Offline placeholder page: a dark background with one image centred at half width, referenced
     * by a relative file name, so it only shows if loaded with a base URL under which that name
     * resolves.
     */
    String noConnectionHtml = "<head>" +
            "<style type='text/css'>" +
            "body{margin:auto auto;text-align:center;} " +
            "</style>" +
            "</head><body bgcolor='#1b1b1b' >" +
            "<img src='conn_assente.png' width='50%'/>" +
            "</body>";

    /**
     * Returns true only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when there is no network at all, which yields false. It
     * calls getActivity, so it must run while the fragment is attached, and the query needs the
     * ACCESS_NETWORK_STATE permission.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Keeps the bundle handed over by the fragment lifecycle.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;
    }

    /**
     * Spinner labels in display order; index 0 to 3 each match one position block in
     * onItemSelected, so reordering, removing or adding entries needs those blocks changed to
     * match, and an index with no block leaves the WebView on its previous page.
     */
    public static String[] tabNames = {
            "Radar piogge",
            "Mappa fulmini",
            "Radar Infrarossi",
            "Evoluzione meteo live"
    };

    /**
     * Every position block follows the same steps: set the credits text, check connectivity, then
     * either reveal the WebView and load a page or hide it and reveal the error view. The three
     * views are looked up on each call rather than cached, so they always come from the current
     * rootView.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        spinner.setSelection(position);
        final TextView error_view = (TextView) rootView.findViewById(R.id.noConnectionView);
        // The error text is rewritten on every selection; it only becomes visible through the
        // offline path of a position block.
        error_view.setText("Connessione assente");
        final TextView credits = (TextView) rootView.findViewById(R.id.creditsTV);
        final WebView mMap = (WebView) rootView.findViewById(R.id.webcamView);


        // Image loading must stay on, since each page's only content is a remote GIF, shown either
        // as a CSS background or as an img element.
        mMap.getSettings().setLoadsImagesAutomatically(true);
        mMap.getSettings().setJavaScriptEnabled(true);


        // The page built here places the GIF as a CSS background sized 100% by 100% on a div of at
        // least full height, so the image stretches to the WebView's size instead of keeping its
        // aspect ratio.
        if (position == 0) {
            Calendar c = Calendar.getInstance();
            final int month = c.get(Calendar.MONTH);
            final int year = c.get(Calendar.YEAR);
            final int day = c.get(Calendar.DAY_OF_MONTH);



            credits.setText("Credits: www.neige.meteociel.fr");

            // Connectivity is checked before loading; the progress bar made visible here stays on
            // screen until the onPageFinished callback set in onCreateView hides it.
            if (isNetworkAvailable()) {
                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);


                error_view.setVisibility(View.INVISIBLE);
                mMap.setVisibility(View.VISIBLE);
                credits.setVisibility(View.VISIBLE);


                // With an empty base URL the page has no origin of its own, so the GIF is fetched
                // only through the absolute address written in the CSS.
                mMap.loadDataWithBaseURL("", "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;height: 0px;background: url('https://neige.meteociel.fr/satellite/anim_vis_it.gif') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>", "text/html", "utf-8", null);

                // setOnTouchListener replaces any listener installed by an earlier selection, so a
                // touch always opens the page belonging to the tab selected last.
                mMap.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {


                        // Only a touch-down on the WebView itself starts VisualizzaHome; the move
                        // and up events of the same gesture fall through. The extra carries the
                        // whole HTML page string, and it is a separate copy of the loaded page, so
                        // both strings must be edited together.
                        if (v.getId() == R.id.webcamView && event.getAction() == MotionEvent.ACTION_DOWN) {
                            Intent toVisualizza = new Intent(getActivity().getApplicationContext(), VisualizzaHome.class);
                            toVisualizza.putExtra("url_webcam", "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;height: 0px;background: url('https://neige.meteociel.fr/satellite/anim_vis_it.gif') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>");
                            startActivity(toVisualizza);

                        }
                        // Returning false leaves the event unconsumed, so the WebView still
                        // receives it and scrolls or zooms as usual.
                        return false;
                    }
                });


            } else {
                // The views are made INVISIBLE rather than GONE, so the layout keeps their space
                // and nothing shifts when the error view appears in their place.
                mMap.setVisibility(View.INVISIBLE);
                error_view.setVisibility(View.VISIBLE);
                credits.setVisibility(View.INVISIBLE);

            }


        }
        // Blocks 1 and 2 repeat block 0 step for step; only the credits line and the GIF address
        // differ, each written twice, once for the load and once for the touch extra.
        if (position == 1) {

            Calendar c = Calendar.getInstance();
            final int month = c.get(Calendar.MONTH);
            final int year = c.get(Calendar.YEAR);
            final int day = c.get(Calendar.DAY_OF_MONTH);


            credits.setText("Credits: www.meteociel.fr");


            if (isNetworkAvailable()) {

                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);


                error_view.setVisibility(View.INVISIBLE);
                mMap.setVisibility(View.VISIBLE);
                credits.setVisibility(View.VISIBLE);

                mMap.loadDataWithBaseURL("", "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;height: 0px;background: url('http://www.meteociel.fr/obs/foudre/anim2h_it.gif') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>", "text/html", "utf-8", null);


                mMap.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (v.getId() == R.id.webcamView && event.getAction() == MotionEvent.ACTION_DOWN) {
                            Intent toVisualizza = new Intent(getActivity().getApplicationContext(), VisualizzaHome.class);
                            toVisualizza.putExtra("url_webcam", "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;height: 0px;background: url('http://www.meteociel.fr/obs/foudre/anim2h_it.gif') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>");
                            startActivity(toVisualizza);

                        }
                        return false;
                    }
                });



            } else {
                mMap.setVisibility(View.INVISIBLE);
                error_view.setVisibility(View.VISIBLE);
                credits.setVisibility(View.INVISIBLE);

            }


        }
        // Same flow as the two blocks above, with its own credits line and image address.
        if (position == 2) {

            Calendar c = Calendar.getInstance();
            final int month = c.get(Calendar.MONTH);
            final int year = c.get(Calendar.YEAR);
            final int day = c.get(Calendar.DAY_OF_MONTH);


            credits.setText("Credits: www.3bmeteo.com");


            if (isNetworkAvailable()) {

                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);


                error_view.setVisibility(View.INVISIBLE);
                mMap.setVisibility(View.VISIBLE);
                credits.setVisibility(View.VISIBLE);

                mMap.loadDataWithBaseURL("", "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;height: 0px;background: url('https://www.3bmeteo.com/imgsat/ita_clouds_ir.gif') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>", "text/html", "utf-8", null);


                mMap.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (v.getId() == R.id.webcamView && event.getAction() == MotionEvent.ACTION_DOWN) {
                            Intent toVisualizza = new Intent(getActivity().getApplicationContext(), VisualizzaHome.class);
                            toVisualizza.putExtra("url_webcam", "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;height: 0px;background: url('https://www.3bmeteo.com/imgsat/ita_clouds_ir.gif') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>");
                            startActivity(toVisualizza);

                        }
                        return false;
                    }
                });



            } else {
                mMap.setVisibility(View.INVISIBLE);
                error_view.setVisibility(View.VISIBLE);
                credits.setVisibility(View.INVISIBLE);

            }
        }

        // Here the shown page and the handed-over page differ: the WebView gets a grey page with
        // the GIF as a full-width img element set 15% from the top, while a touch sends
        // VisualizzaHome the black full-screen background version built into loading_url_webcam.
        if (position == 3) {

            String uniqueString = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

            credits.setText("Credits: www.meteo60.fr");


            String loading_url_webcam = "<html><head><style type='text/css'>html,body {height: 100%; margin: 0;}body" +
                    "{background-color: #000000;}#SchermoIntero{min-height: 100%; width: 100%;top: 0px;" +
                    "height: 0px;background: url('" + "http://www.meteo60.fr/satellites/animation-satellite-ir-france.gif" +
                    "') no-repeat;background-size: 100% 100%;}</style></head><body bgcolor='000000'><div id='SchermoIntero' >&nbsp;</div></body></html>";

            // Copied into a final local so the anonymous touch listener below can capture it.
            final String url = loading_url_webcam;


            // The offline branch of this block mirrors the others: WebView and credits hidden,
            // error view shown.
            if (isNetworkAvailable()) {
                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);


                error_view.setVisibility(View.INVISIBLE);
                mMap.setVisibility(View.VISIBLE);
                credits.setVisibility(View.VISIBLE);

                mMap.loadDataWithBaseURL("", "<head><style type='text/css'>body{background-color: #303030;margin:auto auto;text-align:center; margin-top:15%;} </style></head><body><img src='http://www.meteo60.fr/satellites/animation-satellite-ir-france.gif' width='100%' /></body>", "text/html", "utf-8", null);


                mMap.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (v.getId() == R.id.webcamView && event.getAction() == MotionEvent.ACTION_DOWN) {


                            Intent toVisualizza = new Intent(getActivity().getApplicationContext(), VisualizzaHome.class);


                            toVisualizza.putExtra("url_webcam", url);

                            startActivity(toVisualizza);

                        }
                        return false;
                    }
                });


                // mMap and webcamView come from the same id in the same rootView, so both refer to
                // one WebView.
                WebView webcamView = (WebView) rootView.findViewById(R.id.webcamView);
                webcamView.loadDataWithBaseURL("", "<head><style type='text/css'>body{background-color: #303030;margin:auto auto;text-align:center; margin-top:15%;} </style></head><body><img src='http://www.meteo60.fr/satellites/animation-satellite-ir-france.gif' width='100%' /></body>", "text/html", "utf-8", null);
            } else {
                mMap.setVisibility(View.INVISIBLE);
                error_view.setVisibility(View.VISIBLE);
                credits.setVisibility(View.INVISIBLE);

            }


        }


    }

    /**
     * Required by the listener interface; when the selection disappears, the WebView keeps
     * whatever page it last loaded.
     */
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }


    /**
     * Runs before any selection is delivered, so the WebView client and adapter set here are in
     * place when onItemSelected first loads a page.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        rootView = (View) inflater.inflate(R.layout.webcam_layout, container, false);




        ((MainActivity) getActivity()).setToolbarSubtitle("");


        spinner = (Spinner) rootView.findViewById(R.id.spinner1);

        // The closed spinner draws items with the spinner_text layout, while the open list uses
        // the platform one-line drop-down layout set just after.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_text, tabNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        spinner.setAdapter(adapter);
        // Once the adapter is set and the spinner is laid out, it reports its first selection to
        // this listener, which triggers the first page load.
        spinner.setOnItemSelectedListener(this);

        // A fresh drawable is created from the background's constant state so the white tint
        // applies to this spinner alone; SRC_ATOP keeps the drawable's own shape and paints white
        // over its visible pixels.
        Drawable d = spinner.getBackground();
        Drawable.ConstantState constantState = d.getConstantState();
        Drawable newDrawable = constantState.newDrawable();
        newDrawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        spinner.setBackground(newDrawable);

        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
        // Offline, no page will ever load and onPageFinished would never hide the bar, so it is
        // hidden right away.
        if (!isNetworkAvailable()) {
            progress.setVisibility(View.INVISIBLE);

        }

        final WebView mMap = (WebView) rootView.findViewById(R.id.webcamView);



        // Set once here and shared by every selection: each load ends in onPageFinished, which
        // hides the progress bar shown by onItemSelected. Having a WebViewClient also keeps link
        // navigation inside the WebView instead of handing it to another app.
        mMap.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // The bar is looked up from rootView when the callback fires rather than captured
                // from the local above.
                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                progress.setVisibility(View.INVISIBLE);

            }
        });

        return rootView;
    }





}
