package fonts;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for androidx.core.provider.CalleeHandler, which the library keeps package-private.
 */
class CalleeHandler {

    /**
     * A handler on the calling thread's looper, or on the main looper when the caller has none.
     */
    static Handler create() {
        return Looper.myLooper() == null ? new Handler(Looper.getMainLooper()) : new Handler();
    }
}
