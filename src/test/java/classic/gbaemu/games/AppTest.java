/*
 * Drives the App activity under Robolectric and checks what each JSCall entry point does to the
 * activity's views and to the emulator, mostly by reading back the log lines that Emulator,
 * EmulatorView and the ad classes write under their own tags. Each test starts from a freshly
 * set-up activity and an empty game file at the downloader's path for "apptest", so openGame is
 * expected to load that file instead of fetching the URL. The content frame's children are read by
 * index: 0 the GL surface, 1 the emulator view, 2 and 3 the two banners. Work posted to the main
 * looper, such as ad loads, runs only when idle() is called.
 */
package classic.gbaemu.games;

import static android.os.Looper.getMainLooper;
import static classic.gbaemu.games.ScriptCalls.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One id serves as both the ROM name and the key for its save slots in the Downloader paths.
     */
    private static final String GAME = "apptest";

    private ActivityController<App> controller;
    private App app;
    private File game;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through creation to resume and makes it visible, so its views
        // and copied data files exist before any test body runs.
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        game = new File(Downloader.instance().getGamePath(GAME));
        // An empty file is enough, since Emulator.loadROM only checks that the path is a file.
        game.createNewFile();
    }

    @After
    public void tearDown() {
        game.delete();
        // Slot 1 is written by slotsAreSavedLoadedAndDeleted; removing it here keeps
        // isSlotAvailable at 0 when the next test starts.
        new File(Downloader.instance().getGameSlotPath(GAME, "1")).delete();
    }

    /**
     * Index into the content frame in the order App adds its views;
     * startHoldsTheViewsAndCopiesTheBiosAndConfig pins that order down.
     */
    private View child(int index) {
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(index);
    }

    private View emulatorView() {
        return child(1);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The emulator's last calls, less the run that its thread makes whenever it gets to it. */
    private List<String> lastCalls(int count) {
        List<String> calls = logs(Emulator.TAG);
        // List.remove(Object) drops only the first "run" line, which keeps the thread's log line
        // from showing up among the calls under test.
        calls.remove("run");
        // Takes the tail as a view; with the log [pause, setKeyStates 0, resume] and count 2 it
        // yields [setKeyStates 0, resume]. A count larger than the list throws.
        return calls.subList(calls.size() - count, calls.size());
    }

    @Test
    public void startHoldsTheViewsAndCopiesTheBiosAndConfig() {
        assertTrue(child(0) instanceof GLSurfaceView);
        assertTrue(emulatorView() instanceof EmulatorView);
        assertTrue(child(2) instanceof AdView);
        assertTrue(child(3) instanceof PublisherAdView);
        // At start only the GL surface shows; the emulator view and both banners wait for a script
        // call.
        assertEquals(View.VISIBLE, child(0).getVisibility());
        for (int a = 1; a < 4; a++) {
            assertEquals(View.INVISIBLE, child(a).getVisibility());
        }
        File datadir = app.getDir("data", App.MODE_PRIVATE);
        // The copied BIOS must be exactly 16384 bytes, so a truncated copy fails here.
        assertEquals(16384, new File(datadir, "gba_bios.bin").length());
        assertTrue(new File(datadir, "game_config.txt").isFile());
    }

    @Test
    public void adUnitIdsAreSetOrFallBackToTheResources() {
        // The first pass sets empty ids and the second sets explicit ones; the expectations below
        // show that empty falls back to the string resources. Type "1" is the banner and "2" the
        // page ad.
        String[][] passes = {{"", "", "", ""}, {"b", "p", "bx", "px"}};
        for (String[] ids : passes) {
            JSCall.setBannerID(ids[0]);
            JSCall.setInterstitialID(ids[1]);
            JSCall.setBannerIDX(ids[2]);
            JSCall.setInterstitialIDX(ids[3]);
            JSCall.doAds("1", true);
            JSCall.doAds("2", true);
            JSCall.doAdsX("1", true);
            JSCall.doAdsX("2", true);
            // Idling after each pass lets the posted loads log under the ids of that pass before
            // the next pass changes them.
            idle();
        }
        // Each ad class logs once per pass, "load" for banners and "show" for page ads, so each
        // list holds the resource id first and the set id second.
        assertEquals(Arrays.asList("load " + app.getString(R.string.ad_baner_unit_id), "load b"), logs("AdView"));
        assertEquals(Arrays.asList("show " + app.getString(R.string.ad_pager_unit_id), "show p"), logs("InterstitialAd"));
        assertEquals(Arrays.asList("load " + app.getString(R.string.vi_ad_baner_unit_id), "load bx"), logs("PublisherAdView"));
        assertEquals(Arrays.asList("show " + app.getString(R.string.vi_ad_pager_unit_id), "show px"), logs("PublisherInterstitialAd"));
    }

    @Test
    public void bannersShowAndHide() {
        JSCall.doAds("1", true);
        JSCall.doAdsX("1", true);
        idle();
        assertEquals(View.VISIBLE, child(2).getVisibility());
        assertEquals(View.VISIBLE, child(3).getVisibility());
        JSCall.doAds("1", false);
        JSCall.doAdsX("1", false);
        // Hiding applies at once, without an idle.
        assertEquals(View.INVISIBLE, child(2).getVisibility());
        assertEquals(View.INVISIBLE, child(3).getVisibility());

        // A banner whose load lands after it was hidden stays hidden.
        JSCall.doAds("1", true);
        JSCall.doAds("1", false);
        // The hide ran before this idle delivers the load, so the load must not make the banner
        // visible.
        idle();
        assertEquals(View.INVISIBLE, child(2).getVisibility());
    }

    @Test
    public void pageAdsShowOnLoadOrAtOnce() {
        JSCall.doAds("2", true);
        JSCall.doAdsX("2", true);
        // Nothing is shown until idle runs the load's callback.
        assertEquals(0, logs("InterstitialAd").size());
        idle();
        assertEquals(1, logs("InterstitialAd").size());
        assertEquals(1, logs("PublisherInterstitialAd").size());

        // The first call loads; the second finds the ad loaded and shows it at once.
        JSCall.doAds("2", true);
        JSCall.doAds("2", true);
        // No idle here, so the count going from 1 to 2 can only come from a show made during the
        // call itself.
        assertEquals(2, logs("InterstitialAd").size());
        JSCall.doAdsX("2", true);
        JSCall.doAdsX("2", true);
        assertEquals(2, logs("PublisherInterstitialAd").size());
    }

    @Test(expected = NumberFormatException.class)
    public void anAdTypeThatIsNotANumberThrows() {
        // The ad type string is parsed as an integer, so a word fails before any ad is touched.
        JSCall.doAds("banner", true);
    }

    @Test
    public void openGameLoadsTheBiosThenTheRom() {
        JSCall.openGame(GAME, "http://unused/" + GAME + ".gba");
        assertEquals(View.VISIBLE, emulatorView().getVisibility());
        List<String> calls = logs(Emulator.TAG);
        // loadBIOS logs its path and whether that path is a file, so "true" means the copied BIOS
        // was found.
        int bios = calls.indexOf("loadBIOS " + app.getDir("data", App.MODE_PRIVATE) + "/gba_bios.bin true");
        assertTrue(bios >= 0);
        assertTrue(calls.indexOf("loadROM " + game + " true") > bios);
    }

    @Test
    public void openGameWithoutTheBiosLeavesTheViewHidden() {
        // With the BIOS gone, loadBIOS logs false; the test expects no ROM load and a hidden view.
        new File(app.getDir("data", App.MODE_PRIVATE), "gba_bios.bin").delete();
        JSCall.openGame(GAME, "http://unused/" + GAME + ".gba");
        assertEquals(View.INVISIBLE, emulatorView().getVisibility());
        assertFalse(logs(Emulator.TAG).contains("loadROM " + game + " true"));
    }

    @Test
    public void closeGamePausesAndPauseEmulatorResumesOnlyWithFocus() {
        JSCall.openGame(GAME, "http://unused/" + GAME + ".gba");
        JSCall.closeGame();
        assertEquals(View.INVISIBLE, emulatorView().getVisibility());
        assertEquals(Arrays.asList("pause"), lastCalls(1));

        // Without window focus the emulator stays paused until focus comes back.
        JSCall.pauseEmulator(0);
        assertEquals(Arrays.asList("pause"), lastCalls(1));
        // Regaining focus clears the keys before resuming, since the script asked for no pause.
        controller.windowFocusChanged(true);
        assertEquals(Arrays.asList("setKeyStates 0", "resume"), lastCalls(2));

        JSCall.pauseEmulator(1);
        assertEquals(Arrays.asList("pause"), lastCalls(1));
        // A page ad or dialog taking focus and giving it back keeps the script's pause.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        // Losing focus pauses, and regaining it only clears the keys, with no resume, because the
        // script's pause 1 still holds.
        assertEquals(Arrays.asList("pause", "setKeyStates 0"), lastCalls(2));
        JSCall.pauseEmulator(0);
        assertEquals(Arrays.asList("resume"), lastCalls(1));
    }

    @Test
    public void resetGameUnloadsAndOpensAgain() {
        JSCall.resetGame(GAME, "http://unused/" + GAME + ".gba");
        List<String> calls = logs(Emulator.TAG);
        // The ROM must be unloaded before it is loaded again.
        int unload = calls.indexOf("unloadROM");
        assertTrue(unload >= 0);
        assertTrue(calls.indexOf("loadROM " + game + " true") > unload);
        assertEquals(View.VISIBLE, emulatorView().getVisibility());
    }

    @Test
    public void slotsAreSavedLoadedAndDeleted() {
        JSCall.openGame(GAME, "http://unused/" + GAME + ".gba");
        String slot = Downloader.instance().getGameSlotPath(GAME, "1");
        // isSlotAvailable answers 0 or 1, not a boolean.
        assertEquals(0, JSCall.isSlotAvailable(GAME, "1"));
        JSCall.saveGame(GAME, "1");
        assertTrue(new File(slot).isFile());
        assertEquals(1, JSCall.isSlotAvailable(GAME, "1"));

        JSCall.loadGame(GAME, "1");
        // Emulator.loadState logs the ROM path stored in the file, so this also checks that
        // saveState captured the opened game.
        assertEquals(Arrays.asList("loadState " + slot + " " + game), lastCalls(1));

        JSCall.deleteSlot(GAME, "1");
        assertFalse(new File(slot).exists());
        assertEquals(0, JSCall.isSlotAvailable(GAME, "1"));
    }

    @Test
    public void soundKeysAndSizeReachTheEmulator() {
        JSCall.enableSound(0);
        // Turning sound off sets the option and then pauses and resumes the emulator.
        assertEquals(Arrays.asList("setOption soundEnabled false", "pause", "resume"), lastCalls(3));
        JSCall.enableSound(1);
        assertTrue(logs(Emulator.TAG).contains("setOption soundEnabled true"));
        JSCall.gamePadPress(9);
        assertEquals(Arrays.asList("setKeyStates 9"), lastCalls(1));
        JSCall.resizeGame();
        // This must be EmulatorView's only log line in the test, so nothing else touched the
        // view's size or mode.
        assertEquals(Arrays.asList("setScalingMode 4"), logs(EmulatorView.TAG));
    }

    @Test
    public void openInStoreFallsBackToTheWebPage() {
        JSCall.openInStore();
        Intent market = shadowOf(app).getNextStartedActivity();
        // Without activity checking, Robolectric records the started intent even though nothing
        // handles market links.
        assertEquals(Uri.parse("market://details?id=classic.gbaemu.games"), market.getData());

        // With nothing to take market links, the web store page opens.
        shadowOf(app.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=classic.gbaemu.games"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        JSCall.openInStore();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void deviceVersionAndAppKey() throws Exception {
        // Robolectric's settings provider holds the value that getDeviceId is expected to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        assertEquals("device1", JSCall.getDeviceId());
        assertEquals("1", JSCall.getVersionShort());
        assertEquals("1.0", JSCall.getBuildVersion());

        Signature signature = new Signature(new byte[] {1, 2, 3});
        // Replaces the signatures in the package info that the package manager returns for this
        // app, so getAppKey hashes a known value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};
        // "SHA" selects SHA-1 in the Java security providers; the expected key is the package
        // name, the Base64 digest and a trailing newline.
        byte[] digest = MessageDigest.getInstance("SHA").digest(signature.toByteArray());
        assertEquals(app.getPackageName() + Base64.getEncoder().encodeToString(digest) + "\n", JSCall.getAppKey());
    }
}
