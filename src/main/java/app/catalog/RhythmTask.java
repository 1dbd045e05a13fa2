/*
 * Runnable that passes the stored response, with the listener's context and callback, to
 * CatalogLoader.loadRhythms on the thread running it.
 */
package app.catalog;

import org.json.JSONObject;

class RhythmTask implements Runnable {

    final JSONObject response;
    final RhythmListener listener;

    RhythmTask(RhythmListener listener, JSONObject response) {
        this.listener = listener;
        this.response = response;
    }

    public void run() {
        listener.catalogLoader.loadRhythms(listener.context, response, listener.callback);
    }
}
