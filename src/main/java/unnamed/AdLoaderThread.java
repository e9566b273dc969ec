/*
 * Downloads an ad on its own thread. It sets the AdLoader to mode 2 for full screen or mode 1
 * otherwise, then handles the response. On any exception it marks the loader failed and tells the
 * listener.
 */
package unnamed;

/**
 * Separates ad download in new thread.
 * 
 */
class AdLoaderThread extends Thread {

    private final AdLoader adLoader;
    /**
     * true selects mode 2, false mode 1
     */
    private final boolean fullScreen;

    AdLoaderThread(AdLoader adLoader, boolean fullScreen) {
        this.adLoader = adLoader;
        this.fullScreen = fullScreen;
    }

    public void run() {
        try {
            if (!fullScreen) {
                AdLoader.setMode(adLoader, 1);
            } else {
                AdLoader.setMode(adLoader, 2);
            }
            AdLoader.handleResponseFor(adLoader, fullScreen);
        } catch (Exception ex) {
            // Status 1 marks failure; notifyWaiter() then frees the thread blocked in
            // AdCanvas.show().
            AdLoader.setStatus(adLoader, 1);
            if (null != AdLoader.getListenerOf(adLoader)) {
                /* Callback Failed */
                AdLoader.getListenerOf(adLoader).onAdFailed();
            }
            AdCanvas.getInstance().notifyWaiter();
        }
    }
}
