package app.popup.callback;

/**
 * SaveElementDialog's answer: a new element, an overwrite, or nothing.
 */
public interface SaveCallback {
    void onSave(String name, String author);

    void onUpdate(String name, String author);

    void onCancel();
}
