package unnamed;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import main.GameMIDlet;

import org.microemu.app.Headless;

/**
 * Starts the game once a test run, from its JAD in MicroEmulator with no window,
 * with the stand-in ad server beside it, and skips the ad at launch
 */
final class Emulator {

    static final String APP_ID = "ProgramApp";
    private static GameController game;

    /**
     * The game is started once per JVM. Later calls, from any test class, get the same controller.
     */
    static synchronized GameController start() throws Exception {
        if (game == null) {
            // The server runs as its own JVM, built from java.home so it uses the tests' Java,
            // with its output in target/adserver.log.
            final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/AdServer.java", APP_ID).redirectErrorStream(true)
                    .redirectOutput(new File("target/adserver.log")).start();
            // The server is destroyed when the test JVM exits, even when tests fail.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            waitFor(() -> {
                // This waits until the server's host name resolves here and port 80 accepts, since
                // the game asks for an ad at launch.
                try (Socket socket = new Socket("m2m1.adserver.example", 80)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // The system class loader lets the tests see the game's own static fields, such as
            // GameMIDlet.midletInstance.
            Headless.main(new String[] {"--appclassloader", "system", "main.GameMIDlet",
                "--propertiesjad", "src/main/jad/Program.jad"});
            waitFor(() -> "Ads by inneractive".equals(AdCanvas.getInstance().getTitle()));
            // show() sets the title just before it makes the ad current once more
            Thread.sleep(200);
            AdCanvas.getInstance().keyPressed(AdCanvas.getInstance().getKeyCode(Canvas.FIRE));
            waitFor(() -> current() instanceof GameController);
            game = (GameController) current();
        }
        return game;
    }

    static Displayable current() {
        return Display.getDisplay(GameMIDlet.midletInstance).getCurrent();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // This polls up to 300 times 50 ms apart, about 15 s, then checks once more before
        // failing.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** A key pressed and released, then a frame */
    static void press(GameController game, int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frame(game);
    }

    static void frame(GameController game) {
        game.update();
        game.endFrame();
    }
}
