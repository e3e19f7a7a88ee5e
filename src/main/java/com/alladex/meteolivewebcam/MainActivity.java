/*
 * Hosts the app's single content area, frame_container. The navigation drawer picks which fragment
 * class fills it, and the options menu opens instructions, info, sharing, settings, other
 * activities or an exit prompt. onCreate sets up consent, the banner and interstitial ads and the
 * messaging token, then shows the starting fragment and wires the drawer. navigationCount and
 * interstitialAd are shared between drawer navigation and the ad callbacks: every second drawer
 * selection tries to show the preloaded interstitial and then starts loading the next one. Cache
 * clearing walks the cache directory through deleteRecursive.
 */
package com.alladex.meteolivewebcam;

import app.webcam.AbruzzoFragment;
import app.webcam.BasilicataFragment;
import app.webcam.CalabriaWebcamFragment;
import app.webcam.CampaniaWebcamFragment;
import app.webcam.EmiliaRegionFragment;
import app.webcam.FriuliRegionFragment;
import app.webcam.InstructionsFragment;
import app.webcam.LiguriaWebcamFragment;
import app.webcam.LombardiaWebcamFragment;
import app.webcam.MarcheWebcamFragment;
import app.webcam.MoliseWebcamFragment;
import app.webcam.PiemonteFragment;
import app.webcam.PugliaFragment;
import app.webcam.SardegnaWebcamFragment;
import app.webcam.SiciliaWebcamFragment;
import app.webcam.SpinnerWebcamFragment;
import app.webcam.ToscanaWebcamFragment;
import app.webcam.TrentinoWebcamFragment;
import app.webcam.UmbriaFragment;
import app.webcam.ValleDAostaFragment;
import app.webcam.WebcamFragment;
import app.webcam.WebcamListFragment;

import com.google.android.gms.ads.LoadAdError;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Counts drawer selections since the last ad attempt and only ever holds 0 or 1. For four
     * selections in a row: 0→1, then an ad attempt with a reset to 0, then 0→1, then another
     * attempt.
     */
    int navigationCount = 0;
    /**
     * Kept from onCreate; it holds the user's consent state for this activity.
     */
    private ConsentInformation consentInformation;
    /**
     * Written by the load and full-screen callbacks and read in onNavigationItemSelected; null
     * means no ad is ready to show.
     */
    private InterstitialAd interstitialAd;
    /**
     * The banner from the layout, loaded once in onCreate.
     */
    private AdView adView;

    /**
     * Deletes every entry in the cache directory except "lib"; the rest of the app's data stays.
     */
    private void clearCache() {
        File file = getCacheDir();
        if (file.exists()) {
            // Only top-level names are compared with "lib", so a file named lib inside another
            // cache directory is still removed along with its parent.
            for (String name : file.list()) {
                if (!name.equals("lib")) {
                    deleteRecursive(new File(file, name));
                }
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It stops at the
     * first child that can't be deleted and returns false, leaving the rest in place. For a plain
     * file it only deletes that file. Example: for a directory a holding b.txt, b.txt is deleted
     * first, then a, and the result of a.delete() is returned.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (String child : dir.list()) {
                if (!deleteRecursive(new File(dir, child))) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Set from the selected menu id below; nav_home picks the same class that onCreate shows
        // at startup.
        Class<? extends Fragment> cls;
        int id = item.getItemId();
        // The ad attempt is spent even when no ad is loaded: the counter still resets and a new
        // load still starts.
        if (this.navigationCount >= 1) {
            InterstitialAd ad = this.interstitialAd;
            if (ad != null) {
                ad.show(this);
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
            this.navigationCount = 0;
            // A new load starts right after show() is called, so the next ad can be ready by the
            // second selection after this one.
            loadInterstitialAd();
        } else {
            this.navigationCount++;
        }
        if (id == R.id.nav_home) {
            cls = SpinnerWebcamFragment.class;
        } else if (id == R.id.nav_umbria) {
            cls = UmbriaFragment.class;
        } else if (id == R.id.nav_valle_daosta) {
            cls = ValleDAostaFragment.class;
        } else if (id == R.id.nav_trentino) {
            cls = TrentinoWebcamFragment.class;
        } else if (id == R.id.nav_puglia) {
            cls = PugliaFragment.class;
        } else if (id == R.id.nav_sicilia) {
            cls = SiciliaWebcamFragment.class;
        } else if (id == R.id.nav_abruzzo) {
            cls = AbruzzoFragment.class;
        } else if (id == R.id.nav_lazio) {
            cls = WebcamListFragment.class;
        } else if (id == R.id.nav_liguria) {
            cls = LiguriaWebcamFragment.class;
        } else if (id == R.id.nav_lombardia) {
            cls = LombardiaWebcamFragment.class;
        } else if (id == R.id.nav_marche) {
            cls = MarcheWebcamFragment.class;
        } else if (id == R.id.nav_toscana) {
            cls = ToscanaWebcamFragment.class;
        } else if (id == R.id.nav_sardegna) {
            cls = SardegnaWebcamFragment.class;
        } else if (id == R.id.nav_calabria) {
            cls = CalabriaWebcamFragment.class;
        } else if (id == R.id.nav_emilia_romagna) {
            cls = EmiliaRegionFragment.class;
        } else if (id == R.id.nav_friuli_venezia_giulia) {
            cls = FriuliRegionFragment.class;
        } else if (id == R.id.nav_basilicata) {
            cls = BasilicataFragment.class;
        } else if (id == R.id.nav_piemonte) {
            cls = PiemonteFragment.class;
        } else if (id == R.id.nav_molise) {
            cls = MoliseWebcamFragment.class;
        } else if (id == R.id.nav_campania) {
            cls = CampaniaWebcamFragment.class;
        } else {
            cls = id == R.id.nav_veneto ? WebcamFragment.class : null;
        }
        Fragment fragment = null;
        try {
            // Class.newInstance calls the public no-argument constructor, which each listed
            // fragment class must have; a failure is only printed.
            fragment = cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fragment replaces the content container, and the drawer closes at its start edge.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true lets NavigationView mark the tapped item as selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // If the drawer is open it is closed.
        // Otherwise the activity finishes.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // finish() is called instead of super.onBackPressed(). None of the fragment transactions
        // in this class use addToBackStack, so there is no fragment history to go back through.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what makes the items from
        // onCreateOptionsMenu appear in it.
        setSupportActionBar(toolbar);
        // When Google Play services is missing or out of date, the library's own error dialog is
        // shown with request code 1. Any exception is only logged, so startup goes on without it.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            try {
                GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
            } catch (Exception e) {
                Log.e("Error: ", e + "");
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request. The answer arrives in onRequestPermissionsResult under request code 1.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Default parameters with no debug or test settings.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        final MainActivity activity = this;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The first callback runs when the update succeeds and shows a required form. Both error paths
        // log the error's code and message under "token".
        this.consentInformation.requestConsentInfoUpdate(this, params, () -> {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                if (formError != null) {
                    Log.w("token", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                }
            });
        }, formError -> Log.w("token", String.format("%s: %s", formError.getErrorCode(), formError.getMessage())));
        // The completion callback is empty, and the ad loads below don't wait for initialization
        // to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        this.adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        new AdView(this);
        // Preloads the first interstitial so that one may be ready by the second drawer selection.
        loadInterstitialAd();
        // Starts an asynchronous token request; onCreate doesn't wait for it.
        fetchFcmToken();
        Fragment fragment = null;
        try {
            // The replace below runs on every onCreate, including recreation after a configuration
            // change, so any fragment restored by the system is replaced with a new
            // SpinnerWebcamFragment.
            fragment = SpinnerWebcamFragment.class.newInstance();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button; the two strings describe the open
        // and close actions for accessibility. The toggle is set as the drawer listener so its
        // icon follows the drawer, and syncState matches the icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        // Each id is tested by its own if rather than else-if. Only the exit item returns true
        // directly; every other branch falls through to super.onOptionsItemSelected.
        int id = item.getItemId();
        if (id == R.id.action_istruzioni) {
            try {
                // Replaces the content just like a drawer selection, but without touching
                // navigationCount, so opening the instructions never triggers an interstitial.
                fragment = InstructionsFragment.class.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                fragment = null;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
        if (id == R.id.action_cache) {
            // Runs synchronously on the UI thread, so the toast appears only after deletion
            // finishes.
            clearCache();
            Toast.makeText(getApplicationContext(), "Cache eliminata", Toast.LENGTH_SHORT).show();
        }
        if (id == R.id.action_info) {
            // Html.fromHtml turns the HTML entities in the text into accented characters. The only
            // button just dismisses the dialog.
            new AlertDialog.Builder(this).setTitle("INFO").setMessage(Html.fromHtml("Questa applicazione &egrave; un servizio completamente gratuito e mette a disposizione una selezione delle webcam free presenti sulla rete, per poter dare la possibilit&agrave; agli utenti di vedere in tempo reale le condizioni meteo in Italia. Essendo una raccolta di webcam puramente amatoriali, e un servizio fornito da terzi, non ci riteniamo responsabili per l'eventuale mancato aggiornamento delle stesse, e sulla loro attendibilit&agrave;.")).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setIcon(R.mipmap.ic_menu_info).show();
        }
        if (id == R.id.action_share) {
            // A plain-text ACTION_SEND carrying a store link. createChooser shows the app picker
            // every time, even if the user has set a default.
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra("android.intent.extra.TEXT", "Guarda le webcam d'Italia! Scarica l'app! https://play.google.com/store/apps/details?id=com.example.meteolivewebcam");
            startActivity(Intent.createChooser(sharingIntent, "Condividi"));
        }
        if (id == R.id.action_app) {
            startActivity(new Intent(getApplicationContext(), App.class));
        }
        if (id == R.id.action_privacy) {
            startActivity(new Intent(getApplicationContext(), Policy.class));
        }
        if (id == R.id.action_impostazioni) {
            startActivity(new Intent(this, MyPreferencesActivity.class));
        }
        if (id == R.id.action_esci) {
            // "Si" finishes the activity, and "No" only dismisses the dialog.
            new AlertDialog.Builder(this).setTitle("USCITA").setMessage("Sei sicuro di voler uscire?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    MainActivity.this.finish();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();
            return true;
        }
        // Ids handled above, apart from the exit item, also reach here, as do ids this menu
        // doesn't handle.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one used for the notification permission request in onCreate.
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length <= 0 || grantResults[0] == 0) {
        }
    }

    public void fetchFcmToken() {
        // A one-element array because an anonymous class can't assign a captured local; the
        // callback writes into the slot instead. The method returns before the token arrives.
        final String[] token = {""};
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure nothing is logged and the token is not kept.
                if (task.isSuccessful()) {
                    token[0] = task.getResult();
                    Log.e("AppConstants", "onComplete: new Token got: " + token[0]);
                }
            }
        });
    }

    /**
     * A failed load clears interstitialAd. A loaded ad is stored, and its callback clears the
     * field when it is dismissed or fails to show, so show() never reuses a spent ad. A newer ad,
     * loaded while this one showed, stays in the field.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource. The load is asynchronous, and only one of
        // the two callbacks below runs for each request.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i("token", adError.getMessage());
                MainActivity.this.interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                keepAd(ad);
            }

            public void keepAd(InterstitialAd interstitialAd) {
                MainActivity.this.interstitialAd = interstitialAd;
                Log.i("token", "onAdLoaded");
                MainActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Here interstitialAd is keepAd's parameter, which shadows the field, so
                        // this compares the current field with the ad that this callback belongs
                        // to.
                        if (MainActivity.this.interstitialAd == interstitialAd) {
                            MainActivity.this.interstitialAd = null;
                        }
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (MainActivity.this.interstitialAd == interstitialAd) {
                            MainActivity.this.interstitialAd = null;
                        }
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }
        });
    }

    /**
     * Sets the subtitle on the toolbar installed as the action bar in onCreate, looking it up by
     * id on each call.
     */
    public void setToolbarSubtitle(String subtitle) {
        ((Toolbar) findViewById(R.id.toolbar)).setSubtitle(subtitle);
    }
}
