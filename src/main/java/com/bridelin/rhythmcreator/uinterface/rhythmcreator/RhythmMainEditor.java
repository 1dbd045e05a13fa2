/*
 * Edits a rhythm as a grid with one row of PianoKeyView cells per instrument and totnum cells per
 * bar across all bars, shown beside a column of instrument icons and under a ruler with start and
 * end markers. loadElement must run first: it sets the activity and settings, loads or sizes the
 * Rhythm, and builds the rows and grid through reloadInstrumentRows and rebuildGrid. Taps, drags
 * and long presses toggle cells and feed the AudioPlayer, and saveGridState copies the active
 * cells into the Rhythm before playback or saving. Player callbacks move the loop overlay and the
 * scroll, and three scroll views mirror each other.
 */
package com.bridelin.rhythmcreator.uinterface.rhythmcreator;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.Activity_mc_ui_rhythm;
import com.bridelin.rhythmcreator.uinterface.common.components.BidirectionalScrollView;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;
import com.bridelin.rhythmcreator.uinterface.musiccreator.MusicEditorRuler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.AdTracker;
import app.audio.AudioPlayer;
import app.audio.PlaybackListener;
import app.popup.ShareDialog;
import app.popup.VolumeDialog;
import listeners.DialogManager;
import listeners.VolumeDialogListener;
import app.rhythm.ChordTable;
import app.rhythm.Instrument;
import app.rhythm.MelodyBase;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrument;
import app.rhythm.RhythmInstrumentChannel;
import app.rhythm.RhythmInstrumentList;
import drag.DragShadow;
import overlay.LoopOverlay;
import app.rhythm.ui.NotePressedListener;
import app.rhythm.ui.PianoKeyView;
import app.rhythm.ui.RhythmIconControlView;
import app.rhythm.ui.RowEventListener;
import app.rhythm.ui.RowGridDrawable;
import app.rhythm.util.AppSettings;
import app.rhythm.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Componente de interfaz principal para el editor de ritmos.<br>
 */
public class RhythmMainEditor extends LinearLayout implements PlaybackListener, NotePressedListener, RowEventListener {
    static final String TAG = RhythmMainEditor.class.getSimpleName();

    // Controladores
    final LinearLayout keysContainer;
    /**
     * Cells are stored row by row, so a cell's child index is row × (totnum × bars) + column, as
     * getNoteView computes.
     */
    private final GridLayout grid;
    private final MusicEditorRuler ruler;
    private final ImageButton addMoreButton;
    private final ImageButton removeButton;
    private final ImageButton addRowButton;
    private final LinearLayout addRemoveColumn;
    private final AudioPlayer audioPlayer;
    /**
     * Set as the grid's foreground; it draws the playback start and end and the moving playhead.
     */
    private final LoopOverlay loopOverlay;

    // Configuracion de la vista
    private final boolean autoScroll;

    // Objetos logicos usados por el control
    RhythmInstrumentList instrumentRoll;
    /**
     * Declared as MelodyBase but cast to Rhythm throughout; loadElement and setMusicalElement only
     * ever store a Rhythm.
     */
    private MelodyBase musicalElement;
    /**
     * The final cell of the last instrument row built by rebuildGrid; onPosition clamps the
     * playhead to its right edge.
     */
    private PianoKeyView lastNoteView;
    Context themeContext;
    AppSettings rhythmConfig;

    /**
     * Null until loadElement runs, which is why the player callbacks check it before posting to
     * the UI thread.
     */
    Activity_mc_ui_rhythm activity;

    private boolean loopLinesEnabled;

    // Scrolls sincronizados
    private HorizontalScrollView rulerScroll;
    private BidirectionalScrollView mainScroll;
    private ScrollView keysScroll;

    /**
     * These listeners are fields so that each one can detach the others and put them back while it
     * mirrors a scroll.
     */
    View.OnScrollChangeListener mainScrollListener;
    View.OnScrollChangeListener keysScrollListener;
    View.OnScrollChangeListener rulerScrollListener;
    /**
     * The last ACTION_DOWN point recorded by touchListener, used as the touch point of the drag
     * shadow.
     */
    private PointF touchPoint;
    /**
     * Display width in pixels, read in the constructor; onPosition uses a third of it as the
     * autoscroll threshold.
     */
    int screenWidth = 0;
    /**
     * A copy of the note being dragged; it is set in onDragStarted and cleared when a drop lands.
     */
    RhythmInstrument draggedNote;


    @Override
    public void onPlaybackPause(long frame) {
    }

    @Override
    public void onAbort(long frame) {
        // Posted with runOnUiThread so the activity is updated on the UI thread; the activity
        // receives state 3.
        if (activity != null) activity.runOnUiThread(() ->
                activity.onPlaybackStateChanged(3));
    }

    @Override
    public void onPlaybackStart() {
        scrollToPlaybackStart();
    }

    @Override
    public void onLoop(long frame, int loopCount) {
        // On each loop the view jumps back to the playback start, at position size times
        // beatNumerator times playbackStart pixels, as scrollToPlaybackStart puts it.
        if (activity != null) activity.runOnUiThread(() -> {
            float x = AppUtils.getPositionSize(getContext(), rhythmConfig.mode) * rhythmConfig.beatNumerator * ruler.getPlaybackStart();
            // For example, a position size of 40, beatNumerator 4 and start 3 scroll to x 480, and
            // the vertical scroll is kept.
            mainScroll.scrollTo((int) x, mainScroll.getScrollY());
        });
    }

    public void scrollContentBy(int dx, int dy) {
        mainScroll.scrollBy(dx, dy);
    }

    @Override
    public void onNoteTapped(PianoKeyView noteView) {
        markUserEdit();
        // An active tapped cell is treated as a new note: it takes the last used volume, is
        // previewed, stretches the playback end and joins any running playback. An inactive cell
        // is removed through deactivateNote.
        if (noteView.isActive()) {
            // The last volume picked in a volume dialog (see onNoteLongPressed) is applied to
            // every newly placed note.
            if (noteView.getRhythmInstrument().getVolume() != rhythmConfig.lastVolumeUsedRhythm) {
                noteView.getRhythmInstrument().setVolume(rhythmConfig.lastVolumeUsedRhythm);
            }

            // playNoteOnce only sounds while the player is stopped and playDynamicSound only acts
            // while it runs, so exactly one of the two takes effect.
            playNoteOnce(noteView.getRhythmInstrument());
            extendPlaybackEnd(false);
            playDynamicSound(noteView.getRhythmInstrument());
            // Spinners are disabled once any cell is active; deactivateNote enables them again
            // when the last one goes.
            if (hasActiveNotes())
                activity.setSpinnersEnabled(false);
        } else {
            deactivateNote(noteView);
        }
    }

    /**
     * Plays a one-shot preview only while sequenced playback is stopped, with volume scaled by the
     * instrument gain; for example, 0.5 with gain 1.2 plays at 0.6. Returns whether it played, and
     * returns false after a reported exception.
     */
    public boolean playStaticNote(Instrument instrument, float volume) {
        boolean playing = false;
        try {
            if (audioPlayer != null && !audioPlayer.isRunning()) {
                double finalVolume = volume * instrument.getGain();
                audioPlayer.playClip(instrument.getIdInstrument(), (float) finalVolume);
                playing = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 8");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al reproducir nota estatica. Pailas! " + e.getMessage());
        }
        return playing;
    }

    public boolean playNoteOnce(RhythmInstrument ri) {
        double volume = ri.getVolume();
        // The note is matched to its Instrument through the roll, and its own stored volume is
        // used.
        Instrument instrument = instrumentRoll.findInstrument(ri);
        return playStaticNote(instrument, (float) volume);
    }

    /**
     * Adds the note to the sequence that is already playing; it does nothing when the player is
     * stopped.
     */
    private void playDynamicSound(RhythmInstrument ri) {
        try {
            if (audioPlayer != null && audioPlayer.isRunning()) {
                Instrument instrument = instrumentRoll.findInstrument(ri);
                audioPlayer.playSegment(ri, instrument);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 9");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al adicionar sonido dinamico. Pailas! " + e.getMessage());
        }
    }

    /**
     * The counterpart of playDynamicSound: it takes the note out of running playback and does
     * nothing when the player is stopped.
     */
    private void removeDynamicSound(RhythmInstrument ri) {
        try {
            if (audioPlayer != null && audioPlayer.isRunning()) {
                Instrument instrument = instrumentRoll.findInstrument(ri);
                audioPlayer.removeNote(ri, instrument);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 10");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al adicionar sonido dinamico. Pailas! " + e.getMessage());
        }
    }

    /**
     * Wires the add and remove bar buttons, the add-row button and ruler marker drags; the
     * constructor calls it once.
     */
    public void initButtons() {
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColumns(1);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeColumns(1);
            }
        });

        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddRowPressed();
            }
        });

        ruler.setRulerIndicatorListener((pos, touchX, marker) -> onRulerIndicatorMoved(pos, touchX, marker));
    }

    /**
     * Nothing happens, including edge scrolling, when audioPlayer is null.
     */
    private void onRulerIndicatorMoved(int pos, float touchX, int marker) {
        if (audioPlayer != null) {
            // Marker 1 moves the playback start and marker 2 moves the playback end. The player is
            // re-seeked with the new range.
            if (marker == 1) {
                rhythmConfig.setPlaybackStartPosition(pos);
                audioPlayer.seek(rhythmConfig.bpm, pos, ruler.getPlaybackEnd());
            } else if (marker == 2) {
                rhythmConfig.setPlaybackEndPosition(pos);
                audioPlayer.seek(rhythmConfig.bpm, ruler.getPlaybackStart(), pos);
            }
            // The overlay is refreshed from the ruler's values after either marker moves, not from
            // pos alone.
            updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());

            // Reubicar el contenido
            Rect grBounds = new Rect();
            ruler.getGlobalVisibleRect(grBounds);
            // The content scrolls when the dragged indicator comes within the gap of either edge
            // of the ruler, moving twice the overshoot. For example, with right 1000, gap 50 and
            // touch 980, dx is 30, so it scrolls by 60. dx is cast to int before doubling.
            float dx = touchX - (grBounds.right - getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
            if (dx > 0) mainScroll.scrollBy((int) dx * 2, 0);
            // At the left edge, with left 0, gap 50 and a touch at 20, dx is -30, so the view
            // scrolls by -60.
            dx = touchX - (grBounds.left + getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
            if (dx < 0) mainScroll.scrollBy((int) dx * 2, 0);
        }
    }

    /**
     * The player is re-seeked over the current ruler range at the new tempo.
     */
    public void setPlaybackBpm(int bpm) {
        if (audioPlayer != null) {
            audioPlayer.seek(bpm, ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        }
    }

    /**
     * Scans every grid child in index order, so the result is row by row; an empty grid gives an
     * empty list. Each child is cast to PianoKeyView.
     */
    public List<PianoKeyView> getActiveNotesViews() {
        List<PianoKeyView> notesViews = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            PianoKeyView noteComponent = (PianoKeyView) grid.getChildAt(i);
            if (noteComponent.isActive()) {
                notesViews.add(noteComponent);
            }
        }
        return notesViews;
    }

    public boolean hasActiveNotes() {
        return getActiveNotesViews().size() > 0;
    }

    /**
     * Returns screen x, screen y, width and height, in that order.
     */
    public int[] getAddRowImageButtonPosition() {
        int[] location = new int[2];
        addRowButton.getLocationOnScreen(location);
        return new int[]{location[0], location[1], addRowButton.getWidth(), addRowButton.getHeight()};
    }

    public GridLayout getGridLayout() {
        return grid;
    }

    public void onAddRowPressed() {
        // The picker receives the current instrument identifiers. Non-pro users who already have
        // three or more rows also get an interstitial.
        String[] instruments = getInstrumentsIdnames();
        activity.openInstrumentPicker(getInstrumentsIdnames());
        if (!rhythmConfig.proVersion && instruments.length >= 3) {
            activity.showInterstitial();
        }
    }

    /**
     * The order follows instrumentRoll.getInstruments(), which is the row order.
     */
    public String[] getInstrumentsIdnames() {
        List<Instrument> currentInstruments = instrumentRoll.getInstruments();
        String[] instruments = new String[currentInstruments.size()];
        int index = 0;
        for (Instrument ins : currentInstruments) {
            instruments[index++] = ins.getIdentifier();
        }
        return instruments;
    }

    /**
     * A name that fails to load adds nothing, and exceptions are logged rather than thrown.
     */
    public void addInstrumentById(String idname) {
        try {
            Instrument item = new Instrument();
            item.setIdentifier(idname);
            if (item.loadByName(getContext())) {
                addInstrumentRow(item);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error adicionando fila: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * instrumentRoll.add returns the position of the new row, and the icon is inserted at that
     * same index so the icons line up with the grid rows. The grid is then rebuilt at the current
     * bar count, which carries existing active cells across.
     */
    public void addInstrumentRow(Instrument instrument) throws Exception {
        int itemWidth = (int) getResources().getDimension(R.dimen.rc_icons_width);
        int itemHeight = (int) getResources().getDimension(R.dimen.rc_icons_height);

        RhythmIconControlView item = new RhythmIconControlView(getContext());
        item.setImageDrawable(instrument.loadIcon(themeContext));
        int index = instrumentRoll.add(instrument, item);
        keysContainer.addView(item, index, new ViewGroup.LayoutParams(itemWidth, itemHeight));
        ((Rhythm) musicalElement).setInstruments(instrumentRoll.getInstruments());

        // Adicionar el accent con volumen por defecto
        RhythmInstrumentChannel accent = new RhythmInstrumentChannel();
        // This channel only carries the rhythm and instrument ids for preloading; the Rhythm's
        // accents are taken from instrumentRoll.getChannels().
        accent.setRhythmId(musicalElement.getId());
        accent.setInstrumentId(instrument.getId());
        ((Rhythm) musicalElement).setAccents(instrumentRoll.getChannels());

        // Asegurarse de que el instrumento quede precargado
        audioPlayer.prepareItemWithListener(instrument, accent);

        // Reconstruir la grilla
        int numCompasses = ruler.getNumCompasses();
        rebuildGrid(numCompasses);

    }

    /**
     * Rebuilds the roll and the icon column from the Rhythm's instruments, falling back to the
     * default list when there are none. Each row's volume, mute and solo are restored from its
     * saved channel when one exists. Errors are reported and logged, not thrown.
     */
    private void reloadInstrumentRows() {
        try {
            keysContainer.removeAllViews();
            List<Instrument> currentInstruments = ((Rhythm) musicalElement).getInstruments();
            if (currentInstruments == null || currentInstruments.size() == 0) {
                currentInstruments = RhythmInstrumentList.loadInstruments(getContext());
            }
            audioPlayer.prepareAll(currentInstruments);
            instrumentRoll = new RhythmInstrumentList();
            instrumentRoll.setListener(this);

            int itemWidth = (int) getResources().getDimension(R.dimen.rc_icons_width);
            int itemHeight = (int) getResources().getDimension(R.dimen.rc_icons_height);
            Rhythm rh = (Rhythm) musicalElement;

            // Crear y populate las instrument rows
            for (Instrument instrument : currentInstruments) {
                RhythmInstrumentChannel accent = rh.getAccentByInstrument(instrument.getId());
                RhythmIconControlView item = new RhythmIconControlView(getContext());
                item.setImageDrawable(instrument.loadIcon(getContext()));
                if (accent != null) {
                    // A saved channel volume of 0.8 shows as 80 on the icon.
                    item.setVolume((int) (accent.getVolume() * 100));
                    item.setMuted(accent.isMute());
                    item.setSolo(accent.isSolo());
                }
                instrumentRoll.addInstrument(instrument, item, accent);
            }
            // Aplicar el mapeo

            for (RhythmInstrumentList.RhythmEntry entry : instrumentRoll.getEntries()) {
                keysContainer.addView(entry.listener, new ViewGroup.LayoutParams(itemWidth, itemHeight));
            }
            int numCompasses = ruler.getNumCompasses();
            // A saved element (id > 0) is sized up to whole bars: size 40 with bar length 16 gives
            // 2 bars plus 1 for the remainder, so 3. The playback end then moves to the element's
            // size.
            if (musicalElement.getId() > 0) {
                int barSize = rhythmConfig.getBarLength();
                numCompasses = musicalElement.getSize() / barSize;
                if (musicalElement.getSize() % barSize > 0) {
                    numCompasses++;
                }
                // Construir la grilla
                rebuildGrid(numCompasses);
                // Sincronizar las notas precargadas
                syncNotesFromElement(true);
                ruler.setPlaybackEnd(musicalElement.getSize());
                updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());

            } else {
                // For a new element, notes are marked on the existing cells first; rebuildGrid
                // then carries those active cells into the rebuilt grid.
                syncNotesFromElement(true);
                rebuildGrid(numCompasses);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing ui components: " + e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 6");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * With clear set, every cell is deactivated first. A Rhythm longer than the ruler rebuilds the
     * grid at size / barLength bars using integer division, so size 40 with bar length 16 gives 2.
     * Each note is then activated on its instrument's row at its position.
     */
    public void syncNotesFromElement(boolean clear) {
        if (clear) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                PianoKeyView note = (PianoKeyView) grid.getChildAt(i);
                note.setActive(false);
            }
        }
        // marcar las notas precargadas
        if (musicalElement != null) {
            int barLength = rhythmConfig.getBarLength();
            if (ruler.getRulerMaxPosition() < musicalElement.getSize()) {
                int numCompasses = musicalElement.getSize() / barLength;
                rebuildGrid(numCompasses);
                ruler.setPlaybackEnd(ruler.getRulerMaxPosition());
                updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
            }
            for (RhythmInstrument note : ((Rhythm) musicalElement).getNotes()) {
                int positionIdx = instrumentRoll.indexOfInstrumentId(note);
                // getNoteView returns null when the computed index falls outside the grid, and
                // such notes are skipped.
                PianoKeyView noteComponent = getNoteView(positionIdx, note.getPosition());
                if (noteComponent != null) {
                    Instrument instrument = instrumentRoll.findInstrument(note);
                    noteComponent.setInstrument(instrument);
                    // The ordinal is set to the instrument id because updateInstrumentRow matches
                    // cells by ordinal.
                    note.setOrdinal((int) instrument.getId());
                    noteComponent.setRhythmInstrument(note);
                    noteComponent.setActive(true);
                }
            }
        }
        // Spinners are enabled only when no cell is active.
        activity.setSpinnersEnabled(!hasActiveNotes());
    }

    /**
     * Obtiene la celda que representa la posicion<br>
     * (row,col) en la grilla de notas.
     */
    public PianoKeyView getNoteView(int row, int col) {
        PianoKeyView result = null;
        // For example, with 16 cells per bar and 2 bars, row 1 column 5 is child 1 × 32 + 5 = 37.
        int totnum = ChordTable.computeTotal(rhythmConfig.mode, rhythmConfig.beatNumerator, rhythmConfig.beatDenominator);
        int position = (row * (totnum * ruler.getNumCompasses())) + col;
        if (position >= 0 && position < grid.getChildCount() && grid.getChildAt(position) instanceof PianoKeyView) {
            result = (PianoKeyView) grid.getChildAt(position);
        }
        return result;
    }

    /**
     * Retorna si el audio se está reproduciendo
     */
    public boolean isAudioPlaying() {
        return (audioPlayer != null) ? audioPlayer.isRunning() : false;
    }

    /**
     * Agregar mas columnas (compases) a la grilla.
     */
    public void addColumns(int numColumns) {
        // If audio is running, the activity's playback UI is reset, the grid is rebuilt one size
        // wider, and playback restarts 200 ms later on the main looper. Exceptions from that
        // restart are reported and logged.
        int columns = ruler.getNumCompasses() + numColumns;
        boolean wasPlaying = false;
        if (audioPlayer != null && audioPlayer.isRunning()) {
            wasPlaying = true;
            activity.resetPlaybackUi();
        }
        rebuildGrid(columns);
        if (wasPlaying) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startPlayback();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 12");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(TAG, "Error playing after adding new columns to grid");
                        e.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * Quitar columnas (compases) de la grilla, dejando al menos una.
     */
    public void removeColumns(int numColumns) {
        // Acts only when more than one bar exists; with 3 bars and numColumns 1 it rebuilds at 2.
        // Running playback is reset and restarted 200 ms later, as in addColumns.
        int columns = ruler.getNumCompasses();
        boolean wasPlaying = false;
        if (columns > 1) {
            columns = ruler.getNumCompasses() - numColumns;
            if (audioPlayer != null) {
                if (audioPlayer.isRunning()) {
                    wasPlaying = true;
                    activity.resetPlaybackUi();
                }
            }
            rebuildGrid(columns);
            if (wasPlaying) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startPlayback();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 13");
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.e(TAG, "Error playing after removing columns from grid");
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Looping, the overlay and the ruler's end marker are switched together.
     */
    public void setPlaybackEndVisible(boolean isVisible) {
        if (audioPlayer != null) {
            audioPlayer.setLooping(isVisible);
            loopOverlay.setVisible(isVisible);
            ruler.setShowPlaybackEnd(isVisible);
        }
    }

    /**
     * Sets the activity's unsaved-changes flag; the activity must already be set by loadElement.
     */
    final void markUserEdit() {
        activity.hasChanges = true;
    }

    @Override
    public void onPosition(long frame, int tick, float xpos) {
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float current = loopOverlay.getScroll();
                float newPosition = 0;
                if (lastNoteView != null) {
                    newPosition = loopOverlay.updatePositionClamped(xpos, lastNoteView.getRight());
                } else {
                    newPosition = loopOverlay.updatePosition(xpos);
                }
                if (autoScroll) {
                    float delta = newPosition - mainScroll.getScrollX();
                    // screenWidth / 3 is integer division: a width of 1080 gives a threshold of
                    // 360 px.
                    if (((delta - (screenWidth / 3)) > 0) && mainScroll.canScrollHorizontally(1)) {
                        float posSize = AppUtils.getPositionSize(getContext(), rhythmConfig.mode);
                        float trScale = loopOverlay.getScale();
                        // The playback end in overlay units: position size 40, numerator 4, end 8
                        // and scale 2 give 640.
                        float psc = ((posSize * rhythmConfig.beatNumerator) * ruler.getPlaybackEnd()) / trScale;
                        if (xpos < psc - 0.01) {
                            mainScroll.smoothScrollBy((int) (newPosition - current), 0);
                            // After scrolling by the playhead's advance, the overlay scroll is
                            // pinned at one third of the screen past the new scroll position.
                            loopOverlay.setScroll((screenWidth / 3) + mainScroll.getScrollX());
                        }
                    }
                }
                // Integer division halves the tick, so tick 7 shows 3.
                activity.setPlaybackTime(tick / 2);
            }
        });
    }

    /**
     * Inicia el control de la reproduccion.
     */
    public boolean startPlayback(int bpm, int steps, int baseStep,
                                 int barSteps, boolean loop) throws Exception {
        if (audioPlayer != null && audioPlayer.isRunning()) return false;
        saveGridState();
        if (musicalElement.getSize() > 0 && hasActiveNotes()) {
            int end = ruler.getRulerMaxPosition();
            if (loop) {
                end = ruler.getPlaybackEnd();
            }
            audioPlayer.reset(false);
            // The notes are always prepared over the full ruler length, whatever the loop range.
            audioPlayer.prepareNote((Rhythm) musicalElement, ruler.getRulerMaxPosition());
            audioPlayer.setLooping(loop);
            audioPlayer.configureLoop(bpm, steps, baseStep, barSteps, ruler.getPlaybackStart(), end, ruler.getRulerMaxPosition());
            audioPlayer.start();
            return true;
        } else {
            CustomToast.showToast(activity, getContext().getString(R.string.noplayablecontent), Toast.LENGTH_SHORT, false);
        }
        return false;
    }

    /**
     * Writes only when at least one cell is active; otherwise the Rhythm keeps its previous notes
     * and settings. The size becomes the ruler length, and notes are collected in grid order, row
     * by row.
     */
    private void saveGridState() {
        List<RhythmInstrument> notes = new ArrayList<>();
        if (getLastPositionedNoteView() != null) {
            musicalElement.setBeatsPerBar(rhythmConfig.beatDenominator);
            musicalElement.setBeatUnit(rhythmConfig.beatNumerator);
            musicalElement.setBpm(rhythmConfig.bpm);
            musicalElement.setExtraSize(0);
            musicalElement.setSize(ruler.getRulerMaxPosition());
            for (int i = 0; i < grid.getChildCount(); i++) {
                PianoKeyView note = (PianoKeyView) grid.getChildAt(i);
                if (note.isActive()) {
                    notes.add(note.getRhythmInstrument());
                }
            }
            ((Rhythm)musicalElement).setNotes(notes);
            ((Rhythm) musicalElement).setInstruments(instrumentRoll.getInstruments());
            ((Rhythm) musicalElement).setAccents(instrumentRoll.getChannels());
        }
    }

    /**
     * Detiene el audio.
     */
    public void stopAudio() {
        if (audioPlayer != null) audioPlayer.stop();
    }


    /**
     * Removes all registered listeners and registers this view again as the only one.
     */
    public void resetAudioPlayer() {
        audioPlayer.clearListeners();
        audioPlayer.addListener(this);
    }

    public void setPlaybackPaused(boolean v) {
        if (audioPlayer != null) audioPlayer.setSoundEnabled(v);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    /**
     * Cargo un musical elemento en el editor.
     */
    public void loadElement(Activity_mc_ui_rhythm activity, AppSettings rhythmConfig, int elementId) {
        this.activity = activity;
        this.rhythmConfig = rhythmConfig;
        musicalElement = new Rhythm();
        if (elementId > 0) {
            musicalElement.setId(elementId);
            try {
                if (!musicalElement.load(getContext(), null)) {
                    CustomToast.showToast(activity, getContext().getString(R.string.error_loading_musical_element),
                            Toast.LENGTH_SHORT, true);
                }
                activity.updateRhythmTitle(musicalElement);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 4");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error loading musical element in piano Editor");
                e.printStackTrace();
                CustomToast.showToast(activity, getContext().getString(R.string.error_loading_musical_element),
                        Toast.LENGTH_SHORT, true);
            }
        } else {
            try {
                int size = rhythmConfig.getBarLength();
                musicalElement.setSize(size);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 5");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error loading instruments for rhythm in rhythm editor");
                e.printStackTrace();
                CustomToast.showToast(activity, getContext().getString(R.string.error_loading_musical_element),
                        Toast.LENGTH_SHORT, true);
            }
        }
        int size = musicalElement.getSize();
        ruler.setRulerMaxPosition(size);
        updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        reloadInstrumentRows();
        gridBackground.update(ruler.getNumCompasses(), rhythmConfig);
    }


    /**
     * Al terminar la reproduccion actualiza el estado en la actividad.
     */
    @Override
    public void onFinish(long frame) {
        // Posted to the UI thread; the activity receives state 1.
        if (activity != null) activity.runOnUiThread(() -> resetRulerIndicator());
    }

    // Actualiza el estado de reproduccion en la actividad
    private void resetRulerIndicator() {
        activity.onPlaybackStateChanged(1);
    }

    // Listener para el touch down sobre una componente de la grilla
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchPoint.set((int) event.getX(), (int) event.getY());
            }
            return false;
        }
    };


    public void clearDragNote() {
        this.draggedNote = null;
    }

    /**
     * Resets the note volume to 1, takes the note out of running playback, and enables spinners
     * again if no cell remains active.
     */
    public void deactivateNote(PianoKeyView noteView) {
        noteView.setActive(false);
        noteView.getRhythmInstrument().setVolume(1);
        removeDynamicSound(noteView.getRhythmInstrument());
        if (!hasActiveNotes()) {
            activity.setSpinnersEnabled(true);
        }
    }

    // Extiende el final de reproduccion hasta la ultima nota activa
    private void extendPlaybackEnd(boolean resetStart) {
        long lastPosition = getLastPositionedNoteView().getRhythmInstrument().getPosition() + 1;
        if (lastPosition > ruler.getPlaybackEnd()) {
            ruler.setPlaybackEnd((int) lastPosition);
            updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        }
        if (resetStart) {
            ruler.setPlaybackStart(0);
            updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        }
    }

    /**
     * Saves the active cells before clearing, then rebuilds every cell of every instrument row. A
     * new cell is activated, with the old volume, when an old active cell had the same instrument
     * id and column. When the grid shrinks, active cells beyond the new width are dropped.
     */
    private void rebuildGrid(int numCompasses) {
        List<PianoKeyView> activeNotes = getActiveNotesViews();
        grid.removeAllViews();
        ruler.setMeterAndZoom(rhythmConfig, true);
        // The ruler length is bar length × bars, for example 16 × 3 = 48.
        ruler.setRulerMaxPosition(rhythmConfig.getBarLength() * numCompasses);
        updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        int totnum = ChordTable.computeTotal(rhythmConfig.mode, rhythmConfig.beatNumerator, rhythmConfig.beatDenominator);
        grid.setColumnCount(totnum * numCompasses);
        RhythmInstrument note;
        List<Instrument> currentInstruments = instrumentRoll.getInstruments();
        for (int ins = 0; ins < currentInstruments.size(); ins++) {
            Instrument instrument = currentInstruments.get(ins);
            for (int j = 0; j < totnum * numCompasses; j++) {
                // Each new cell starts at volume 1.0 with an ordinal equal to its instrument id,
                // which updateInstrumentRow later matches on.
                note = new RhythmInstrument(instrument.getId(), j, 1.0);
                note.setOrdinal((int) instrument.getId());
                // set the component for user interaction
                PianoKeyView component = new PianoKeyView(getContext());
                component.setInstrument(instrument);
                component.setRhythmInstrument(note);
                component.setNotePressedListener(this);
                component.setEnabled(true);
                component.setParentReference(this);
                for (PianoKeyView c : activeNotes) {
                    int col = c.getRhythmInstrument().getPosition();
                    if (c.getRhythmInstrument().getInstrumentId() == note.getInstrumentId() && col == j) {
                        component.setActive(true);
                        component.getRhythmInstrument().setVolume(c.getRhythmInstrument().getVolume());
                    }
                }
                grid.addView(component);
                // (j + 1) % width is zero only at a row's last cell, so after the loops this holds
                // the final cell of the last row; with no instruments it keeps its old value.
                if ((j + 1) % (totnum * numCompasses) == 0) lastNoteView = component;
            }
        }
        gridBackground.update(ruler.getNumCompasses(), rhythmConfig);
        grid.invalidate();
        grid.requestLayout();
    }

    @Override
    public void onDragStarted(PianoKeyView note) {
        int width = note.getWidth();
        int height = note.getHeight();
        DragShadow shadowBuilder = new DragShadow(note, (int) touchPoint.x + width / 2,
                (int) touchPoint.y + height / 2);
        ClipData dragData = ClipData.newPlainText("", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            note.startDragAndDrop(dragData, shadowBuilder, note, 0);
        } else {
            //noinspection deprecation
            note.startDrag(dragData, shadowBuilder, note, 0);
        }
        Log.d(TAG, "note pressed moved call");
        draggedNote = note.getRhythmInstrument().clone();
        deactivateNote(note);
    }

    @Override
    public void onDragEnded(boolean status) {
        if (draggedNote != null) {
            if (!status) {
                Log.d(TAG, "onMoveEnd: " + status);
            }
        }
    }

    @Override
    public void onNoteDropped(PianoKeyView note, boolean success) {
        if (draggedNote != null) {
            Log.d(TAG, "onMoveDropped: " + success);
            note.setActive(true);
            note.getRhythmInstrument().setVolume(draggedNote.getVolume());
            playDynamicSound(note.getRhythmInstrument());
            clearDragNote();
        }
    }

    @Override
    public void onNoteLongPressed(PianoKeyView note) {
        int[] componentPosition = new int[2];
        note.getLocationOnScreen(componentPosition);
        LinearLayout toplayout = ((Activity_mc_ui_rhythm) themeContext).findViewById(R.id.toplayout);
        VolumeDialog volDialog = new VolumeDialog(themeContext,
                componentPosition[0] + note.getWidth(), componentPosition[1],
                (int) (note.getRhythmInstrument().getVolume() * 100),
                new VolumeDialogListener() {
                    @Override
                    public void onVolumeChanged(int volume) {
                        markUserEdit();
                        // The note keeps double precision (60 becomes 0.6), while the settings
                        // store a float.
                        note.getRhythmInstrument().setVolume(volume / 100.);
                        rhythmConfig.setLastVolumeUsedRhythm(volume / 100f);
                        note.invalidate();
                    }

                    @Override
                    public void onClose() {
                        toplayout.setBackgroundColor(ContextCompat.getColor(themeContext, R.color.transparente));
                    }

                    @Override
                    public void onStartTracking(int volume) {
                        note.getRhythmInstrument().setVolume(volume / 100.);
                        rhythmConfig.setLastVolumeUsedRhythm(volume / 100f);
                        note.invalidate();
                    }

                    @Override
                    public void onStopTracking(int volume) {
                        note.getRhythmInstrument().setVolume(volume / 100.);
                        rhythmConfig.setLastVolumeUsedRhythm(volume / 100f);
                        note.invalidate();
                    }

                    @Override
                    public void onCancelled() {
                        toplayout.setBackgroundColor(ContextCompat.getColor(themeContext, R.color.transparente));
                    }
                });
        volDialog.show();
        toplayout.setBackgroundColor(ContextCompat.getColor(themeContext, R.color.popupbackcolor));
    }

    /**
     * Retorna el ultimo componente de la grilla con una nota activa.
     * Si no hay notas activas retorna {@code null}.
     */
    public PianoKeyView getLastPositionedNoteView() {
        PianoKeyView last = null;
        int position = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            PianoKeyView cell = (PianoKeyView) grid.getChildAt(i);
            if (cell.isActive() && cell.getRhythmInstrument().getPosition() > position) {
                last = cell;
                position = cell.getRhythmInstrument().getPosition();
            }
        }
        return last;
    }

    /**
     * The overlay needs the ruler length to place both markers.
     */
    public void updatePlaybackRange(int start, int end) {
        loopOverlay.setStart(start, ruler.getRulerMaxPosition());
        loopOverlay.setEnd(end, ruler.getRulerMaxPosition());
    }


    /**
     * Inflates the layout into this view before anything looks up its children.
     */
    private void readAttributes(Context context, AttributeSet attributes) {
        inflate(context, R.layout.custom_rc_rhythm_editor_view, this);
        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.RhythmMainEditor, 0, 0);
        try {
            // loopLinesEnabled defaults to false. The array is recycled even if reading fails.
            loopLinesEnabled = typedArray.getBoolean(R.styleable.RhythmMainEditor_showLoopLines, false);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * With changeOwner set, the id is cleared to 0 and the origin marked "own" before saving. The
     * title is used as both identifier and name. The grid is written into the Rhythm, and the
     * result of save is returned, or false after an exception.
     */
    public boolean saveNewElement(String title, String author, int bpm,
                                  boolean shared, boolean changeOwner) {
        if (changeOwner) {
            musicalElement.setId(0);
            musicalElement.setOrigin("own");
        }
        musicalElement.setShared(shared);
        musicalElement.setIdentifier(title);
        musicalElement.setName(title);
        musicalElement.setAuthor(author);
        musicalElement.setBpm(bpm);
        musicalElement.setUserCreated(true);
        musicalElement.setScaleFactor(1);
        ((Rhythm) musicalElement).setInstruments(instrumentRoll.getInstruments());
        ((Rhythm) musicalElement).setAccents(instrumentRoll.getChannels());
        saveGridState();
        try {
            return musicalElement.save(themeContext, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Accents are written only through saveGridState, which runs only when a cell is active.
     * Returns the result of update, or false after an exception.
     */
    public boolean saveExistingElement(String title, String author, boolean shared) {
        ((Rhythm) musicalElement).setInstruments(instrumentRoll.getInstruments());
        musicalElement.setName(title);
        musicalElement.setAuthor(author);
        musicalElement.setShared(shared);
        musicalElement.setScaleFactor(1);
        saveGridState();
        boolean result = false;
        try {
            result = musicalElement.update(themeContext, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The main scroll drives the ruler horizontally and the keys vertically, and the ruler and
     * keys drive the main scroll on their own axis.
     */
    private void initScrollListeners() {
        rulerScroll = findViewById(R.id.ruler_scroll);
        mainScroll = findViewById(R.id.main_content_scroll);
        keysScroll = findViewById(R.id.keys_content_scroll);
        ViewConfiguration.get(getContext());

        rulerScroll.setHorizontalScrollBarEnabled(false);
        keysScroll.setHorizontalScrollBarEnabled(false);

        mainScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The other two listeners are detached while they are moved, so their callbacks do
                // not scroll the main view back; they are attached again straight after.
                rulerScroll.setOnScrollChangeListener(null);
                keysScroll.setOnScrollChangeListener(null);
                rulerScroll.scrollTo(mainScroll.getScrollX(), 0);
                keysScroll.scrollTo(0, mainScroll.getScrollY());
                rulerScroll.setOnScrollChangeListener(rulerScrollListener);
                keysScroll.setOnScrollChangeListener(keysScrollListener);
                setAddButtonTop(mainScroll.getScrollY());
            }
        };

        rulerScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The main listener is detached during the mirror so it does not push the ruler
                // again.
                mainScroll.setOnScrollChangeListener(null);
                mainScroll.scrollTo(rulerScroll.getScrollX(), mainScroll.getScrollY());
                mainScroll.setOnScrollChangeListener(mainScrollListener);
            }
        };

        keysScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mainScroll.setOnScrollChangeListener(null);
                mainScroll.scrollTo(mainScroll.getScrollX(), keysScroll.getScrollY());
                mainScroll.setOnScrollChangeListener(mainScrollListener);
                setAddButtonTop(mainScroll.getScrollY());
            }
        };

        mainScroll.setOnScrollChangeListener(mainScrollListener);
        rulerScroll.setOnScrollChangeListener(rulerScrollListener);
        keysScroll.setOnScrollChangeListener(keysScrollListener);

    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setShowLoopLines(boolean show) {
        this.loopOverlay.setVisible(show);
    }

    public int getScrollContentX() {
        return mainScroll.getScrollX();
    }

    public int getScrollContentY() {
        return mainScroll.getScrollY();
    }

    public MelodyBase getMusicalElement() {
        return musicalElement;
    }

    public void setMusicalElement(Rhythm rhythmElement) {
        this.musicalElement = rhythmElement;
    }

    /**
     * The overlay takes the pixel offset divided by its scale, while the scroll uses the pixel
     * offset directly.
     */
    public void scrollToPlaybackStart() {
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float positionSize = AppUtils.getPositionSize(getContext(), rhythmConfig.mode);
                    float currentScroll = (positionSize * rhythmConfig.beatNumerator) * ruler.getPlaybackStart();
                    loopOverlay.updatePosition(currentScroll / loopOverlay.getScale());
                    mainScroll.smoothScrollTo((int) currentScroll, mainScroll.getScrollY());
                }
            });
    }

    public String getRhythmName() {
        return musicalElement.getName();
    }

    public String getRhythmAuthor() {
        return musicalElement.getAuthor();
    }

    // Ajusta el padding superior del boton de agregar columnas segun el scroll vertical
    private void setAddButtonTop(int topOffset) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMoreButton.setPadding(0, topOffset, 0, 20);
                }
            });
        }
    }

    public int getCurrentNumColumns() {
        return ruler.getNumCompasses();
    }

    public int getElementType() {
        return musicalElement.getSlotCount();
    }

    /**
     * Retorna el objeto que maneja los channels de los instrumentos.
     */
    public RhythmInstrumentList getRhythmRoll() {
        return instrumentRoll;
    }

    /**
     * Actualiza un row en la grilla.
     */
    final void updateInstrumentRow(RhythmIconControlView item, RhythmInstrumentList.RhythmEntry row, Instrument newInstrument) {
        try {
            row.instrument = newInstrument;
            row.channel.setInstrumentId(newInstrument.getId());
            row.channel.setRhythmId(musicalElement.getId());
            item.setImageDrawable(newInstrument.loadIcon(themeContext));
            audioPlayer.prepareItem(newInstrument);
            for (int i = 0; i < grid.getChildCount(); i++) {
                PianoKeyView pk = (PianoKeyView) grid.getChildAt(i);
                if (pk.getRhythmInstrument().getOrdinal() == row.instrumentId) {
                    pk.getRhythmInstrument().setInstrumentId(newInstrument.getId());
                    pk.getRhythmInstrument().setOrdinal((int) newInstrument.getId());
                }
            }
            row.sortKey = (int) newInstrument.getId();
            row.instrumentId = (int) newInstrument.getId();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 7");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error actualizando instrumento: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onRowSoloChanged(RhythmIconControlView item, RhythmInstrumentList.RhythmEntry row, boolean solo) {
        // The channel's solo flag is set before updateMuting recomputes muting across all rows.
        row.channel.setSolo(solo);
        instrumentRoll.updateMuting();
    }

    /**
     * remove returns the row's index, and the icon at that index is removed; an out-of-range index
     * skips the view removal. Rebuilding the grid drops that row's cells while the other rows keep
     * their active notes.
     */
    public void removeInstrumentRow(RhythmInstrumentList.RhythmEntry row) throws Exception {
        int index = instrumentRoll.remove(row);
        if (index >= 0 && index < keysContainer.getChildCount()) {
            keysContainer.removeViewAt(index);
        }
        ((Rhythm) musicalElement).setInstruments(instrumentRoll.getInstruments());
        if (audioPlayer != null && audioPlayer.isRunning()) {
            audioPlayer.removeRow(row);
        }
        // Reconstruir la grilla
        int numCompasses = ruler.getNumCompasses();
        rebuildGrid(numCompasses);
    }

    @Override
    public void onRowMuteChanged(RhythmIconControlView item, RhythmInstrumentList.RhythmEntry row, boolean muted) {
        // Only the channel flag changes here; ChannelActions updates the icon.
        row.channel.setMute(muted);
    }

    @Override
    public void onRowSettingsRequested(RhythmIconControlView item, RhythmInstrumentList.RhythmEntry row) {
        int[] componentPosition = new int[2];
        item.getLocationOnScreen(componentPosition);

        LinearLayout toplayout = ((Activity_mc_ui_rhythm) themeContext).findViewById(R.id.toplayout);
        try {
            if (activity != null)
                activity.openVolumeEditor(componentPosition[0] + item.getWidth(), componentPosition[1],
                        (int) (row.getVolume() * 100), 8,
                        row.instrument.getId(), row.isMute(), row.isSolo(),isAudioPlaying(), getInstrumentsIdnames());
        } catch (Exception e) {
            Log.e(TAG, "Exeption opening music elem selection: " + e.getMessage());
            e.printStackTrace();
        }
        DialogManager.getInstance().showChannelMenu(new ChannelActions(this, row,item, toplayout));
        toplayout.setBackgroundColor(ContextCompat.getColor(themeContext, R.color.popupbackcolor));
    }


    @Override
    public void onRowPreview(RhythmIconControlView item, RhythmInstrumentList.RhythmEntry row, View component) {
        // Previews at full volume scaled by gain; it is silent while sequenced playback runs.
        playStaticNote(row.instrument, 1);
    }

    /**
     * Stops running audio. When a cell is active and ruler.normalizePlayback() returns true, the
     * grid is saved and a non-looping block from 0 to the element's size is prepared, then the
     * share dialog opens with the player's controller. Otherwise a toast is shown, and exceptions
     * are only logged.
     */
    public void showPlaybackDialog(AdTracker tracker) {
        try {
            if (audioPlayer != null) {
                if (audioPlayer.isRunning()) stopAudio();
                MelodyBase element = musicalElement;
                if (hasActiveNotes() && ruler.normalizePlayback()) {
                    saveGridState();
                    audioPlayer.reset(true);
                    audioPlayer.prepareBlock(element, ruler.getRulerMaxPosition());
                    audioPlayer.setLooping(false);
                    audioPlayer.configureLoop(
                            element.getBpm(),
                            element.getTicksPerBeat(),
                            element.getBeatUnit(),
                            element.getBeatsPerBar(),
                            0, element.getSize(), element.getSize());
                    LinearLayout toplayout = ((Activity_mc_ui_rhythm) themeContext).findViewById(R.id.toplayout);
                    ShareDialog shareDialog = new ShareDialog(activity, element,
                            audioPlayer.getController(), toplayout, tracker);
                    shareDialog.show();
                    toplayout.setBackgroundColor(ContextCompat.getColor(themeContext, R.color.popupbackcolor));
                } else {
                    CustomToast.showToast(activity, themeContext.getString(R.string.emptycomposition),
                            Toast.LENGTH_LONG, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Created in the constructor and updated with the bar count after each grid rebuild and in
     * loadElement.
     */
    RowGridDrawable gridBackground;

    /**
     * isFinished is checked first. A running, finished player returns 1 when consumeFinished
     * returns true and 0 otherwise. A running player whose updateFinished returns true gives 2,
     * and everything else gives 0.
     */
    public int getPlaybackState() {
        if (audioPlayer.isRunning() && audioPlayer.isFinished()) {
            return (audioPlayer.consumeFinished()) ? 1 : 0;
        } else if (audioPlayer.isRunning() && audioPlayer.updateFinished()) {
            return 2;
        }
        return 0;
    }
    /**
     * Constructor personalizado para la vista<br>
     * del editor musical.
     */
    @SuppressLint("ClickableViewAccessibility")
    public RhythmMainEditor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchPoint = new PointF(0, 0);
        readAttributes(context, attrs);
        initScrollListeners();
        // Later cast to Activity_mc_ui_rhythm to find the top layout, so the view must be created
        // with that activity.
        themeContext = context;
        autoScroll = true;
        rhythmConfig = new AppSettings(context);

        // Busco los controladores de interfaz

        keysContainer = findViewById(R.id.keys_container);
        grid = findViewById(R.id.grid);
        addRemoveColumn = findViewById(R.id.add_remove_column);
        ruler = findViewById(R.id.ruler);
        addMoreButton = findViewById(R.id.add_more_icon);
        removeButton = findViewById(R.id.remove_icon);
        addRowButton = findViewById(R.id.add_new_row);
        loopOverlay = new LoopOverlay(context);
        grid.setBackground(gridBackground = new RowGridDrawable(context, rhythmConfig));
        grid.setForeground(loopOverlay);
        audioPlayer = new AudioPlayer(getContext());
        audioPlayer.addListener(this);


        // Configurar los botones para agregar o sustraer columnas

        initButtons();

        // The grid starts with defaultIds.length × barLength bare cells that only have a parent
        // reference; the rebuild in loadElement replaces them.
        final int columns = RhythmInstrumentList.defaultIds.length * rhythmConfig.getBarLength();
        for (int i = 0; i < columns; i++) {

            PianoKeyView component = new PianoKeyView(getContext());
            component.setParentReference(this);
            grid.addView(component);
        }
        ruler.setRulerMaxPosition(rhythmConfig.getBarLength());
        updatePlaybackRange(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels of the default display, used only for the autoscroll threshold.
        screenWidth = size.x;
    }
}
