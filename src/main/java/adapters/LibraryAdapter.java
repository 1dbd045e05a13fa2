/*
 * Binds the library list to rows and sends each row's taps to the ItemActionListener by the row's
 * adapter position. Click handlers are attached once per holder in onCreateViewHolder and read the
 * position only when a tap happens, so a recycled row reports the item it currently shows.
 * onBindViewHolder only sets texts, colors and visibility from the InstrumentBase flags. The
 * adapter keeps the caller's list object itself, so changes made to that list show up after
 * refresh.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bridelin.rhythmcreator.R;

import java.util.List;

import app.rhythm.InstrumentBase;
import app.rhythm.Rhythm;
import listeners.ItemActionListener;

/**
 * The library's rows. A row shows the item's name, whether it is downloaded, the pro mark, the
 * progress of a running download or export, and a play control that reads stop while the item
 * plays. Downloaded rhythms also get the MIDI, WAV and MP3 export controls, and the user's own
 * rhythms a delete control. The "request" row only opens the request dialog.
 */
public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.RowHolder> {
    private final Context context;
    private final List<InstrumentBase> items;
    private final ItemActionListener listener;

    public LibraryAdapter(Context context, List<InstrumentBase> items, ItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Rebinds every row from the current list and item flags; the adapter tracks no per-item
     * changes, so this is how updates reach the screen.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.row_mu_ui_library, parent, false);
        RowHolder holder = new RowHolder(row);
        row.setOnClickListener(v -> {
            // The position is read when the tap happens; NO_POSITION means the holder is not bound
            // to an item at that moment, so the tap is dropped.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            // A tap on the request row goes to onItemPreview rather than onItemSelected; its play
            // control is hidden, so this tap is the row's only action.
            if (items.get(index).getIdentifier().equals("request")) listener.onItemPreview(index);
            else listener.onItemSelected(index);
        });
        // Each control reports the holder's current position, so one set of listeners serves
        // whatever item the holder is later bound to.
        holder.play.setOnClickListener(v -> listener.onItemPreview(holder.getAdapterPosition()));
        holder.midi.setOnClickListener(v -> listener.onMidiExport(holder.getAdapterPosition()));
        holder.wav.setOnClickListener(v -> listener.onWavExport(holder.getAdapterPosition()));
        holder.mp3.setOnClickListener(v -> listener.onMp3Export(holder.getAdapterPosition()));
        holder.delete.setOnClickListener(v -> listener.onItemDelete(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int index) {
        InstrumentBase item = items.get(index);
        boolean request = item.getIdentifier().equals("request");
        // An item with three slots counts as a rhythm, and the delete check below casts to Rhythm
        // only when this test passes.
        boolean rhythm = item.getSlotCount() == 3;
        holder.name.setText(item.getName());

        holder.state.setVisibility(request ? View.GONE : View.VISIBLE);
        // The downloaded flag picks both the text and its color; the request row still gets them,
        // but the view stays hidden.
        holder.state.setText(item.isDownloaded() ? R.string.libDownloaded : R.string.libNotDownloaded);
        holder.state.setTextColor(ContextCompat.getColor(context,
                item.isDownloaded() ? R.color.libDownloaded : R.color.libNotDownloaded));
        holder.pro.setVisibility(!request && item.isVersionPro() ? View.VISIBLE : View.GONE);

        // The bar shows only for items flagged custom, and its value is whatever getPosition
        // holds, read against the ProgressBar's maximum.
        holder.progress.setVisibility(item.isCustom() ? View.VISIBLE : View.GONE);
        holder.progress.setProgress(item.getPosition());

        holder.play.setVisibility(request ? View.GONE : View.VISIBLE);
        // isLocked alone decides the label: a locked item shows stop, any other shows play.
        holder.play.setText(item.isLocked() ? R.string.libStop : R.string.libPlay);

        // One visibility value drives all three export buttons, so they always appear or hide
        // together, and only for a downloaded rhythm.
        int export = !request && rhythm && item.isDownloaded() ? View.VISIBLE : View.GONE;
        holder.midi.setVisibility(export);
        holder.wav.setVisibility(export);
        holder.mp3.setVisibility(export);
        // The && chain stops before the cast unless the item passed the rhythm test; with the
        // constant first, a null origin counts as not own.
        boolean own = !request && rhythm && "own".equals(((Rhythm) item).getOrigin());
        holder.delete.setVisibility(own ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the row's views once per inflated row, so binding makes no findViewById calls.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;
        final TextView pro;
        final ProgressBar progress;
        final Button play;
        final Button midi;
        final Button wav;
        final Button mp3;
        final Button delete;

        RowHolder(View row) {
            super(row);
            name = row.findViewById(R.id.libName);
            state = row.findViewById(R.id.libState);
            pro = row.findViewById(R.id.libPro);
            progress = row.findViewById(R.id.libProgress);
            play = row.findViewById(R.id.libPlay);
            midi = row.findViewById(R.id.libMidi);
            wav = row.findViewById(R.id.libWav);
            mp3 = row.findViewById(R.id.libMp3);
            delete = row.findViewById(R.id.libDelete);
        }
    }
}
