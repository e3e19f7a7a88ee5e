/*
 * Full-screen viewer for a single webcam image whose URL arrives in the "url_webcam" intent extra.
 * onCreate shows a progress dialog, checks connectivity through isNetworkAvailable and stops with
 * the offline text if there is no network. Otherwise Picasso loads the image, and both of its
 * callbacks dismiss the dialog; the error callback also shows an unreachable message in the same
 * text view.
 */
package com.alladex.meteolivewebcam;

import com.squareup.picasso.Callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class Visualizza extends Activity {
    /**
     * Set by isNetworkAvailable: 1 when there is no usable network, 0 otherwise.
     */
    public int connectionStatus = 0;
    String noConnectionHtml = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body bgcolor='#1b1b1b' ><img src='conn_assente.png' width='50%'/></body>";
    ProgressDialog progressDialog;

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no default network. The network info is queried
        // again for each check.
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
            this.connectionStatus = 1;
            return false;
        }
        this.connectionStatus = 0;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_visualizza);
        final TextView visualizzaText = findViewById(R.id.textView);
        visualizzaText.setText("Connessione assente");
        // The offline text is kept hidden and is only shown when there is no
        // connection.
        visualizzaText.setVisibility(View.INVISIBLE);
        // Cancelable, so the user can dismiss the dialog with back. Its window is made
        // transparent, and its content is swapped for the progress_dialog layout after it is
        // shown.
        this.progressDialog = ProgressDialog.show(this, null, null, false, true);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setContentView(R.layout.progress_dialog);
        // The launching intent must carry extras with the URL under "url_webcam"; the string goes
        // to Picasso unchanged.
        String destUrl = (String) getIntent().getExtras().get("url_webcam");
        if (!isNetworkAvailable()) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            visualizzaText.setVisibility(View.VISIBLE);
            return;
        }
        ImageView imageView = findViewById(R.id.imageView);
        // NO_STORE keeps the loaded image out of Picasso's memory cache, so opening the viewer
        // again doesn't show a stale frame from it.
        Picasso.get().load(destUrl).memoryPolicy(MemoryPolicy.NO_STORE).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (Visualizza.this.progressDialog.isShowing()) {
                    Visualizza.this.progressDialog.dismiss();
                }
                visualizzaText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(Exception e) {
                if (Visualizza.this.progressDialog.isShowing()) {
                    Visualizza.this.progressDialog.dismiss();
                }
                // This is the same text view as visualizzaText, looked up again by id.
                TextView visualizzaText = Visualizza.this.findViewById(R.id.textView);
                visualizzaText.setText("WebCam non raggiungibile");
                visualizzaText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
