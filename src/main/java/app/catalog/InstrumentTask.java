/*
 * Runnable that passes the stored response, together with the listener's context and callback, to
 * CatalogLoader.loadInstruments on whatever thread runs it.
 */
package app.catalog;

import org.json.JSONObject;

class InstrumentTask implements Runnable {

    final JSONObject response;
    final InstrumentListener listener;

    InstrumentTask(InstrumentListener listener, JSONObject response) {
        this.listener = listener;
        this.response = response;
    }

    public void run() {
        listener.catalogLoader.loadInstruments(listener.context, response, listener.callback);
    }
}
