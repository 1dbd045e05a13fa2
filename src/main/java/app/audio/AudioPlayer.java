/*
 * Plays a rendered rhythm loop through a 48 kHz stereo 16-bit AudioTrack on its own audio-priority
 * thread and tells registered listeners about progress. MelodyRenderer, held as trackPlayer, keeps
 * the sounds, melody and loop settings, and the prepare, play and remove methods forward to it.
 * start launches run, which calls playLoop. There a BufferSource built over the renderer supplies
 * chunks that are written to the track, each followed by a position event and, at a loop end, a
 * loop event. Playback ends when a loop ends without looping or a stop is requested; playLoop then
 * releases the track, so reset must build a new one before the next start.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import app.buffer.BufferSource;
import app.rhythm.Instrument;
import app.rhythm.MelodyBase;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrument;
import app.rhythm.RhythmInstrumentChannel;
import app.rhythm.RhythmInstrumentList;
import app.rhythm.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayer implements Runnable {
    /**
     * Shared between the playback thread and callers. running is true while run executes,
     * stopRequested asks playLoop to break, and while finished is true playLoop writes nothing and
     * only polls.
     */
    private volatile boolean finished, running, stopRequested;
    private MelodyRenderer trackPlayer;
    private AudioTrack audioTrack;
    private volatile boolean looping;
    private int loopCount;
    private boolean seekPending;
    private boolean suppressed;
    ArrayList<PlaybackListener> listeners;
    /**
     * Minimum AudioTrack buffer in bytes for the fixed format; playLoop derives its chunk size
     * from it.
     */
    private int minBufferSize;
    private long lastPosition = 0;
    private BufferSource bufferSource;
    private Context context;
    private Thread thread;
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private float volume;

    public AudioPlayer(Context context){
        init(context);
    }

    /**
     * Both branches build a streaming track at 48000 Hz, two channels, 16-bit PCM. Lollipop and
     * later use the attribute and format builders; older releases use the stream-type constructor
     * and a 0.95 volume. On N and later the track buffer is set to minBufferSize frames.
     */
    private void createAudioTrack(){
        minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat format = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(48000)
                    .build();

            audioTrack = new AudioTrack(attrs, format,
                    minBufferSize,
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);


        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

            audioTrack.setVolume(0.95f);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            audioTrack.setBufferSizeInFrames(minBufferSize);

    }

    /**
     * Builds the renderer from saved settings, with the instrument of id 8 if it loads and null
     * otherwise; dual-channel mode is the inverse of the saved stereo flag. All flags start
     * cleared and a track is created, so start can follow construction directly.
     */
    private void init(Context context){
        this.context = context;

        AppSettings pref = new AppSettings(context);
        Instrument ins = new Instrument();
        ins.setId(8L);
        MelodyRenderer renderer;
        if (ins.loadById(context)){
            renderer = new MelodyRenderer(this.context, pref.bpm, pref.beatNumerator, pref.beatDenominator, pref.mode, ins);
        } else
            renderer = new MelodyRenderer(this.context, pref.bpm, pref.beatNumerator, pref.beatDenominator, pref.mode, null);

        renderer.setDualChannel(!pref.stereoMode);
        this.trackPlayer = renderer;
	minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT);
        listeners = new ArrayList<>();

        loopCount = 0;
        looping = false;
        stopRequested = false;
        running = false;
        finished = false;
        suppressed = false;
        seekPending = false;
        createAudioTrack();

    }

    public void setSoundEnabled(boolean enabled){
        if (enabled)
            trackPlayer.setVolume(1.f);
        else
            trackPlayer.setVolume(0f);
    }

    /**
     * type selects the event: 0 start, 1 finish, 2 pause, 3 abort, 4 position and 5 loop. Position
     * and loop events are skipped while suppressed is set, and unknown types do nothing.
     */
    private void dispatchEvent(long frames, int tick, int type) {
        if (listeners.size() > 0) {
            switch (type) {
                case 0:
                    for (PlaybackListener listener : listeners) {
                        listener.onPlaybackStart();
                    }
                    break;
                case 1:
                    for (PlaybackListener listener : listeners) {
                        listener.onFinish(frames);
                    }
                    break;
                case 2:
                    for (PlaybackListener listener : listeners) {
                        listener.onPlaybackPause(frames);
                    }
                    break;
                case 3:
                    for (PlaybackListener listener : listeners) {
                        listener.onAbort(frames);
                    }
                    break;
                case 4:
                    if (!suppressed) {
                        // Fraction of the loop played: 24000 frames of a 96000-frame loop gives
                        // 0.25.
                        float pos = (float) frames / (float) trackPlayer.getLoopFrames();
                        for (PlaybackListener listener : listeners) {
                            listener.onPosition(frames, tick, pos);
                        }
                        break;
                    }
                    break;
                case 5:
                    if (!suppressed) {
                        for (PlaybackListener listener : listeners) {
                            listener.onLoop(frames, loopCount);
                        }
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Each call starts a new thread that executes run on this object.
     */
    public synchronized void start() {
        thread = new Thread(this);

        thread.start();
    }

    /**
     * Asks a running loop to stop, then spins until run clears running. Does nothing if no
     * playback thread is alive.
     */
    public void stop(){
        if (thread != null && thread.isAlive()) {
            if (running)
                requestStop();

            while (running);

            thread = null;
            finished = false;
        }
    }

    public void prepareItem(Instrument item) throws Exception {
        trackPlayer.registerSound(context, item);
    }

    public void prepareItemWithListener(Instrument item, RhythmInstrumentChannel rhl) throws Exception {
        trackPlayer.registerSoundWithEnvelope(context, item, rhl);
    }

    public void prepareAll(List<Instrument> items) throws Exception {
        for (Instrument item :
                items) {
            prepareItem(item);
        }
    }

    public void prepareBlock(MelodyBase melody, int slotCount) throws Exception {
        trackPlayer.loadMelody(context, melody, slotCount);
    }

    public void playSegment(RhythmInstrument note, Instrument instrument) throws Exception {
        trackPlayer.addSingleSound(context, instrument, note.getPosition(), note.getOrdinal(), (float) note.getVolume());
    }

    public void addListener(PlaybackListener listener){
        listeners.add(listener);
    }

    public void prepareNote(Rhythm melodyItem, int slotCount) throws Exception {
        trackPlayer.addInstruments(context, melodyItem, slotCount);
    }

    public void requestStop(){
        stopRequested = true;
    }

    /**
     * Clears suppression and hands the range and target to the renderer as pending settings.
     */
    public void seek(int measureStart, int measureEnd, int targetPosition) {
        suppressed = false;
        trackPlayer.setPendingSettings(measureStart, measureEnd, targetPosition);
    }

    /**
     * Clears the playback flags, resets the renderer, reapplies the saved stereo setting and
     * replaces the audio track, which playLoop releases at the end of each run; call it before
     * starting again.
     */
    public void reset(boolean init){
        loopCount = 0;
        looping = false;
        stopRequested = false;
        running = false;
        suppressed = false;
        trackPlayer.reset(init);
        AppSettings pref = new AppSettings(context);
        trackPlayer.setDualChannel(!pref.stereoMode);
        if (audioTrack != null) audioTrack.release();
        createAudioTrack();
    }

    public MelodyRenderer getController(){
        return trackPlayer;
    }

    public boolean isStopRequested(){
        return stopRequested;
    }

    public boolean isFinished(){
        return finished;
    }

    public boolean isRunning(){
        return running;
    }

    /**
     * Copies running into finished. While the thread runs this sets finished and halts writing in
     * playLoop; otherwise it clears the flag.
     */
    public boolean updateFinished(){
        finished = running;
        return finished;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // running brackets playLoop, and stop waits on it.
        running = true;
        playLoop();
        running = false;
    }

    /**
     * Nothing plays if the track is missing or uninitialized, as it is after a previous run
     * released it; in that case only the finish event is sent.
     */
    public void playLoop() {
        int currentTick = 0;

        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            // Chunk length is a quarter of the byte minimum, so a 15360 minimum gives 3840. The
            // same size is used for the renderer's mix buffer.
            int bufferSize = minBufferSize / 4;
            loopCount = 0;
            bufferSource = new BufferSource(bufferSize, 16, trackPlayer);
            trackPlayer.allocateMixBuffer(bufferSize);
            bufferSource.prepare();
            audioTrack.play();
            bufferSource.start();
            dispatchEvent(trackPlayer.getLoopStartFrames(), 0, 0);
            long frames = 0L;
            boolean playing = true;
            do {
                if (!finished) {
                    int length;
                    short[] data;
                    data = bufferSource.getBuffer();
                    length = bufferSource.getLength();
                    int offset = bufferSource.getOffset();
                    // In stream mode write blocks until the chunk is queued, which paces this loop
                    // to playback speed.
                    audioTrack.write(data, 0, length);
                    bufferSource.advance();
                    // offset + length is the tick position after this chunk; the renderer converts
                    // it to frames for the position event.
                    currentTick = offset + length;
                    frames = trackPlayer.ticksToFrames(currentTick);
                    dispatchEvent(frames, currentTick, 4);
                    // At a loop end loopCount grows and a loop event goes out; playback continues
                    // only if looping is set.
                    if (bufferSource.isLoopEnd()) {
                        loopCount++;
                        dispatchEvent(frames, currentTick, 5);
                        if (!looping){
                            playing = false;
                        }
                    }
                }

                // A stop request breaks out at once and clears finished, leaving stopRequested set
                // so the abort event is sent below.
                if (isStopRequested()) {
                    stopRequested = true;
                    finished = false;
                    break;
                }

                if (seekPending) {
                    bufferSource.setVolume(volume);
                    seekPending = false;
                }

            } while (playing);

            // Cleanup runs after both a normal end and a stop. Abort is sent only for a stop, and
            // stopRequested is set either way.
            bufferSource.release();
            audioTrack.stop();
            audioTrack.release();
            if (stopRequested) {
                dispatchEvent(frames, currentTick, 3);
            }
            stopRequested = true;
        }
        // The finish event goes out in every case, including when no track could play.
        dispatchEvent(trackPlayer.ticksToFrames(currentTick), currentTick, 1);
    }

    /**
     * Plays one stored sample array once on a fresh track and thread, apart from the main track
     * and its loop; volume applies to this clip only.
     */
    public void playClip(int dataKey, float volume){

        int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT);

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFormat format = new AudioFormat.Builder()
                .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .build();

        AudioTrack clipTrack = new AudioTrack(attrs, format, minBufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);

        clipTrack.setVolume(volume);
        short[] data = trackPlayer.getSampleData(dataKey);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (clipTrack != null && clipTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    clipTrack.play();
                    // The whole clip is written in one blocking call on the clip's own thread, so
                    // the caller does not wait.
                    clipTrack.write(data, 0, data.length);
                    clipTrack.stop();
                    clipTrack.release();
                }
            }
        };

        Thread t = new Thread(r);

        t.start();
    }

    public void removeRow(RhythmInstrumentList.RhythmEntry element) throws Exception {
        trackPlayer.removeMelodyItem(element);
    }

    public void removeNote(RhythmInstrument note, Instrument instrument) throws Exception {
        trackPlayer.removeSound(instrument, note.getPosition());
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Returns true and clears finished only when the thread is running with finished set;
     * otherwise it returns false and changes nothing.
     */
    public boolean consumeFinished() {
        if (running && finished) {
            finished = false;
            return !finished;
        }

        return false;
    }
    public void configureLoop(int bpm, int stereoMode, int metricNum, int metricDiv, int minLimit, int endLimit, int maxLimit){
        System.out.println("" + bpm + "mode:" + stereoMode + "metricDiv:" + metricNum + "/" + metricDiv + " playbackStart:" + minLimit + "playbackEnd:" + endLimit + "maxPlayback:" + maxLimit);
        trackPlayer.updateSettings(bpm, minLimit, endLimit, maxLimit, stereoMode, metricNum, metricDiv);
    }

    /**
     * With looping off the pending end is the loop's full beat count, with it on the loop end
     * beat; tempo and start beat pass unchanged. playLoop reads looping at the next loop end.
     */
    public void setLooping(boolean value) {
        looping = value;
        int endBeat =  !value ? trackPlayer.getLoopBeats() : trackPlayer.getLoopEndBeat();
        trackPlayer.setPendingSettings(trackPlayer.getTempo(),trackPlayer.getLoopStartBeat(),endBeat);
    }


}
