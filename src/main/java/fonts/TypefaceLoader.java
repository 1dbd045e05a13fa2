package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.Columns;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

/**
 * Loads typefaces through a shared cache and merges concurrent async requests for the same cache
 * key, so at most one async fetch per key is in flight at a time.
 */
class TypefaceLoader {

    /**
     * Holds either a typeface with status 0 or a null typeface with a non-zero status. isSuccess
     * looks only at the status.
     */
    final static class FontResult {
        final int statusCode;
        final Typeface typeface;
        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            statusCode = FontRequestCallback.RESULT_OK;
        }
        FontResult(int statusCode) {
            typeface = null;
            this.statusCode = statusCode;
        }
        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return statusCode == FontRequestCallback.RESULT_OK;
        }
    }

    /**
     * Single background thread shared by getFont and by getFontAsync when no executor is passed,
     * so these fetches run one after another.
     */
    private static final ExecutorService executor =
            FontExecutors.createThreadPool("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND,
                    10000);

    static final LruCache<String, Typeface> cache = new LruCache<>(16);

    /**
     * Maps a cache key to the replies waiting on an in-flight async fetch, guarded by lock. A key
     * is present only while its fetch is running.
     */
    static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingCallbacks =
            new SimpleArrayMap<>();

    static final Object lock = new Object();

    /**
     * For an identifier of "abc" and style 2 the key is "abc-2", so the same request in another
     * style is fetched and cached separately.
     */
    private static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Converts the status of a font family result into a status code for {@link FontResult}
     */
    @SuppressLint("WrongConstant")
    private static int resultToStatusCode(FontFamilyResult result) {
        switch (result.getStatusCode()) {
            // Null or empty fonts give 1. Otherwise the first font with a non-zero code decides:
            // codes {0, 5, -2} give 5 and {0, -4} give -3. All zeros give 0.
            case FontFamilyResult.STATUS_OK:
                FontInfo[] fonts = result.getFonts();
                if (fonts == null || fonts.length == 0) {
                    return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                }
                for (FontInfo font : fonts) {
                    if (font.getResultCode() != Columns.RESULT_CODE_OK) {
                        int resultCode = font.getResultCode();
                        return resultCode < 0
                                ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR
                                : resultCode;
                    }
                }
                return FontRequestCallback.RESULT_OK;
            case FontFamilyResult.STATUS_WRONG_CERTIFICATES:
                return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
            default:
                return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
    }

    /**
     * Runs on whichever thread calls it. Only a successful typeface is cached. Failures are not,
     * so the next call for the key queries the provider again.
     */
    static FontResult fetchFont(String cacheKey, Context context, FontRequest request, int style) {
        // Check the cache first
        Typeface cachedTypeface = cache.get(cacheKey);
        if (cachedTypeface != null) {
            return new FontResult(cachedTypeface);
        }

        // Query the font provider
        FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package is reported as -1.
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }

        int statusCode = resultToStatusCode(result);
        if (statusCode != FontRequestCallback.RESULT_OK) {
            return new FontResult(statusCode);
        }
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, result.getFonts(),
                style);
        if (typeface != null) {
            cache.put(cacheKey, typeface);
            return new FontResult(typeface);
        }
        // The provider answered, but building the typeface gave null.
        return new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }

    /**
     * On a cache hit the receiver is called on the calling thread and the typeface is returned.
     * Otherwise null is returned and the receiver is called later through the callback task.
     */
    static Typeface getFontAsync(final Context context, final FontRequest request,
                                 final int style, Executor executor,
                                 final FontResultCallback receiver) {
        final String cacheKey = createCacheKey(request, style);

        // Check if the font is in the cache first
        final Typeface typeface = cache.get(cacheKey);
        if (typeface != null) {
            receiver.onTypefaceResult(new FontResult(typeface));
            return typeface;
        }

        final Consumer<FontResult> replyCallback = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                // The callback task passes null when the callable throws.
                if (result == null) {
                    result = new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                }
                receiver.onTypefaceResult(result);
            }
        };

        // The check and the insert share one lock, so two threads asking for the same key can't
        // both start a fetch.
        synchronized (lock) {
            // Check if we have a pending request for this font
            ArrayList<Consumer<FontResult>> pendingReplies =
                    pendingCallbacks.get(cacheKey);
            if (pendingReplies != null) {
                // Schedule this reply to be called when the current request completes, then return
                // null
                pendingReplies.add(replyCallback);
                return null;
            }

            // Create the pending reply list, and add the reply callback to it
            pendingReplies = new ArrayList<>();
            pendingReplies.add(replyCallback);
            pendingCallbacks.put(cacheKey, pendingReplies);
        }

        // The following callables and callbacks represent the typical flow for a new
        // font entry being fetched
        final Callable<FontResult> fontCallable = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                try {
                    // Catches Throwable rather than only Exception, so even an Error yields a
                    // result and the key still leaves pendingCallbacks.
                    return fetchFont(cacheKey, context, request, style);
                } catch (Throwable t) {
                    return new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                }
            }
        };

        final Consumer<FontResult> reply = new Consumer<FontResult>() {
            @Override
            public void accept(final FontResult result) {
                // Remove the pending replies (added from above) from the global pending
                // map, and iterate over them to notify them all of the result
                final ArrayList<Consumer<FontResult>> reserved;
                synchronized (lock) {
                    reserved = pendingCallbacks.get(cacheKey);
                    if (reserved == null) {
                        // The pending reply list no longer exists, so return
                        return;
                    }
                    // The key is removed before notifying, so a caller arriving afterwards starts
                    // a new fetch or hits the cache instead of joining a finished list.
                    pendingCallbacks.remove(cacheKey);
                }
                // Replies run outside the lock, so other threads can register or start requests
                // meanwhile.
                for (int i = 0; i < reserved.size(); i++) {
                    reserved.get(i).accept(result);
                }
            }
        };

        // The pending list must exist before the task is submitted, because the reply looks it up
        // by key and returns silently if it is gone.
        FontExecutors.executeWithCallback(
                executor == null
                        ? TypefaceLoader.executor
                        : executor, fontCallable, reply);
        // Since we are async, return null indicating we don't have the font yet
        return null;
    }

    static Typeface getFont(Context context, FontRequest request, final FontResultCallback receiver,
                            final int style, final int timeoutInMillis) {
        final String cacheKey = createCacheKey(request, style);

        // First check if we have the matching typeface in the cache, if yes return it
        final Typeface typeface = cache.get(cacheKey);
        if (typeface != null) {
            receiver.onTypefaceResult(new FontResult(typeface));
            return typeface;
        }

        // A timeout of -1 means the font is fetched on the calling thread
        if (timeoutInMillis == -1) {
            FontResult fontResult = fetchFont(cacheKey, context, request, style);
            receiver.onTypefaceResult(fontResult);
            return fontResult.typeface;
        }

        final Callable<FontResult> fontCallable = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFont(cacheKey, context, request, style);
            }
        };

        // A timed-out fetch is not cancelled. It keeps running on the shared executor, and a later
        // success still fills the cache. This callable catches nothing, so other failures from
        // fetchFont surface as RuntimeException.
        try {
            FontResult result = FontExecutors.awaitWithTimeout(executor, fontCallable,
                    timeoutInMillis);
            receiver.onTypefaceResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            // Thread interrupted or the request timed out; both cases are reported with the
            // same status code
            receiver.onTypefaceResult(
                    new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
            return null;
        }
    }
}
