package app.catalog;

import org.json.JSONObject;

/**
 * Runs loadRhythms off the thread that delivered the response.
 */
class RhythmTask implements Runnable {

    final JSONObject object;
    final RhythmListener listener;

    RhythmTask(RhythmListener rhythmsListener, JSONObject jsonObject) {
        this.listener = rhythmsListener;
        this.object = jsonObject;
    }

    public void run() {
        listener.catalogLoader.loadRhythms(listener.context, object, listener.callback);
    }
}
