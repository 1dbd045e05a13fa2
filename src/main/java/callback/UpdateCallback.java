package callback;

/**
 * Result of the instrument list update: 0 new instruments stored, 1 nothing new, 2 failed.
 */
public interface UpdateCallback {

    void onResult(int result);
}
