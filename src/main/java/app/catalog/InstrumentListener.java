/*
 * Receives a successful Volley response for the instrument list and starts a new thread running
 * InstrumentTask. Parsing and the database writes in CatalogLoader.loadInstruments therefore
 * happen off the thread that delivers the response.
 */
package app.catalog;

import android.content.Context;

import org.json.JSONObject;

import callback.UpdateCallback;

import com.android.volley.Response;

class InstrumentListener implements Response.Listener<JSONObject> {

    final CatalogLoader catalogLoader;
    final Context context;
    final UpdateCallback callback;

    InstrumentListener(CatalogLoader catalogLoader, Context context, UpdateCallback updateCallback) {
        this.catalogLoader = catalogLoader;
        this.context = context;
        this.callback = updateCallback;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        new Thread(new InstrumentTask(this, jsonObject)).start();
    }
}
