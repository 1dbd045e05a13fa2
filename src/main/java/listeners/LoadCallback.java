package listeners;

import java.util.List;

import app.rhythm.InstrumentBase;

/**
 * The stages of a library load, called on the UI thread.
 */
public interface LoadCallback {
    void onLoadStarted();

    void onLoadProgress(int count);

    void onLoaded(List<InstrumentBase> items);
}
