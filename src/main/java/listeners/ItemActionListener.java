package listeners;

/**
 * The actions of a library row, each given the row's index in the list.
 */
public interface ItemActionListener {
    void onItemSelected(int index);

    void onMidiExport(int index);

    void onWavExport(int index);

    void onMp3Export(int index);

    void onItemPreview(int index);

    void onItemDelete(int index);
}
