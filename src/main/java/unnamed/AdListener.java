package unnamed;

/**
 * Receives the events of an ad
 */
public interface AdListener {

    /**
     * Called when an ad arrives; a failed ad gets onAdFailed instead.
     */
    void onAdReceived();

    void onAlternateAdReceived();

    void onAdFailed();

    void onAdClicked();

    void onAdSkipped();
}
