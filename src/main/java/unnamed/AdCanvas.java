/*
 * Shows a full-screen ad over a MIDlet. show() switches the display to this singleton canvas,
 * starts a loading spinner and a repaint thread, creates an AdLoader and blocks the calling thread
 * on a shared lock until notifyWaiter() releases it. It then reports the loader status to the
 * listener, adds the go/skip commands once and lets paint() draw the ad centred, stretching tall
 * images. A tap on the image, an OK command, or FIRE after RIGHT opens the click URL. EXIT, or
 * FIRE without RIGHT, restores the screen that was current before show(). The static stage,
 * loading, adReady and opening flags are shared between the UI thread and the run() thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AdCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Singleton instance
     */
    private static AdCanvas instance = new AdCanvas();
    /**
     * Ad Canvas width
     */
    private static int width;
    /*
     * Ad Canvas Height
     */
    private static int height;
    /**
     * The MIDlet object
     * 
     */
    protected static MIDlet midlet;
    /**
     * Handle ad download
     */
    protected AdLoader adLoader;
    /**
     * Monitor that waitFor() waits on and notifyWaiter() signals; both must hold it, since
     * wait/notify outside the monitor throw IllegalMonitorStateException.
     */
    protected static Object lock = new Object();
    protected Displayable displayable;
    /**
     * Screen that was current when show() ran; cancelAd() and returnToPrevious() switch back to
     * it.
     */
    protected static Displayable previousDisplayable;
    /**
     * Preferred command/button text
     */
    private Command adCommand;
    private Command closeCommand;
    /**
     * Initialization
     */
    private static boolean firstShow = true;
    String statusText = "Press Pointer!";
    private int x;
    private int y;
    protected Image adImage;
    protected Vector adItems;
    private int adImageWidth;
    private int adImageHeight;
    private int adImageX;
    private int adImageY;
    /**
     * True from show() until notifyWaiter(). While it is true, paint() draws the logo and spinner
     * instead of the ad.
     */
    private static boolean loading = false;
    private AnimationTimer loadingAnimation;
    static boolean adReady = false;
    /**
     * run() keeps cycling GIF frames only while this stays true; openAdLink() and cancelAd() set
     * it to false.
     */
    static boolean opening = false;
    static Image logoImage;
    /**
     * HitX
     */
    private int keyHoldX = 0;
    /**
     * HitY
     */
    private int keyHoldY = 0;
    /**
     * Ad HitX
     */
    private int adHitX = 0;
    /**
     * Ad HitY
     */
    private int adHitY = 0;
    private int gameAction;
    /**
     * Set to 1 by show(). run() repaints every 100 ms while it stays 1, and returnToPrevious() or
     * cancelAd() set it to 0, which ends that loop.
     */
    static int stage;

    /**
     * Prevents instantiation.
     */
    private AdCanvas() {
        // Cached statically when the singleton is built; paint() uses them to position the ad and
        // scaleImage() uses them as the target size.
        width = getWidth();
        height = getHeight();
    }

    /**
     *Display the conf. object
     * 
     */
    public static void show(MIDlet midlet, String sId, Hashtable confParams, AdListener listener) {
        try {
            AdCanvas.midlet = midlet;
            // Resets the item list and adReady, so an ad from an earlier show() is not treated as
            // ready.
            getInstance().clear();
            // Must be set before the thread below starts, or run() would skip its loading loop and
            // return at once.
            stage = 1;
            // Saved before the canvas replaces it, so the ad can later hand the display back.
            previousDisplayable = Display.getDisplay(AdCanvas.midlet).getCurrent();
            logoImage = Image.createImage("/ia_logo.jpg");//* A logo of the company
            // The spinner is drawn by paint() after translating to (20, height/2), so its x is
            // relative to that offset.
            getInstance().loadingAnimation = new AnimationTimer(width - 40, 30, 5, 10, 0xBA55D3);
            getInstance().loadingAnimation.start();
            (new Thread(instance)).start();
            loading = true;
            instance.setTitle("loading...");
            getInstance().displayable = instance;
            getInstance().displayable.setCommandListener(instance);
            Display.getDisplay(AdCanvas.midlet).setCurrent(getInstance().displayable);
            // The loader is given the canvas size. Status 4 is handled as an invalid app id, 0 as
            // a received ad and 3 as an alternate ad.
            getInstance().adLoader = new AdLoader(midlet, sId, width, height, confParams);
            if (getInstance().adLoader.getStatus() != 4) {
                // Registers the listener before loading starts, so failure callbacks raised while
                // loading can reach it.
                applyConfig(listener);
                getInstance().adLoader.load(true);
                // A negative timeout makes waitFor() wait without limit, so this thread blocks
                // until some notifyWaiter() call, such as AdLoaderThread's failure path.
                waitFor(-1);
                (new Thread(instance)).start();
                // Only statuses 0 and 3 fire a callback and show the ad screen; any other status
                // leaves the display unchanged.
                if (getInstance().adLoader.getStatus() == 0 || getInstance().adLoader.getStatus() == 3) {
                    /* Callback */
                    if (null != getInstance().adLoader.getListener() && getInstance().adLoader.getStatus() == 0) {
                        getInstance().adLoader.getListener().onAdReceived();
                    }
                    if (null != getInstance().adLoader.getListener() && getInstance().adLoader.getStatus() == 3) {
                        getInstance().adLoader.getListener().onAlternateAdReceived();
                    }
                    // The canvas is a singleton that keeps its commands, so building new Command
                    // objects on every show() would add a second pair of buttons.
                    if (firstShow) {
                        getInstance().adCommand = new Command(AdLoader.goButtonText, Command.OK, 1);
                        getInstance().closeCommand = new Command(AdLoader.skipButtonText, Command.EXIT, 1);
                        instance.addCommand(getInstance().adCommand);
                        instance.addCommand(getInstance().closeCommand);
                        firstShow = false;
                    }
                    instance.setTitle("Ads by inneractive");
                    getInstance().displayable = instance;
                    getInstance().displayable.setCommandListener(instance);
                    Display.getDisplay(AdCanvas.midlet).setCurrent(getInstance().displayable);
                }
            } else {
                // Invalid id path: reports failure and calls notifyWaiter() to clear the loading
                // flag.
                System.out.println("YOUR APP ID IS INVALID!!");
                if (null != getInstance().adLoader.getListener()) {
                    getInstance().adLoader.getListener().onAdFailed();
                }
                getInstance().notifyWaiter();
            }
        } catch (Exception e) {
            // Any exception ends here, including an IOException from loading the logo image;
            // failure is reported only if a loader and listener exist.
            if (null != getInstance().adLoader && null != getInstance().adLoader.getListener()) {
                getInstance().adLoader.getListener().onAdFailed();
            }
        }
    }

    /**
     * Get singleton instance.
     * 
     */
    static AdCanvas getInstance() {
        // The static initializer already creates the instance, so this normally returns it; the
        // creation below is only a fallback for null.
        if (null != instance) {
            return instance;
        }
        instance = new AdCanvas();
        return instance;
    }

    /**
     * Handle commands.
     * 
     */
    public void commandAction(Command command, Displayable displayable) {
        // Dispatches by command type, not by object, so any OK-type command opens the link and any
        // EXIT-type command skips.
        if (command.getCommandType() == Command.OK) {
            openAdLink();
        } else if (command.getCommandType() == Command.EXIT) {
            cancelAd();
        }
    }

    /**
     * Open url in browser
     * 
     */
    protected void openAdLink() {
        // Clearing opening stops run()'s frame loop before the screen changes.
        opening = false;
        String url = adLoader.getClickUrl();
        try {
            if (null != getInstance().adLoader.getListener()) {
                getInstance().adLoader.getListener().onAdClicked();
            }
            // platformRequest returns true when the MIDlet must exit before the platform can
            // handle the URL, so the MIDlet is destroyed in that case.
            if (midlet.platformRequest(url)) {
                midlet.notifyDestroyed();
            }
            returnToPrevious();
        } catch (ConnectionNotFoundException cne) {
            cne.printStackTrace();
        }
    }

    /**
     * Skip Add and return to prev screen
     * 
     */
    private void cancelAd() {
        opening = false;
        if (null != getInstance().adLoader.getListener()) {
            getInstance().adLoader.getListener().onAdSkipped();
        }
        // Setting stage to 0 ends run()'s loading loop.
        stage = 0;
        Display.getDisplay(midlet).setCurrent(previousDisplayable);
    }

    /**
     * Disables the current thread
     * 
     */
    private static void waitFor(long timeout) {
        synchronized (lock) {
            try {
                // A timeout of 0 or less waits without limit. An InterruptedException is printed
                // and the method returns, so the caller continues as if notified.
                if (timeout > 0) {
                    lock.wait(timeout);
                } else {
                    lock.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * in case of call back from ad server the waiter is notified to STOP
     * 
     */
    protected void notifyWaiter() {
        synchronized (lock) {
            try {
                // Wakes one waiting thread. Clearing loading in the same block makes the next
                // paint() show the ad instead of the spinner.
                lock.notify();
                loading = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pointerDragged(int xx, int yy) {
        statusText = "Pointer Repeated";
        x = xx;
        y = yy;
        repaint();
    }

    /**
     * update & draw components.
     * 
     */
    public void paint(Graphics g) {
        //* Save the current Graphic Object region
        int resX = g.getClipX();
        int resY = g.getClipY();
        int resWidth = g.getClipWidth();
        int resHeight = g.getClipHeight();
        // The caller's clip is restored at the end, so the full-canvas clip set below does not
        // leak into later drawing.
        int[] savedClip = {resX, resY, resWidth, resHeight};
        g.setColor(0xF5F5F5);
        //* Create new Clip Region of the Graphics
        g.setClip(0, 0, getWidth(), this.getHeight());
        g.fillRect(0, 0, getWidth(), this.getHeight());
        if (!loading) {
            if (null != getInstance().adLoader) {
                // The image is re-read from the loader on every paint, so frames that run() swaps
                // in with setImage() appear on the next repaint.
                getInstance().adImage = getInstance().adLoader.getImage();
                if (null != getInstance().adImage) {
                    adImageWidth = getInstance().adImage.getWidth();
                    adImageHeight = getInstance().adImage.getHeight();
                    Image img = null;
                    // Images taller than 100 px are stretched to the whole canvas; smaller ones
                    // are drawn at their own size.
                    if (adImageHeight > 100) {
                        img = scaleImage(getInstance().adImage);
                        adImageWidth = img.getWidth();
                        adImageHeight = img.getHeight();
                    } else {
                        img = getInstance().adImage;
                    }
                    // Top-left corner of the centred image, used by pointerPressed() for hit
                    // testing; for example, a canvas 240 wide with an image 200 wide gives
                    // adImageX 20.
                    adImageX = (width - adImageWidth) / 2;
                    adImageY = (height - adImageHeight) / 2;
                    adHitX = adImageX;
                    adHitY = adImageY;
                    /* Paint Image */
                    g.drawImage(img, getWidth() >> 1, getHeight() >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    // Loading has finished but there is no image, so the canvas hands the display
                    // back.
                    returnToPrevious();
                }
            }
        } else {
            g.setColor(0xF5F5F5);
            g.fillRect(0, 0, width, height);
            try {
                // The logo sits at a fixed point. Any exception, such as a null logo, is swallowed
                // so the spinner still draws.
                g.drawImage(logoImage, 110, 65, Graphics.VCENTER | Graphics.HCENTER);
            } catch (Exception ex) {
            }
            // The spinner paints relative to (20, height/2); the translation is undone right
            // after, so the clip restore below stays in canvas coordinates.
            g.translate(20, height / 2);
            loadingAnimation.paint(g);
            g.translate(-20, -(height / 2));
        }
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    protected void pointerPressed(int xx, int yy) {
        statusText = "Pointer Pressed";
        x = xx;
        y = yy;
        // The bounds are inclusive and use the rectangle from the last paint; a point inside opens
        // the ad link.
        if ((x >= adImageX && x <= adImageX + adImageWidth)
                && (y >= adImageY && y <= adImageY + adImageHeight)) {
            openAdLink();
        }
        repaint();
    }

    protected void pointerReleased(int xx, int yy) {
        statusText = "Pointer Released";
        x = xx;
        y = yy;
        repaint();
    }

    protected void keyReleased(int key) {
    }

    protected void keyPressed(int keyCode) {
        // Selection takes two steps: LEFT or RIGHT records a choice, and FIRE acts on it.
        // gameAction starts at 0, so FIRE with no prior choice skips the ad.
        int action = this.getGameAction(keyCode);
        switch (action) {
            case LEFT:
                gameAction = 2;
                break;
            case RIGHT:
                gameAction = 1;
                break;
            case FIRE:
                // 1 (chosen with RIGHT) opens the ad, anything else skips it
                if (gameAction == 1) {
                    openAdLink();
                } else {
                    cancelAd();
                }
                break;
        }
        repaint();
    }

    /**
     * return the previous screen
     * 
     */
    void returnToPrevious() {
        // Ends the loading loop in run(). If no previous screen was recorded, the display is left
        // as it is.
        stage = 0;
        if (previousDisplayable != null) {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
    }

    // Stretches the image to the canvas size, first horizontally, then vertically
    private Image scaleImage(Image img) {
        // Nearest-neighbour stretch in 16.16 fixed point, done in two passes: columns into altimg,
        // then rows into outimg.
        int src_width = img.getWidth();
        int src_height = img.getHeight();
        int out_width = width;
        int out_height = height;
        Image altimg = Image.createImage(out_width, src_height);
        Graphics altg = altimg.getGraphics();
        // Source pixels per output pixel, in 16.16 form; for example, 120 source px onto 240
        // output px gives (120<<16)/240 = 32768, which is 0.5. Starting at half a step samples the
        // centre of each source pixel.
        int step = (int) ((long) (src_width << 16) / out_width);
        int idx_x = step / 2;
        for (int x = 0; x < out_width; x++) {
            altg.setClip(x, 0, 1, src_height);
            // Clips to one output column and shifts the source so that column idx_x>>16 lands on
            // x; for example, at x=3, idx_x = 16384 + 3*32768 = 114688, so source column 1 is
            // drawn at column 3.
            altg.drawImage(img, x - (idx_x >> 16), 0, Graphics.LEFT | Graphics.TOP);
            idx_x += step;
        }
        // The second pass scales rows the same way, reading from the column-scaled image.
        Image outimg = Image.createImage(out_width, out_height);
        Graphics outg = outimg.getGraphics();
        step = (int) ((long) (src_height << 16) / out_height);
        int idx_y = step / 2;
        for (int y = 0; y < out_height; y++) {
            outg.setClip(0, y, out_width, 1);
            outg.drawImage(altimg, 0, y - (idx_y >> 16), Graphics.LEFT | Graphics.TOP);
            idx_y += step;
        }
        return outimg;
    }

    /**
     * Ad images animation Thread
     * 
     */
    public void run() {
        try {
            // Runs in one of two modes. While the ad is not ready it repaints every 100 ms until
            // stage leaves 1. When the ad is ready with an image, it plays the decoder's GIF
            // frames, each for its own delay, until opening turns false. Every exception is
            // swallowed, which ends the thread quietly.
            if (adReady == false && stage == 1) {
                while (stage == 1) {
                    try {
                        repaint();
                        synchronized (this) {
                            // wait(100) serves as an interruptible sleep, which is why the canvas
                            // monitor must be held here.
                            this.wait(100);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (adReady == true && null != adLoader && getInstance().adLoader.getImage() != null) {
                while (opening == true) {
                    int frameCount = adLoader.gifDecoder.getFrameCount();
                    for (int j = 0; j < frameCount; j++) {
                        adLoader.setImage(adLoader.gifDecoder.getFrameImage(j));
                        int delayMS = adLoader.gifDecoder.getDelay(j);
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(delayMS);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reset all components
     * 
     */
    private void clear() {
        // clear() is called on the singleton, so both assignments refer to the same field.
        getInstance().adItems = null;
        adItems = new Vector(2);
        /* reset previous ad */
        adReady = false;
    }

    /**
     * Preset user notification to calls
     * 
     */
    public static void applyConfig(AdListener adListener) {
        // Does nothing if either the listener or the loader is null.
        if (null != adListener && null != getInstance().adLoader) {
            getInstance().adLoader.setListener(adListener);
        }
    }
}
