/*
 * Mixes cached instrument samples into blocks of 16-bit output for playback and export. Melodies,
 * rhythms and single sounds become ScheduledSound entries in buckets, an array indexed by beat
 * slot. Each sound's sample data is loaded once per sound id into sampleCache, and buildMetronome
 * lays a tick series over the scheduled sounds. Timing is shared through beat, the length of one
 * slot in output shorts. recalculate derives beat from tempo, mode and time signature, and every
 * sound rereads it through updateTiming before it is mixed. renderAudio scans the slots near a
 * requested block, sums the overlapping sounds into mixBuffer and soft-clips the sum into the
 * caller's array; allocateMixBuffer must run first.
 */
package app.audio;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.rhythm.Chord;
import app.rhythm.ChordTable;
import app.rhythm.Instrument;
import app.rhythm.Melody;
import app.rhythm.MelodyBase;
import app.rhythm.MelodyNote;
import app.rhythm.Rhythm;
import app.rhythm.RhythmInstrument;
import app.rhythm.RhythmInstrumentChannel;
import app.rhythm.RhythmInstrumentList;
import app.rhythm.Track;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MelodyRenderer {

    private static final String TAG = "a";
    /**
     * Channels keyed by channel id. mixSound looks up a sound's instrumentId here to get a mute
     * state and a volume.
     */
    private SparseArray<RhythmInstrumentChannel> instruments;

    public MelodyRenderer(Context context,int tempo , int beatN,int beatD,int mode,Instrument metronome) {
        this.context = context;
        this.startFrame = 0;
        samplesPerTick =0;
         sampleCache = new AudioDataMap();
        this.beatD = beatD;
        this.beatN = beatN;
        this.mode = mode;
        this.tempo = tempo;
        settingsLocked = false;
        // Computed only here, from the constructor's mode and beatD. For example, mode 4 and beatD
        // 4 give 240000 / 23040000 ≈ 0.0104, and ticksToFrames multiplies by this factor.
        samplesPerTick = mode * 60 * 1000 / (beatD * 5.76E06);
        envelopes = new SparseArray	<Track>();
        instruments = new SparseArray	<RhythmInstrumentChannel>();
        this.metronome =metronome;
        timeOffset = 0;
        dualChannel = true;
        loader = new DatabaseManager(context);

        // recalculate must set beat before buildMetronome runs, because every metronome sound is
        // built with beat as its slot length.
        recalculate();
        buildMetronome(400*4);
    }
    private final Context context;

    private final DatabaseManager loader;
    /**
     * One placement of a cached sample at a beat slot, with positions counted in output shorts.
     * The audible span starts at beatPosition × slot length and lasts for the shorter of
     * sustainBeats slots and the sample length. Its final slot fades out linearly. playing and
     * readIndex form the playback cursor, which mixSound moves through seekTo.
     */
    static class ScheduledSound{
        public double gain;
        public int soundId;
        public int instrumentId;
        public int beatPosition;
        public int endFrame;
        public int envelopeId;
        public double framesPerBeat;
        public int decayStart;
        public int startFrame;
        public int lengthFrames;
        public boolean playing;
        public int readIndex;
        public double sustainBeats;
        public ScheduledSound(int soundId,int beatPosition,int numberSamples,double gain,int envelopeId,int instrumentId,int numberBeatSamples,double dur){
            this.soundId = soundId;
            this.beatPosition = beatPosition;
            this.lengthFrames = numberSamples;
            this.gain = gain;
            this.envelopeId = envelopeId;
            this.instrumentId = instrumentId;
            playing = false;
            startFrame = 0;
            endFrame = 0;
            decayStart = 0;
            updateTiming(numberBeatSamples);
            resetTiming(numberBeatSamples);
            // sustainBeats is 2, plus dur − 1 when dur ≥ 1, so dur 3 gives 4. It is set after the
            // timing calls above, which therefore see 0. renderAudio calls updateTiming with the
            // current beat before every overlap test.
            sustainBeats = 2;
            if (dur>=1) sustainBeats += (dur-1);
        }
        /**
         * Example: beatPosition 4, slot length 1000, sustainBeats 4 and 10000 samples give
         * startFrame 4000, a span of 4000, endFrame 8000 and decayStart 3000. With only 2500
         * samples the span is 2500, endFrame is 6500 and decayStart is 1500.
         */
        public void updateTiming(int numberBeatSamples) {
            startFrame = beatPosition * numberBeatSamples;
            endFrame = startFrame + Math.min((int)(sustainBeats * numberBeatSamples),lengthFrames);
            framesPerBeat = numberBeatSamples;
            // The fade always covers the last slot length of the span. If the span is shorter than
            // one slot, decayStart is negative and the fade begins at the first sample.
            decayStart = Math.min((int)(sustainBeats * numberBeatSamples),lengthFrames) - (int)numberBeatSamples;
        }
        /**
         * The sample is read and then readIndex advances. Past decayStart the factor is 1 −
         * (readIndex − decayStart) / framesPerBeat. For example, decayStart 3000, framesPerBeat
         * 1000 and readIndex 3500 give 0.5.
         */
        public short nextSample(short[] sampleData) {
            short s = sampleData[readIndex++];
            if (readIndex > decayStart) {
                // decay
                int da = readIndex - decayStart;

                double dr = da / framesPerBeat;

                double de = 1.0 - dr;

                return (short)(s * de);
            }
            return s;
        }

        /**
         * The bounds are inclusive at both ends, so a block that ends exactly at startFrame still
         * counts as overlapping.
         */
        public boolean overlaps(int frameOffset, int numberSamples) {
            if (playing) return true;
            if (frameOffset > endFrame ||
                    frameOffset + numberSamples < startFrame) return false;
            return true;
        }


        public boolean matches(int soundId, int beatPos) {
            if (soundId == this.soundId && beatPos == beatPosition) {
                return true;
            }
            return false;
        }

        public void resetTiming(int numberBeatSamples) {

            readIndex =  0;
            playing = false;
            updateTiming(numberBeatSamples);
        }

        /**
         * The cursor is derived from an absolute position each time, not carried over. Outside
         * [startFrame, endFrame) the sound is stopped with its cursor at 0.
         */
        public void seekTo(int frameOffset) {
            playing = false;
            readIndex = 0;
            if (frameOffset<endFrame && frameOffset >=startFrame){
                playing = true;
                readIndex = frameOffset - startFrame;
            }
        }
    }
    /**
     * Removes the first metronome-id sound from each bucket and lays the ticks again with the
     * current beat and step. buildMetronome only adds ticks, so skipping the removal would double
     * them. Ticks are rebuilt for slots below 1600 only.
     */
    private void rebuildMetronome(){
        if(metronome==null||buckets==null)return;
        int metronomeId=metronome.getIdInstrument();
        for(List<ScheduledSound> bucket:buckets){
            if(bucket!=null) {
                ScheduledSound match = null;
                for (ScheduledSound sound : bucket) {
                    if (sound.soundId == metronomeId) {
                        match = sound;
                        break;
                    }
                }
                if (match != null)
                    bucket.remove(match);
            }
        }
        buildMetronome(400*4);
    }

    /**
     * numberBars only grows, to the furthest end offset + size seen so far. For example, size 16
     * at offset 4 gives 20, and with beat 1000 position becomes 20000. recalculate later sets
     * position again, from loopEndBeat.
     */
    private void updateLength(int size, int offset) {
        long ll = (offset + size);
        if (ll > numberBars) {
            numberBars = (int)ll;
        }
        position = numberBars * beat;
        calc = ticksToFrames(position);
    }


    /**
     * Adds a tick every metronomeTotal / beatN slots from slot 0 up to slotCount. The metronome
     * samples are loaded into the cache the first time. Any failure is caught and reported, so a
     * metronome error never stops a load.
     */
    private void buildMetronome( int slotCount){
        try{
            int maxTable = ChordTable.computeTotal(mode, beatN, beatD);
            int metronomeTotal;
            if (beatN == 6  && beatD == 8) {
                metronomeTotal = 36;
                if(mode==12)
                    metronomeTotal=108;
            } else {
                metronomeTotal = maxTable;
            }
            Log.d(TAG,"adding Metronme to audio beatN="+beatN + " beatD="+beatD+" mode="+mode);
            if(metronome!=null) {
                int metronomeId=metronome.getIdInstrument();
                if (!sampleCache.hasAudio(metronomeId)){
                    sampleCache.addAudioData(metronomeId,metronome.loadSamples(context, loader));
                }
                // Buckets are reallocated only when missing or too short; the sounds already
                // scheduled are kept.
                if(buckets==null||buckets.length<slotCount)
                    buckets = buckets == null ? new List[slotCount] : java.util.Arrays.copyOf(buckets, slotCount);
                // The step is metronomeTotal/beatN by integer division and must be at least 1. For
                // 6/8 it is 36/6 = 6, or 108/6 = 18 when mode is 12.
                for (int slot = 0; slot < slotCount; slot+=(metronomeTotal/beatN)) {
                    // Slots that are multiples of maxTable get the accented gain 0.8, and all
                    // other ticks get 0.1.
                    float gain = 0.1f;
                    //accented
                    if (slot % maxTable == 0) gain = 0.8f;

                    // mixSound checks envelope id 9999999 to apply the volume field to ticks when
                    // no envelope is registered. A duration of 2.0 gives a sustain of 3 slots.
                    ScheduledSound sound = new ScheduledSound(metronomeId, slot, sampleCache.getSampleCount(metronomeId), gain, 9999999, 0,beat,2.0);

                    if (buckets[slot] == null) {
                        buckets[slot] = new ArrayList<ScheduledSound>();
                    }
                    buckets[slot].add(sound);

                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioDataParser","Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG,"Error loading Metronome");

        }
    }
    /**
     * Returns the slot length in output shorts for a given tempo and signature. In 6/8 the divisor
     * is tripled.
     */
    static public int getSampleCount(int mode, int beatN, int beatD, int tempo) {

        int mult = 1;
        if (beatN == 6 && beatD == 8) mult = 3;
        int maxTable = ChordTable.computeTotal(mode, beatN, beatD);

        // The divisor is evaluated in int arithmetic, so maxTable × 4 / beatN truncates before it
        // is multiplied by tempo. For example, if computeTotal gives 16, with beatN 4 and tempo
        // 120 the divisor is 16 × 120 = 1920 and the result is 12000. A tempo of 0 makes the
        // quotient infinite, and the cast then yields Integer.MAX_VALUE.
        int totalSamples = (int)(2.304E07 / (mult * maxTable * 4 / beatN * tempo));

        return totalSamples;
    }
    /**
     * Adds one sound's contribution for a block of samples shorts beginning at frameOffset into
     * mixBuffer. The contribution is scaled by the envelope, channel and note gains multiplied
     * together.
     */
    private void mixSound(int samples, int frameOffset,ScheduledSound sound) {
        short sampleData[] = sampleCache.getSamples(sound.soundId);


        // Envelopes are looked up under envelopeId + 1. A registered envelope gives 0 when
        // isPlayable() is true, and otherwise its speed.
        Track envelope = envelopes.get(sound.envelopeId +1);
        float envelopeGain = 1;
        if(envelope!=null) {
            envelopeGain = envelope.isPlayable()?0:envelope.getSpeed();
        } else {
            envelopeGain = 1;
            if (sound.envelopeId == 9999999) envelopeGain = volume;
        }

        float channelGain = 1;
        // With no channel registered for instrumentId this factor stays 1. A registered channel
        // gives 0 unless isSilenced() is false, in which case it gives the channel volume.
        RhythmInstrumentChannel channel = instruments.get(sound.instrumentId);
        if(channel!=null) {
            channelGain = 0;
            if(channel.isSilenced()==false) {
                channelGain = channel.getVolume();
            }
        }

        // A zero envelope or channel factor makes the whole product 0, so the sound is still mixed
        // but adds silence.
        double scale = envelopeGain * channelGain * sound.gain * 3.3909454973330214e-05;
        int inc=1;
        if(dualChannel)
            inc=2;
        // In dual-channel mode only even indices are filled; renderAudio later copies each one
        // into the odd index after it.
        for (int i=0;i<samples;i+= inc) {
            // readIndex is rederived for every output index. The increments in nextSample only
            // matter for the second read in dual-channel mode.
            sound.seekTo((int) (frameOffset + i));
            if (sound.playing==false){
                continue;
            }
            if (sound.readIndex < sampleData.length) {
                double sample = scale*sound.nextSample(sampleData);

                // In dual-channel mode two consecutive source samples are averaged into one value.
                // The second read is skipped if the first reached the end of the data.
                if(dualChannel){
                    if (sound.readIndex < sampleData.length)
                        sample=(sample/2)+((scale*sound.nextSample(sampleData)/2));
                }
                mixBuffer[i] += sample;
            } else {
                // Once the data runs out the sound is marked stopped. The next seekTo in this loop
                // may mark it playing again, but nothing is added while readIndex is past the
                // data.
                sound.readIndex = 0;
                sound.playing = false;
            }
        }
    }

    private final int startFrame;
    private double samplesPerTick ;
    private double timeOffset;
    private int beatN;
    private int beatD;
    private int position=0;
    private long calc=0;
    /**
     * Frame values derived from the slot-based loop settings through ticksToFrames; recalculate
     * refreshes them.
     */
    private long loopStartFrames=0,loopFrames=0;
    private int loopStart=0;

    private int tempo=0;
    private int loopStartBeat=0;
    private int loopEndBeat=16;
    /**
     * Stays 0 until setVolume is called, which keeps metronome ticks silent when no envelope is
     * registered for them.
     */
    private float volume;
    private boolean dualChannel;
    private int numberBars=0;
    private AudioDataMap sampleCache;

    //  registry of envelopes (volume adjustments) by envelope id.
    private SparseArray<Track> envelopes;

    // scheduled sounds, indexed by beat
    private List<ScheduledSound>[] buckets;

    private int loopBeats=0;
    private int beat=0;
    private int mode;
    private final Instrument metronome;
    /**
     * When non-null, mixed after the buckets on every render, with the same timing refresh and
     * overlap test.
     */
    private List<ScheduledSound> pendingSounds;
    /**
     * While set, setPendingSettings ignores new values. recalculate clears it, so the first
     * pending values after each recalculation are the ones applied.
     */
    private boolean settingsLocked;



    public long ticksToFrames(long ticks) {
        return (long)(samplesPerTick * ticks);
    }

    /**
     * Twice the loop length in shorts. The WAV exporter builds its header from this value.
     */
    public int getTotalLength() {
        return getLoopSamples() * 2;
    }
    /**
     * Must be called before renderAudio, with a size at least as large as the longest block to be
     * rendered, because the mix is written at the same indices as the output.
     */
    public void allocateMixBuffer(int numberBarSamples) {
        mixBuffer = new double[numberBarSamples];
    }
    /**
     * Removes at most one sound: the first one in that slot with the instrument's id. buckets must
     * exist and beatPosition must be within its length.
     */
    public void removeSound(Instrument instrument,int beatPosition) {
        ScheduledSound match = null;
        if(buckets[beatPosition]!=null){
            int soundId = instrument.getIdInstrument();
            for (ScheduledSound sound : buckets[beatPosition]) {
                if (sound.matches(soundId,beatPosition)) {
                    //remove it
                    match = sound;
                    break;
                }
            }
            if(match!=null)
                buckets[beatPosition].remove(match);
        }
    }

    /**
     * Acts only when a channel is registered under the entry's instrument id. It then drops the
     * first sound in each bucket whose envelopeId equals that id and unregisters the channel.
     */
    public void removeMelodyItem(RhythmInstrumentList.RhythmEntry entry) throws Exception {
        if(entry==null)return;
        int id=entry.instrumentId;
        RhythmInstrumentChannel channel=instruments.get(id);
        if(channel!=null){
            for(List<ScheduledSound> bucket:buckets){
                ScheduledSound match = null;
                if(bucket!=null){
                    for(ScheduledSound sound:bucket){
                        if(sound.envelopeId==id) {
                            match = sound;
                            break;
                        }
                    }
                    if(match!=null)
                        bucket.remove(match);
                }
            }
            instruments.remove(id);
        }
    }


    /**
     * Changing mode or time signature changes both the slot length and the metronome step. In that
     * case the ticks are rebuilt after recalculate has set the new beat.
     */
    public void updateSettings(int bpm, int loopStartBeat, int loopEndBeat, int loopBeats, int mode, int beatN, int beatD) {

        tempo = bpm;
        this.loopStartBeat = loopStartBeat;
        this.loopEndBeat = loopEndBeat;

        boolean rootChanged = false;
        if ((this.mode != mode || this.beatD != beatD || this.beatN != beatN)) {
            rootChanged = true;
        }
        this.beatD = beatD;
        this.beatN = beatN;
        this.mode = mode;
        // loopBeats is the loop length in beats, used by getLoopSamples and loopFrames.
        this.loopBeats = loopBeats;
        recalculate();
        if(rootChanged){
            rebuildMetronome();
        }

    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
    public void setDualChannel(boolean dc) {
        dualChannel = dc;
    }

    /**
     * Adds a set of sounds to the audio timeline, with a given beat offset.
     */
    public void addSoundsFromTrack(Context context, Chord chord, int offsetBeat, int envelopeId, long idInstrument) throws Exception {

        // Every note whose position lies within the chord's size is scheduled at note position +
        // offsetBeat. buckets must already exist, normally from loadMelody.
        updateLength(chord.getSize(), offsetBeat);
        // get the system gain
        // each melody item has a volume..that is also a factor.

        for (MelodyNote note : chord.getNotes()) {
            if (note.getPosition() < chord.getSize()) {
                long noteInstrumentId=chord.getInstrument().getId();
                // A non-zero idInstrument replaces the chord's own instrument when picking each
                // note's sound.
                if(idInstrument!=0)noteInstrumentId=idInstrument;
                int soundId = note.getSoundId(noteInstrumentId);

                int beatPosition = note.getPosition()+offsetBeat;
                if (sampleCache.hasAudio(soundId) == false) {
                    short[] audioAssets = note.loadSamples(context, noteInstrumentId,loader);
                    sampleCache.addAudioData(soundId, audioAssets);
                }
                double gain = chord.getInstrument().getGain();

                // The gain is half the note volume times the instrument gain. The note size sets
                // the sustain, and channel key 0 is used.
                ScheduledSound sound = new ScheduledSound(soundId, beatPosition, sampleCache.getSampleCount(soundId), (note.getVolume()*0.5)*gain, envelopeId, 0,beat,note.getSize());
                // Slots past the end of buckets raise an exception, which leaves the notes already
                // added in place.
                if(buckets.length>beatPosition) {
                    if (buckets[beatPosition] == null) {
                        buckets[beatPosition] = new ArrayList<ScheduledSound>();
                    }
                    buckets[beatPosition].add(sound);
                } else{
                    throw new Exception("Error. audio indexes not long enough "+buckets.length+" pos:"+beatPosition);
                }

            }
        }

    }


    /**
     * Adds a set of sounds to the audio timeline, with a given beat offset.
     */
    public void addSoundsFromPattern(Context context, Melody melody, int offsetBeat, int envelopeId,long instrumentId) throws Exception {

        // Schedules notes the same way as addSoundsFromTrack, reading the notes, size and
        // instrument from a Melody.
        updateLength(melody.getSize(), offsetBeat);
        // get the system gain
        // each melody item has a volume..that is also a factor.

        for (MelodyNote note : melody.getNotes()) {
            if (note.getPosition() < melody.getSize()) {
                long noteInstrumentId=melody.getInstrument().getId();
                if(instrumentId!=0)noteInstrumentId=instrumentId;
                int soundId = note.getSoundId(noteInstrumentId);

                int beatPosition = note.getPosition()+offsetBeat;
                if (sampleCache.hasAudio(soundId) == false) {
                    short[] audioAssets = note.loadSamples(context, noteInstrumentId,loader);
                    sampleCache.addAudioData(soundId, audioAssets);
                }
                double gain = melody.getInstrument().getGain();

                ScheduledSound sound = new ScheduledSound(soundId, beatPosition, sampleCache.getSampleCount(soundId), (note.getVolume()*0.5)*gain, envelopeId, 0,beat,note.getSize());
                if(buckets.length>beatPosition) {
                    if (buckets[beatPosition] == null) {
                        buckets[beatPosition] = new ArrayList<ScheduledSound>();
                    }
                    buckets[beatPosition].add(sound);
                } else{
                    throw new Exception("Error. audio indexes not long enough "+buckets.length+" pos:"+beatPosition);
                }

            }
        }

    }

    /**
     * Adds a set of sounds to the audio timeline, with a given beat offset.
     */
    public void loadMelody(Context context, MelodyBase melody, int slotCount) throws Exception {
        // Replaces buckets with slotCount empty slots, schedules the melody shifted by its extra
        // size and then lays the metronome ticks over it. A melody of size 0 leaves the existing
        // buckets untouched.
        if(melody.getSize()>0) {
            buckets = new List[slotCount];
            int offsetBeat=melody.getExtraSize();
            // The slot count selects the concrete type for the cast: 4 is a Chord, 2 a Melody and
            // 3 a Rhythm. Any other value schedules only the metronome.
            switch (melody.getSlotCount()) {
                case 4:
                    addSoundsFromTrack(context, (Chord)melody, offsetBeat,0,0);
                    break;
                case 2:
                    addSoundsFromPattern(context, (Melody)melody, offsetBeat,0,0);
                    break;
                case 3:
                    addNotes(context, (Rhythm)melody, offsetBeat,0);
                    break;
            }

            buildMetronome( slotCount);
        }
    }

    /*
        ADDS  the list of tracks to a particular beat,
        if audio exists already, reuse it.  beats sorts of
        overlay.
    */

    public void addNotes(Context context, Rhythm rhythm, int offsetBeat, int instrumentId) throws Exception {

        // For each note within the rhythm's size, registers its channel and schedules the
        // instrument's sample at position + offsetBeat. The envelope id is instrumentId, and the
        // sustain is 4 slots, from duration 3.
        int endBeat = rhythm.getSize();

        updateLength(endBeat, offsetBeat);
        for (RhythmInstrument note : rhythm.getNotes()) {
            if (note.getPosition() < endBeat) {


                long noteInstrumentId = note.getInstrumentId();
                Instrument instrument=rhythm.getInstrumentById(noteInstrumentId);
                RhythmInstrumentChannel channel=rhythm.getAccentByInstrument(noteInstrumentId);
                // The channel key combines the note's instrument id with instrumentId·10. For
                // example, noteInstrumentId 3 under instrumentId 2 gives 23.
                int channelId = (int)noteInstrumentId+(instrumentId*10);
                instruments.put(channelId,channel);
                int soundId = instrument.getIdInstrument();
                int beatPosition = note.getPosition() + offsetBeat;

                if (sampleCache.hasAudio(soundId) == false) {
                    short[] samples = instrument.loadSamples(context, loader);
                    sampleCache.addAudioData(soundId, samples);
                }
                // Unlike track and pattern notes, rhythm notes use the full note volume times the
                // instrument gain, and the channel key computed above.
                ScheduledSound sound = new ScheduledSound(soundId, beatPosition, sampleCache.getSampleCount(soundId), note.getVolume() * 1.0 * instrument.getGain(), instrumentId, channelId, beat,3);
                if(buckets.length<=beatPosition)
                    throw new Exception("Error. audio indexes not long enough "+buckets.length+" pos:"+beatPosition);
                if (buckets[beatPosition] == null) {
                    buckets[beatPosition] = new ArrayList<ScheduledSound>();
                }
                buckets[beatPosition].add(sound);

            }
        }

    }
    /**
     * Runs only when the rhythm has channels. It then starts a fresh slotCount-long bucket array
     * and registers each channel under its instrument id. It schedules the notes whose ordinal
     * equals that id, so the work grows with channels × notes.
     */
    public void addInstruments(Context context, Rhythm rhythm, int slotCount) throws Exception {

        List<RhythmInstrumentChannel> channels=rhythm.getAccents();
        if(channels.size()>0) {
            buckets = new List[slotCount];
            List<RhythmInstrument> notes=rhythm.getNotes();
            for(RhythmInstrumentChannel channel:channels) {
                int channelId=(int)channel.getInstrumentId();
                instruments.put(channelId, channel);

                Log.d(TAG, "ic=" + channel);
                for(RhythmInstrument note :notes){
                    // Both the envelope id and the channel key of these sounds are the channel id,
                    // which is what removeMelodyItem matches on.
                    if(note.getOrdinal()==channelId) {
                        // Positions below slotCount always fit, because buckets has exactly
                        // that length.
                        if (note.getPosition() < slotCount) {

                            long noteInstrumentId = note.getInstrumentId();
                            Instrument instrument = rhythm.getInstrumentById(noteInstrumentId);
                            int soundId = instrument.getIdInstrument();
                            int beatPosition = note.getPosition();

                            /*
                                load audio clip, if necessary
                             */
                            if (sampleCache.hasAudio(soundId) == false) {
                                short[] samples = instrument.loadSamples(context, loader);
                                sampleCache.addAudioData(soundId, samples);
                            }
                            ScheduledSound sound = new ScheduledSound(soundId, beatPosition, sampleCache.getSampleCount(soundId), note.getVolume() * 1.0 * instrument.getGain(), channelId, channelId, beat, 3);
                            if (buckets[beatPosition] == null) {
                                buckets[beatPosition] = new ArrayList<ScheduledSound>();
                            }
                            buckets[beatPosition].add(sound);
                        }

                    }
                }
            }
            buildMetronome( slotCount);
        }

    }


    /**
     * Adds sound that occur at a single point in time
     *
     * @param na the instrument
     * @param beatPosition the beat to play at
     * @param envId the envelope id
     * @param gain gain coefficient.
     */
    public void addSingleSound(Context context, Instrument na, int beatPosition, int envId, float gain) throws Exception {
        // The instrument id doubles as the sample-cache key and the sound id, and envId is used as
        // both the envelope id and the channel key.
        int instrumentId = registerSound(context,na);

        // this will hold how much of this instrument to play
        ScheduledSound ff = new ScheduledSound(instrumentId, beatPosition,
                sampleCache.getSampleCount(instrumentId), gain * 1.0 *
                na.getGain(), envId, envId
                ,beat,3);

        // This method does no bounds check: buckets must exist and beatPosition must be below its
        // length.
        if (buckets[beatPosition] == null) {
            buckets[beatPosition] = new ArrayList<ScheduledSound>();
        }
        buckets[beatPosition].add(ff);

    }
    public int registerSound(Context context, Instrument na) throws Exception {
        int instrumentId = na.getIdInstrument();

        // load and register the file if necessary
        if (sampleCache.hasAudio(instrumentId) == false) {
            // load samples
            short[] samples = na.loadSamples(context,loader);
            sampleCache.addAudioData(instrumentId, samples);
        }
        return instrumentId;
    }
    /**
     * Like registerSound, and it also registers the channel under its instrument id. A channel
     * already registered under that id is kept.
     */
    public int registerSoundWithEnvelope(Context context, Instrument na,RhythmInstrumentChannel instrumentChannel) throws Exception {
        int instrumentId = na.getIdInstrument();

        // load and register the file if necessary
        if (sampleCache.hasAudio(instrumentId) == false) {
            // load samples
            short[] samples = na.loadSamples(context,loader);
            sampleCache.addAudioData(instrumentId, samples);
        }
        if(instrumentChannel!=null){
            int idi=(int)instrumentChannel.getInstrumentId();
            if(instruments.get(idi)==null)
                instruments.put(idi, instrumentChannel);

        }
        return instrumentId;
    }
    /**
     * Example: beat 12000, loopStartBeat 0 and loopEndBeat 16 give loopStart 0 and position
     * 192000. The frame values then scale these by samplesPerTick.
     */
    public void recalculate(){
        // beat is the number of frames per beat slot. loopStart, position and loopFrames are in the
        // same units until ticksToFrames scales them.
        beat = getSampleCount(mode,beatN,beatD,  tempo);

        loopStart = loopStartBeat* beat;
        position = loopEndBeat* beat;
        calc=ticksToFrames(position);
        loopStartFrames = ticksToFrames(loopStart);
        loopFrames = ticksToFrames(loopBeats* beat);
        settingsLocked = false;
    }
    /**
     * The values wait here until the next recalculate, which renderAudio triggers whenever a block
     * crosses a slot boundary.
     */
    public void setPendingSettings(int tempo, int loopStartBeat,int loopEndBeat) {

        if (settingsLocked == false) {
            this.tempo = tempo;
            this.loopStartBeat = loopStartBeat;
            this.loopEndBeat = loopEndBeat;
            settingsLocked = true;

        }

    }

    /**
     * Clears channels, envelopes and scheduled sounds, and with purgeSamples true also the sample
     * cache. It then lays a fresh 1600-slot metronome grid.
     */
    public void reset(boolean purgeSamples) {


        if (purgeSamples) sampleCache = new AudioDataMap();

        this.settingsLocked = false;
        envelopes = new SparseArray<Track>();
        instruments = new SparseArray<RhythmInstrumentChannel>();
        buckets = null;

        timeOffset = 0;

        recalculate();

        buildMetronome(400*4);

    }

    private double mixBuffer[];
    private int beatEnd;
    private int beatStart;

    /**
     * Fills output with numberBarSamples shorts of the mix starting at the absolute position
     * frame_start. It is synchronized, so settings changes made through it cannot interleave with
     * another render.
     */
    public synchronized void renderAudio(
            short[] output, int frame_start, int numberBarSamples) {

        beatStart = frame_start/ beat;
        beatEnd = (frame_start + numberBarSamples)/ beat;

        // A block that spans at least one slot boundary applies any pending tempo and loop values
        // before mixing.
        if (beatEnd - beatStart > 0) {
            recalculate();
        }
        // Only slots from 16 before the block's first slot are scanned. For example, frame_start
        // 50000 with beat 12000 gives beatStart 4, so the scan starts at slot 0. A sound whose
        // start slot lies further back is no longer mixed.
        int start_beat = Math.max(beatStart - 16, 0);
        // clear mix buffer
        Arrays.fill(mixBuffer, 0);
        // create samples.
        boolean mixed = false;

        List<ScheduledSound> activeSet = null;
        if (buckets != null) {
            for (int slot = start_beat; slot < beatEnd + 1; slot++) {
                if (slot >= buckets.length||buckets[slot]==null) continue;
                activeSet = buckets[slot];
                for (int i = 0; i < activeSet.size(); i++) {
                    ScheduledSound sound = activeSet.get(i);

                    // Timing is refreshed with the current beat before the overlap test, so a
                    // tempo change moves sounds that are already scheduled.
                    sound.updateTiming(beat);
                    //if audible...
                    if (sound.overlaps(frame_start,numberBarSamples)) {  // simple interval test

                        mixSound(numberBarSamples, frame_start,sound);
                        mixed = true;
                    }
                }
            }
        }

        activeSet = pendingSounds;
        if (activeSet != null) {
            for (int i = 0; i < activeSet.size(); i++) {

                ScheduledSound sound = activeSet.get(i);

                sound.updateTiming(beat);

                if (sound.overlaps(frame_start,numberBarSamples)) {

                    mixSound(numberBarSamples, frame_start,sound);
                    mixed = true;
                }
            }
        }

        // convert mix buffer to output

        if (mixed == false) {
            // replace with emptiness.
            Arrays.fill(output, (short)0);

        } else {
            // Soft clipping with tanh keeps every value below 29490.3 × 0.95 ≈ 28016. For example,
            // a mix value of 1.0 gives tanh(0.9) ≈ 0.716, which comes out as about 20068.
            double gain = 0.95;
            double sl = 29490.3;
            int jumpRate=1;
            //make fixed stereo..
            if(dualChannel)
                jumpRate=2;
            for (int i = 0; i < numberBarSamples; i+=jumpRate) {
                // soft clipping
                output[i] = (short)(Math.tanh(mixBuffer[i] * 0.9) * sl * gain);
                // In dual-channel mode each computed value is copied to the next index, so both
                // channels of a pair carry the same sample.
                if(jumpRate == 2 && (i + 1)< output.length) {
                    output[i + 1] = output[i];
                }
            }
        }
    }


    public short[] getSampleData(int soundId) {
        return sampleCache.getSamples(soundId);
    }

    public int getTempo() {
        return tempo;
    }
    /**
     * Maps a fraction of the loop to a position in shorts. For example, 0.25 of 16 loop beats with
     * beat 12000 gives 48000.
     */
    public int fractionToSamples(float currentProgress) {
        return (int)((currentProgress * loopBeats* beat));
    }



    public int getPosition() {
        return position;
    }
    public long getLoopFrames() {
        return loopFrames;
    }
    public int getLoopBeats() {
        return loopBeats;
    }
    /**
     * This is 0 until updateSettings sets loopBeats.
     */
    public int getLoopSamples() {
        return loopBeats * beat;
    }
    public int getLoopEndBeat() {
        return loopEndBeat;
    }

    public int getLoopStartBeat() {
        return loopStartBeat;
    }

    public long getLoopStartFrames() {
        return loopStartFrames;
    }

    public int getLoopStart() {
        return loopStart;
    }

}
