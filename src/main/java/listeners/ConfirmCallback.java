package listeners;

/**
 * The choices of a MessageDialog: its two option buttons and its cancel button. Each caller puts
 * its own action on each option.
 */
public interface ConfirmCallback {
    void onOption1();

    void onOption2();

    void onCancel();
}
