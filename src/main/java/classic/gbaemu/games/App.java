/*
 * Hosts a Cocos2d-x JavaScript game as an Android activity and lays a GBA emulator view and two
 * sets of banner and interstitial ads over its content frame. onCreate builds the emulator, starts
 * a thread that runs its loop, adds both ad systems, asks for both banners hidden, and then
 * initialises Downloader. The script drives the emulator and ads through the public methods, most
 * of which post their work to the UI thread. callJS goes the other way and evaluates a script call
 * on the GL thread. The flag isPauseRequested is shared by those methods and the lifecycle
 * callbacks, so focus and sound changes resume the emulator only when the script has not paused
 * it.
 */
package classic.gbaemu.games;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.billing.GameBilling;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@SuppressLint("SdCardPath")
public class App extends Cocos2dxActivity {
    static {
        // Runs once when the class loads, so the native script library is present before any
        // instance is created.
        System.loadLibrary("cocos2djs");
    }

    /**
     * Set in onCreate; ThreadEmulator reaches the emulator through this field rather than through
     * its outer instance.
     */
    public static App instance;

    private AdView mAdView;
    private InterstitialAd mInterstitial;
    private PublisherAdView xAdView;
    private PublisherInterstitialAd xInterstitial;
    /**
     * The banner you last asked for: the AdMob banner's onAdLoaded reads isBanerShow, so a load
     * that finishes after doAds hid the banner leaves it invisible.
     */
    private boolean isBanerShow, isXBanerShow;

    public static final String TAG_GAME = "GBA";

    private Emulator emulator;
    private EmulatorView emulatorView;
    /**
     * Scaling modes that resizeScreen cycles through by emulatorSize; with a single entry the
     * index always wraps back to 0, so the mode is 4 every time.
     */
    private static final int[] SCREEN_SCALE_SIZE = {4};
    private int emulatorSize = 0;
    // Set while the script has the game paused or closed, so focus changes do not resume it.
    private boolean isPauseRequested;

    /**
     * Created and started at most once, by initEmulator.
     */
    private Thread emuThread = null; // Thread a Game

    /**
     * Test device id added to every ad request in doAds and doAdsX.
     */
    private static final String deviceTest1 = "C1B186E9C401713440A35D0F4566FE0F";

    // ------------------------------------------------------
    // Override
    // ------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The emulator view goes into the content frame before the ad views, and each ad view also
        // calls bringToFront, so the ads draw above the game.
        initEmulatorView();
        initAdMob();
        initAdX();

        // With visible false no ad is loaded and the banners are only set INVISIBLE. Because
        // onCreate runs on the UI thread, the runOnUiThread inside doAds applies this at once.
        doAds(GAME_BANER_ADS, false);
        doAdsX(GAME_BANER_ADS, false);

        Downloader.instance().init();
    }

    /**
     * Adds the AdMob banner at top centre of the content frame and creates its interstitial; their
     * unit ids come later from setKeyBanner and setKeyPage.
     */
    protected void initAdMob() {
        FrameLayout parent = findViewById(android.R.id.content);

        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        parent.addView(mAdView);
        mAdView.bringToFront();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
                Log.i("Admob", "Load banner");
            }
        });
        isBanerShow = false;

        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The interstitial shows as soon as it loads, so a doAds page call that had to
                // start a load still ends with the ad on screen.
                mInterstitial.show();
                Log.i("Admob", "Load interstitial");
            }
        });
    }

    /**
     * Mirrors initAdMob with the doubleclick Publisher classes; the banner gets no load listener,
     * so only doAdsX sets its visibility.
     */
    protected void initAdX() {
        FrameLayout parent = findViewById(android.R.id.content);

        xAdView = new PublisherAdView(this);
        xAdView.setAdSizes(AdSize.BANNER);
        xAdView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        parent.addView(xAdView);
        xAdView.bringToFront();
        
        isBanerShow = false;

        xInterstitial = new PublisherInterstitialAd(this);
        xInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                xInterstitial.show();
                Log.i("AdX", "Load interstitial");
            }
        });
    }

    /**
     * An empty id falls back to the unit id in string resources; a null id throws
     * NullPointerException at the equals call.
     */
    public void setKeyBanner(String id) {
        if (id.equals("")) {
            id = getResources().getString(R.string.ad_baner_unit_id);
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG_GAME, "setKeyBanner " + id);
        }

        // The ad objects exist only after onCreate has run initAdMob, so earlier calls change
        // nothing.
        if (mAdView != null) {
            mAdView.setAdUnitId(id);
        }
    }

    /**
     * Same fallback rule as setKeyBanner, for the AdMob interstitial.
     */
    public void setKeyPage(String id) {
        if (id.isEmpty()) {
            id = getResources().getString(R.string.ad_pager_unit_id);
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG_GAME, "setKeyPage " + id);
        }

        if (mInterstitial != null) {
            mInterstitial.setAdUnitId(id);
        }
    }

    /**
     * Same fallback rule, for the Publisher banner.
     */
    public void setKeyBannerX(String id) {
        if (id.isEmpty()) {
            id = getResources().getString(R.string.vi_ad_baner_unit_id);
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG_GAME, "setKeyBannerX " + id);
        }

        if (xAdView != null) {
            xAdView.setAdUnitId(id);
        }
    }

    /**
     * Same fallback rule, for the Publisher interstitial.
     */
    public void setKeyPageX(String id) {
        if (id.isEmpty()) {
            id = getResources().getString(R.string.vi_ad_pager_unit_id);
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG_GAME, "setKeyPageX " + id);
        }

        if (xInterstitial != null) {
            xInterstitial.setAdUnitId(id);
        }
    }

    /**
     * Returns the package name followed by the Base64 SHA-1 digest of the signing certificate.
     * With several signatures, only the last one's digest is kept. On any exception the package
     * name stands in for the digest, so the name appears twice.
     */
    public String generateHashKey() {
        String retVal = "";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(App.this.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which ends the encoded text with a newline.
                retVal = new String(Base64.encode(md.digest(), 0));
            }

        } catch (Exception e) {
            retVal = App.this.getPackageName();
        }

        return (this.getPackageName() + retVal);
    }

    /**
     * Runs the emulator's loop on its own thread and returns at once if the activity or emulator
     * is still null.
     */
    class ThreadEmulator extends Thread {
        @Override
        public void run() {
            if (instance != null && instance.emulator != null)
                instance.emulator.run();
        }
    }

    // ------------------------------------------------------
    // Emulator
    // ------------------------------------------------------

    protected void initEmulatorView() {
        // Adds a full-screen, focused and hidden emulator view, but only when the emulator
        // initialises. Otherwise emulatorView stays null, and openGame and closeGame skip their UI
        // work.
        Log.i("GBE", "Init Emulator View ");

        FrameLayout parent = findViewById(android.R.id.content);

        // The app-private data directory is handed to the emulator and is also where loadROM looks
        // for gba_bios.bin.
        File datadir = getDir("data", MODE_PRIVATE);

        // Check to see if emulator has initialized
        if (initEmulator(datadir)) {
            Log.i("GBE", "Emulator Initial Success !");

            ViewGroup.LayoutParams view_params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            emulatorView = new EmulatorView(this);
            emulatorView.setEmulator(emulator);
            emulatorView.setLayoutParams(view_params);
            emulatorView.requestFocus();
            emulatorView.setVisibility(View.INVISIBLE);
            parent.addView(emulatorView);
        }
    }

    /**
     * Only the first call does work: it loads the native library, creates and initialises the
     * emulator, and starts the loop thread. If initialise fails, false is returned but emulator
     * stays set, so a later call returns true.
     */
    private boolean initEmulator(File datadir) {
        if (emulator == null) {
            System.loadLibrary("gba");
            String libdir = "/data/data/" + getPackageName() + "/lib";
            emulator = new Emulator();

            if (!emulator.initialize(libdir, datadir.getAbsolutePath())) {
                return false;
            }

            if (emuThread == null) {
                emuThread = new ThreadEmulator();
                emuThread.start();
            }
        }

        return true;
    }

    /**
     * Passes the script's key state straight to the emulator. Focus gain in onWindowFocusChanged
     * sets it to 0 the same way.
     */
    public void emulatorAction(int id) {
        if (emulator != null)
            emulator.setKeyStates(id);
    }

    /**
     * Raises the GL surface on the calling thread, then on the UI thread pauses and hides the
     * emulator before loadROM, which shows it again only if both the BIOS and the ROM load.
     */
    public void openGame(String game) {
        Log.i("GBE", "Activity Open Game " + game);

        mGLSurfaceView.setZOrderOnTop(true);
        if (emulator != null && emulatorView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    emulator.pause();
                    emulatorView.setVisibility(View.INVISIBLE);
                    loadROM(game);
                }
            });
        }
    }

    /**
     * Lowers the GL surface and then hides and pauses the game. It marks the pause as requested,
     * so a later focus gain keeps it paused.
     */
    public void closeGame() {
        mGLSurfaceView.setZOrderOnTop(false);

        if (emulator != null && emulatorView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    isPauseRequested = true;
                    emulator.pause();
                    emulatorView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Drops the current ROM and hands id and url to Downloader to open the game again; nothing
     * happens if the emulator was never created.
     */
    public void resetGame(final String id, final String url) {
        if (emulator != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    emulator.unloadROM();
                    Downloader.instance().openGame(id, url);
                }
            });
        }
    }

    /**
     * saveState posts again, but since this already runs on the UI thread that inner post runs at
     * once.
     */
    public void saveGame(final String id, final String slot) {
        runOnUiThread(new Runnable() {
            public void run() {
                App.this.saveState(id, slot);
            }
        });
    }

    public void loadGame(final String id, final String slot) {
        runOnUiThread(new Runnable() {
            public void run() {
                App.this.loadState(id, slot);
            }
        });
    }

    /**
     * Removes the slot file Downloader names for id and slot; a missing file is skipped and a
     * failed delete is not reported.
     */
    public void deleteSlot(final String id, final String slot) {
        runOnUiThread(new Runnable() {
            public void run() {
                String fileName = Downloader.instance().getGameSlotPath(id, slot);
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, unlike the methods around it, and tells only whether the slot
     * file exists.
     */
    public boolean checkGameSlotAvailable(String id, String slot) {
        String fileName = Downloader.instance().getGameSlotPath(id, slot);
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * A sound value of 1 turns sound on; any other value turns it off.
     */
    public void enableSound(final int sound) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (emulator != null) {
                    // Pausing and resuming right after the change makes the emulator apply the new
                    // sound option; a pause or close the script asked for stays paused.
                    emulator.setOption("soundEnabled", sound == 1);
                    emulator.pause();
                    if (!isPauseRequested) {
                        emulator.resume();
                    }
                }
            }
        });
    }

    /**
     * Advances to the next scaling mode and wraps past the end: emulatorSize goes from 0 to 1,
     * which is at least the length 1, so it goes back to 0 and mode 4 is set again.
     */
    public void resizeScreen() {
        runOnUiThread(new Runnable() {
            public void run() {
                emulatorSize++;
                if (emulatorSize >= SCREEN_SCALE_SIZE.length) {
                    emulatorSize = 0;
                }

                emulatorView.setScalingMode(SCREEN_SCALE_SIZE[emulatorSize]);
            }
        });
    }

    /**
     * A pause value of 1 pauses and records the request; any other value clears it and resumes.
     */
    public void doPauseEmulator(final int pause) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (pause == 1) {
                    pauseEmulator();
                } else {
                    resumeEmulator();
                }
            }
        });
    }

    /**
     * The steps run in order: unload, defaults, BIOS, then ROM. loadDefaultSetting ends with
     * resume, so the emulator runs again before either file loads. If either load fails, the view
     * stays hidden.
     */
    private void loadROM(String rom) {
        if (emulator != null) {
            Log.i("GBE", "Load Game " + rom);

            emulator.unloadROM();
            loadDefaultSetting();

            File datadir = getDir("data", MODE_PRIVATE);

            if (emulator.loadBIOS(datadir + "/gba_bios.bin")) {
                Log.i("GBE", "Load room " + rom);

                if (emulator.loadROM(rom)) {
                    Log.i("GBE", "Load room success ");

                    emulatorView.setVisibility(View.VISIBLE);
                    // 240 by 160 is the GBA screen size the view scales from.
                    emulatorView.setActualSize(240, 160);

                    // Clearing the request lets later focus gains and sound changes resume this
                    // game.
                    isPauseRequested = false;
                    emulator.resume();
                }
            }
        }
    }

    /**
     * Pauses around the option changes, then resumes whatever isPauseRequested says. Frame
     * skipping is made automatic with at most 2 skips, and sound is switched on.
     */
    private void loadDefaultSetting() {
        emulator.pause();
        emulator.setOption("autoFrameSkip", true);
        emulator.setOption("maxFrameSkips", "2");
        emulator.setOption("soundEnabled", true);
        emulator.resume();
    }

    /**
     * Writes the state to the slot path Downloader gives for id and slot; loadState reads the same
     * path, and checkGameSlotAvailable and deleteSlot check or remove it.
     */
    private void saveState(final String id, final String slot) {
        if (emulator != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    emulator.saveState(Downloader.instance().getGameSlotPath(id, slot));
                }
            });
        }
    }

    private void loadState(final String id, final String slot) {
        if (emulator != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    emulator.loadState(Downloader.instance().getGameSlotPath(id, slot));
                }
            });
        }
    }

    private void pauseEmulator() {
        isPauseRequested = true;
        if (emulator != null) {
            emulator.pause();
        }
    }

    /**
     * Without window focus the resume is left to onWindowFocusChanged, which sees the cleared flag
     * and resumes then.
     */
    private void resumeEmulator() {
        isPauseRequested = false;
        if (emulator != null && this.hasWindowFocus()) {
            emulator.resume();
        }
    }

    // ------------------------------------------------------
    // Override
    // ------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Billing teardown follows the activity's own.
        GameBilling.instance().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results reach GameBilling after the base class has seen them.
        GameBilling.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This pause does not set isPauseRequested, so the next focus gain resumes the game unless
        // the script paused or closed it.
        if (emulator != null) {
            emulator.pause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus always pauses. Gaining focus first resets key states to 0 and then resumes
        // only if the script has not asked for a pause.
        if (emulator != null) {
            if (hasFocus) {
                emulator.setKeyStates(0);
                if (!isPauseRequested) {
                    emulator.resume();
                }
            } else {
                emulator.pause();
            }
        }
    }

    /**
     * Ad type codes passed by the script; any other value matches no case and does nothing.
     */
    static final int GAME_BANER_ADS = 1;
    static final int GAME_PAGE_ADS = 2;

    /**
     * For banners, visible true starts a new load each call and shows the view, and false only
     * hides it. For pages, visible true shows a loaded interstitial or starts a load that its
     * listener shows when done, and false does nothing.
     */
    public void doAds(final int type, final boolean visible) {
        Log.i("GameActivity", "visibleAds " + type + "/" + visible);

        runOnUiThread(new Runnable() {
            public void run() {
                switch (type) {
                    case GAME_BANER_ADS:
                        isBanerShow = visible;

                        if (visible) {
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice(deviceTest1)
                                    .build();
                            mAdView.loadAd(adRequest);
                        }

                        mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case GAME_PAGE_ADS:
                        if (visible) {
                            if (mInterstitial.isLoaded()) {
                                mInterstitial.show();
                            } else {
                                AdRequest adIRequest = new AdRequest.Builder()
                                        .addTestDevice(deviceTest1)
                                        .build();
                                mInterstitial.loadAd(adIRequest);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Same contract as doAds, using the Publisher banner and interstitial and recording the wish
     * in isXBanerShow.
     */
    public void doAdsX(final int type, final boolean visible) {
        Log.i("GameActivity", "visibleAdsX " + type + "/" + visible);

        runOnUiThread(new Runnable() {
            public void run() {
                switch (type) {
                    case GAME_BANER_ADS:
                        isXBanerShow = visible;

                        if (visible) {
                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                                    .addTestDevice(deviceTest1)
                                    .build();
                            xAdView.loadAd(adRequest);
                        }

                        xAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case GAME_PAGE_ADS:
                        if (visible) {
                            if (xInterstitial.isLoaded()) {
                                xInterstitial.show();
                            } else {
                                PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                                        .addTestDevice(deviceTest1)
                                        .build();
                                xInterstitial.loadAd(adRequest);
                            }
                        }
                        break;
                }
            }
        });
    }

    public void openURL(final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Any app that handles ACTION_VIEW for this URI may take it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    public void openInStore() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Tries the store app's market URI first and falls back to the web page through
                // openURL when no app can handle it. NO_HISTORY keeps the store screen out of the
                // back stack.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    String url = "https://play.google.com/store/apps/details?id="
                            + getPackageName();
                    openURL(url);
                }
            }
        });
    }

    /**
     * Builds a call such as func("params") and evaluates it on the GL thread. obj is URL-encoded,
     * so quotes cannot end the string literal early: obj a"b becomes a%22b and the call
     * f("a%22b");. The script receives the encoded text.
     */
    public void callJS(final String func, final String obj) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String params = URLEncoder.encode(obj, "UTF-8");
                    String callback = func + "(\"" + params + "\");";
                    Cocos2dxJavascriptJavaBridge.evalString(callback);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
