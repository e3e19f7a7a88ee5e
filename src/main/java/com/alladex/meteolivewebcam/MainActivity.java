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

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
    int navigationCount = 0;
    private ConsentInformation consentInformation;
    private InterstitialAd interstitialAd;
    private AdView adView;

    /**
     * Deletes every entry in the cache directory except "lib"; the rest of the app's data stays.
     */
    private void clearCache() {
        File file = getCacheDir();
        if (file.exists()) {
            for (String name : file.list()) {
                if (!name.equals("lib")) {
                    deleteRecursive(new File(file, name));
                }
            }
        }
    }

    /**
     * Depth first. It stops at the first child that cannot be deleted and returns false, so later
     * siblings stay. Otherwise it returns the result of deleting dir itself.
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
        Class<? extends Fragment> cls;
        int id = item.getItemId();
        // An interstitial goes with every second drawer selection. For example, count 0 becomes 1
        // with no ad, and the next selection shows the ad and resets to 0.
        if (this.navigationCount >= 1) {
            InterstitialAd ad = this.interstitialAd;
            if (ad != null) {
                ad.show(this);
            } else {
                // The counter still resets and a reload starts even when no ad was ready.
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
            this.navigationCount = 0;
            loadInterstitialAd();
        } else {
            this.navigationCount++;
        }
        // Each drawer item id maps to one fragment class. An unmatched id leaves cls null, the
        // NullPointerException from newInstance is caught, and fragment stays null.
        if (id == 2131230933) {
            cls = SpinnerWebcamFragment.class;
        } else if (id == 2131231221) {
            cls = UmbriaFragment.class;
        } else if (id == 2131231227) {
            cls = ValleDAostaFragment.class;
        } else if (id == 2131231218) {
            cls = TrentinoWebcamFragment.class;
        } else if (id == 2131231088) {
            cls = PugliaFragment.class;
        } else if (id == 2131231129) {
            cls = SiciliaWebcamFragment.class;
        } else if (id == 2131230734) {
            cls = AbruzzoFragment.class;
        } else if (id == 2131230955) {
            cls = WebcamListFragment.class;
        } else if (id == 2131230960) {
            cls = LiguriaWebcamFragment.class;
        } else if (id == 2131230969) {
            cls = LombardiaWebcamFragment.class;
        } else if (id == 2131230972) {
            cls = MarcheWebcamFragment.class;
        } else if (id == 2131231206) {
            cls = ToscanaWebcamFragment.class;
        } else if (id == 2131231100) {
            cls = SardegnaWebcamFragment.class;
        } else if (id == 2131230828) {
            cls = CalabriaWebcamFragment.class;
        } else if (id == 2131230895) {
            cls = EmiliaRegionFragment.class;
        } else if (id == 2131230921) {
            cls = FriuliRegionFragment.class;
        } else if (id == 2131230816) {
            cls = BasilicataFragment.class;
        } else if (id == 2131231080) {
            cls = PiemonteFragment.class;
        } else if (id == 2131231001) {
            cls = MoliseWebcamFragment.class;
        } else if (id == 2131230829) {
            cls = CampaniaWebcamFragment.class;
        } else {
            cls = id == 2131231228 ? WebcamFragment.class : null;
        }
        Fragment fragment = null;
        try {
            fragment = (Fragment) cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fragment replaces the content container, and the drawer closes at its start edge
        // (8388611 is Gravity.START).
        getSupportFragmentManager().beginTransaction().replace(2131230915, fragment).commit();
        ((DrawerLayout) findViewById(2131230885)).closeDrawer(8388611);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(2131230885);
        // If the drawer is open it is closed.
        // Otherwise the activity finishes.
        if (drawer.isDrawerOpen(8388611)) {
            drawer.closeDrawer(8388611);
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 128 is FLAG_KEEP_SCREEN_ON, so the screen stays on while this activity is visible.
        getWindow().addFlags(128);
        setContentView(2131427359);
        Toolbar toolbar = (Toolbar) findViewById(2131231203);
        setSupportActionBar(toolbar);
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A nonzero status shows the dialog built for it. If building or showing it throws, the
        // error is only logged.
        if (status != 0) {
            try {
                GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
            } catch (Exception e) {
                Log.e("Error: ", e + "");
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 1 is the one
        // onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        final MainActivity activity = this;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The first callback runs when the update succeeds and calls r2.f_2.b. Both error paths
        // log the error's code and message under "token".
        this.consentInformation.requestConsentInfoUpdate(this, params, () -> {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                if (formError != null) {
                    Log.w("token", String.format("%s: %s", new Object[]{Integer.valueOf(formError.getErrorCode()), formError.getMessage()}));
                }
            });
        }, formError -> Log.w("token", String.format("%s: %s", new Object[]{Integer.valueOf(formError.getErrorCode()), formError.getMessage()})));
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        this.adView = (AdView) findViewById(2131230796);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested on the AdView from the layout.
        this.adView.loadAd(adRequest);
        new AdView(this);
        // The interstitial is preloaded so the first ad-eligible selection may find it ready.
        loadInterstitialAd();
        fetchFcmToken();
        Fragment fragment = null;
        try {
            // SpinnerWebcamFragment is the screen shown at start, placed in the same container the
            // drawer replaces.
            fragment = (Fragment) SpinnerWebcamFragment.class.newInstance();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        getSupportFragmentManager().beginTransaction().replace(2131230915, fragment).commit();
        DrawerLayout drawer = (DrawerLayout) findViewById(2131230885);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, 2131820736, 2131820735);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(2131231033)).setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558401, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        int id = item.getItemId();
        // These ids are checked with separate ifs. Only the exit item returns true directly, and
        // every other id also reaches super.onOptionsItemSelected.
        if (id == 2131230785) {
            try {
                fragment = (Fragment) InstructionsFragment.class.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                fragment = null;
            }
            getSupportFragmentManager().beginTransaction().replace(2131230915, fragment).commit();
        }
        if (id == 2131230777) {
            clearCache();
            Toast.makeText(getApplicationContext(), "Cache eliminata", Toast.LENGTH_SHORT).show();
        }
        if (id == 2131230784) {
            new AlertDialog.Builder(this).setTitle("INFO").setMessage(Html.fromHtml("Questa applicazione &egrave; un servizio completamente gratuito e mette a disposizione una selezione delle webcam free presenti sulla rete, per poter dare la possibilit&agrave; agli utenti di vedere in tempo reale le condizioni meteo in Italia. Essendo una raccolta di webcam puramente amatoriali, e un servizio fornito da terzi, non ci riteniamo responsabili per l'eventuale mancato aggiornamento delle stesse, e sulla loro attendibilit&agrave;.")).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setIcon(2131623952).show();
        }
        if (id == 2131230792) {
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra("android.intent.extra.TEXT", "Guarda le webcam d'Italia! Scarica l'app! https://play.google.com/store/apps/details?id=com.example.meteolivewebcam");
            startActivity(Intent.createChooser(sharingIntent, "Condividi"));
        }
        if (id == 2131230769) {
            startActivity(new Intent(getApplicationContext(), App.class));
        }
        if (id == 2131230791) {
            startActivity(new Intent(getApplicationContext(), Policy.class));
        }
        if (id == 2131230783) {
            startActivity(new Intent(this, MyPreferencesActivity.class));
        }
        if (id == 2131230781) {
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length <= 0 || grantResults[0] == 0) {
        }
    }

    public void fetchFcmToken() {
        // A one-element array lets the anonymous callback assign the token. The value is only
        // logged.
        final String[] token = {""};
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    token[0] = (String) task.getResult();
                    Log.e("AppConstants", "onComplete: new Token got: " + token[0]);
                }
            }
        });
    }

    /**
     * A failed load clears interstitialAd. A loaded ad is stored, and its callback clears the
     * field when it is dismissed or fails to show, so e() never reuses a spent ad. A newer ad,
     * loaded while this one showed, stays in the field.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(2131820630), adRequest, (InterstitialAdLoadCallback) new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i("token", adError.getMessage());
                MainActivity.this.interstitialAd = null;
                String.format("domain: %s, code: %d, message: %s", new Object[]{adError.getDomain(), Integer.valueOf(adError.getCode()), adError.getMessage()});
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The untyped load callback is forwarded to c with a cast.
                c((InterstitialAd) ad);
            }

            public void c(InterstitialAd interstitialAd) {
                MainActivity.this.interstitialAd = interstitialAd;
                Log.i("token", "onAdLoaded");
                MainActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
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

    public void setToolbarSubtitle(String subtitle) {
        ((Toolbar) findViewById(2131231203)).setSubtitle(subtitle);
    }
}
