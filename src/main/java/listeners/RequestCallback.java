package listeners;

/**
 * The outcome of a RhythmRequestDialog: the request text and link that were sent, or cancel.
 */
public interface RequestCallback {
    void onRequest(String request, String link);

    void onCancel();
}
