package fonts;

/**
 * Receives the result of a typeface fetch. Stands in for androidx.core.provider's
 * CallbackWithHandler, which the library keeps package-private and which takes its own result type.
 */
interface FontResultCallback {
    void onTypefaceResult(TypefaceLoader.FontResult result);
}
