package app.catalog;

import org.json.JSONObject;

/**
 * Runs loadInstruments off the thread that delivered the response.
 */
class InstrumentTask implements Runnable {

    final JSONObject object;
    final InstrumentListener listener;

    InstrumentTask(InstrumentListener instrumentsListener, JSONObject jsonObject) {
        this.listener = instrumentsListener;
        this.object = jsonObject;
    }

    public void run() {
        listener.catalogLoader.loadInstruments(listener.context, object, listener.callback);
    }
}
