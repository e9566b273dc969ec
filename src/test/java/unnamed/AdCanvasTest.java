package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.GameMIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * Every test shares the one game and ad server that Emulator.start launches once per run, so state
 * left by one test is seen by the next.
 */
public class AdCanvasTest {

    private GameController game;
    private GameMIDlet midlet;
    private AdCanvas adCanvas;

    @Before
    public void setUp() throws Exception {
        game = Emulator.start();
        midlet = GameMIDlet.midletInstance;
        adCanvas = AdCanvas.getInstance();
    }

    @Test
    public void anAdFromTheServerShowsAndGoOpensItsClickUrl() throws Exception {
        // The callbacks are recognised by the names the game prints, so logOf must wrap the call
        // that fires them.
        String log = logOf(() -> AdCanvas.show(midlet, Emulator.APP_ID, null, midlet));
        assertTrue(log.contains("inneractiveOnReceiveAd"));
        AdLoader adLoader = adCanvas.adLoader;
        // The test expects status 0 once an ad arrived, and 4 after an unknown app id below.
        assertEquals(0, adLoader.getStatus());
        assertNotNull(adLoader.getImage());
        assertSame(adCanvas, Emulator.current());
        // the client id kept from the ad at launch went back to the server, which sent it back in the URLs
        RecordStore store = RecordStore.openRecordStore(Emulator.APP_ID, false);
        String clientId = new String(store.getRecord(1));
        store.closeRecordStore();
        // The server treats "-1" as no client id yet and hands out a new one.
        assertFalse(clientId.equals("-1"));
        assertTrue(adLoader.getClickUrl().startsWith(
                "http://www.adserver.example/click?aid=" + Emulator.APP_ID + "&cid=" + clientId + "&ad="));

        log = logOf(() -> {
            // RIGHT comes first because FIRE alone skips the ad, as Emulator.start does at launch.
            adCanvas.keyPressed(adCanvas.getKeyCode(Canvas.RIGHT));
            adCanvas.keyPressed(adCanvas.getKeyCode(Canvas.FIRE));
        });
        assertTrue(log.contains("inneractiveOnClickAd"));
        Emulator.waitFor(() -> Emulator.current() == game);
        // the ad's repaint threads end once it is left
        Emulator.waitFor(() -> !adCanvasRuns());
    }

    @Test
    public void anImageThatFailsToLoadFailsTheAd() throws Exception {
        AdLoader adLoader = new AdLoader(midlet, Emulator.APP_ID, 176, 220, null);
        AdLoader.setMode(adLoader, 2);
        try {
            adLoader.downloadImage("http://cdn1.adserver.example/ads/none.png");
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Each fetch on a kept socket waits at least the server's 300 ms pause, and the timeout stops
     * a read that hangs.
     */
    @Test(timeout = 10000)
    public void aKeptSocketThatFailsIsOpenedAnew() throws Exception {
        AdLoader adLoader = new AdLoader(midlet, Emulator.APP_ID, 176, 220, null);
        String ad = "http://m2m2.adserver.example/ads/ad.png";
        try {
            // A 404 fails the fetch, but the kept socket still serves the next request.
            adLoader.fetchSocketBytes("http://m2m2.adserver.example/ads/none.png", false);
            fail();
        } catch (IOException expected) {
        }
        assertNotNull(adLoader.fetchSocketBytes(ad, false));
        // The socket is static, so closing it here affects every AdLoader.
        AdLoader.socket.close();
        try {
            // The first fetch on a closed socket fails, and only the one after opens a new socket.
            adLoader.fetchSocketBytes(ad, false);
            fail();
        } catch (IOException expected) {
        }
        assertNotNull(adLoader.fetchSocketBytes(ad, false));
    }

    @Test
    public void anUnknownAppIdFailsAndTheGameGoesOn() throws Exception {
        String log = logOf(() -> AdCanvas.show(midlet, "UnknownApp", null, midlet));
        assertTrue(log.contains("inneractiveOnFailedToReceiveAd"));
        assertEquals(4, adCanvas.adLoader.getStatus());
        // painted with no ad, the ad canvas hands the screen back
        adCanvas.paint(Image.createImage(adCanvas.getWidth(), adCanvas.getHeight()).getGraphics());
        Emulator.waitFor(() -> Emulator.current() == game);
    }

    @Test
    public void theRequestCarriesOnlyValidOptionalParameters() throws Exception {
        Hashtable params = new Hashtable();
        // Valid values are age 30, location "US,CA,NY", GPS with its space stripped
        // ("53.54,-2.23") and a one-word GO text. Gender "x" and a two-word SKIP text are
        // rejected.
        params.put("Key_Age", "30");
        params.put("Key_Gender", "x");
        params.put("Key_Location", "US,CA,NY");
        params.put("Key_Gps_Location", "53.54, -2.23");
        params.put("Key_interstitial_GO_btn", "Open");
        params.put("Key_interstitial_SKIP_btn", "Close it");
        String url = requestUrl(params);
        assertTrue(url.contains("&a=30"));
        assertFalse(url.contains("&g="));
        assertTrue(url.contains("&l=US,CA,NY"));
        assertTrue(url.contains("&lg=53.54,-2.23"));
        assertEquals("Open", AdLoader.goButtonText);
        assertEquals("SKIP", AdLoader.skipButtonText);

        // Age 121, location "USA" and GPS "north" are dropped, and gender "F" is kept.
        params.put("Key_Age", "121");
        params.put("Key_Gender", "F");
        params.put("Key_Location", "USA");
        params.put("Key_Gps_Location", "north");
        params.remove("Key_interstitial_GO_btn");
        url = requestUrl(params);
        assertFalse(url.contains("&a="));
        assertTrue(url.contains("&g=F"));
        assertFalse(url.contains("&l="));
        assertFalse(url.contains("&lg="));
        // The button texts are static, so a missing key has to reset them to the default.
        assertEquals("GO", AdLoader.goButtonText);
    }

    private String requestUrl(Hashtable params) throws Exception {
        // buildRequestUrl is private, so it is reached through reflection.
        Method buildRequestUrl = AdLoader.class.getDeclaredMethod("buildRequestUrl", boolean.class);
        buildRequestUrl.setAccessible(true);
        return (String) buildRequestUrl.invoke(new AdLoader(midlet, Emulator.APP_ID, 176, 220, params), true);
    }

    private static boolean adCanvasRuns() {
        // This matches a run() of any AdCanvas thread, so it only reads false once every ad shown
        // in this JVM has ended.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().equals(AdCanvas.class.getName()) && element.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the game logs while it runs */
    private static String logOf(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer at once. Output from other threads during
        // run is caught too.
        System.setOut(new PrintStream(log, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }
}
