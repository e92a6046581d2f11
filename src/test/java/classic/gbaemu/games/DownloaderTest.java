/*
 * Checks how openGame gets a game it lacks: downloaded over HTTP from a local server, copied from
 * the app's assets, or reported as failed, read back through the script lines the bridge logs.
 * setUp serves 20000 bytes of the value 7 at /game.gba on a free loopback port, starts the
 * activity and names the four callback functions. tearDown stops the server and deletes the game
 * file, so every test starts without it. Download results arrive through the main looper, which is
 * why the download test calls waitFor rather than reading sent() at once.
 */
package classic.gbaemu.games;

import static classic.gbaemu.games.ScriptCalls.sent;
import static classic.gbaemu.games.ScriptCalls.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String GAME = "downloadtest";

    /**
     * The fixed fill makes the byte-for-byte comparison catch a truncated or altered download.
     */
    private final byte[] body = new byte[20000];
    private HttpServer server;
    private String base;
    private App app;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.gba", exchange -> {
            // Sends the body's exact length as Content-Length before writing it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = Robolectric.buildActivity(App.class).setup().get();
        // Names the script functions; each line sent() returns begins with one of these names.
        JSCall.setupDownloaderCallback("onStart", "onProgress", "onSuccess", "onFail");
    }

    @After
    public void tearDown() {
        server.stop(0);
        new File(Downloader.instance().getGamePath(GAME)).delete();
    }

    private View emulatorView() {
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void aGameIsDownloadedThenOpened() throws Exception {
        JSCall.openGame(GAME, base + "game.gba");
        waitFor("onSuccess");
        List<String> calls = sent();
        assertEquals("onStart " + GAME, calls.get(0));
        assertEquals("onSuccess " + GAME, calls.get(calls.size() - 1));
        // The line before onSuccess is the last progress report, a JSON object whose per field
        // must reach 100.
        JSONObject progress = new JSONObject(calls.get(calls.size() - 2).substring("onProgress ".length()));
        assertEquals(GAME, progress.getString("id"));
        assertEquals(100.0, progress.getDouble("per"), 0);
        File game = new File(Downloader.instance().getGamePath(GAME));
        assertArrayEquals(body, Files.readAllBytes(game.toPath()));

        // The file now exists, so this open shows the view at once, without downloading again.
        JSCall.openGame(GAME, base + "game.gba");
        assertEquals(View.VISIBLE, emulatorView().getVisibility());
    }

    @Test
    public void aMissingOrMalformedUrlFails() throws Exception {
        JSCall.openGame(GAME, base + "missing.gba");
        // "http//" lacks its colon; like the 404 above, it must end in onFail and leave no file
        // behind.
        JSCall.openGame(GAME, "http//127.0.0.1/game.gba");
        assertEquals(Arrays.asList("onFail " + GAME, "onFail " + GAME), sent());
        assertFalse(new File(Downloader.instance().getGamePath(GAME)).exists());
    }

    @Test
    public void anAssetIsCopiedThenOpened() throws Exception {
        // A name without a scheme is read as an asset and copied during the call, so no callbacks
        // are sent.
        JSCall.openGame(GAME, "game_config.txt");
        File game = new File(Downloader.instance().getGamePath(GAME));
        try (InputStream asset = app.getAssets().open("game_config.txt")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(game.toPath()));
        }
        assertEquals(View.VISIBLE, emulatorView().getVisibility());
        assertTrue(sent().isEmpty());

        game.delete();
        // A missing asset fails the same way a download does, with onFail and no file left.
        JSCall.openGame(GAME, "no_such_game.gba");
        assertEquals(Arrays.asList("onFail " + GAME), sent());
        assertFalse(game.exists());
    }
}
