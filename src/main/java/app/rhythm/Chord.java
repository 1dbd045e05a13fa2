/*
 * Models a chord as a Melody flagged as a chord. The copying constructor moves every setting of an
 * existing Melody into a new Chord, clone goes through that constructor, and toString prints a
 * header followed by each note's pitch and position. The class also exposes seven public offset
 * tables of twelve values each and reports a fixed slot count of four.
 */
package app.rhythm;

public class Chord extends Melody
{
    public Chord()
    {
        super();
    }

    /**
     * Builds the header name:instrumentId:size: plus a newline, then appends pitch(position), for
     * each note. The final substring drops only the newline added after the loop, so two notes
     * give for example x:3:2: newline 60(0),64(4), with the trailing comma kept.
     */
    public String toString()
    {
        String str = ""+getName()+":"+getInstrument().getId()+":"+size+":\n";
        for(int i=0; i<notes.size(); i++)
        {
            str+=notes.get(i).getPitch()+"("+notes.get(i).getPosition()+"),";
        }
        str+="\n";
        return str.substring(0,  str.length()-1);
    }

    public Chord clone()
    {
        // super.clone() yields a Melody, so it is rewrapped through the copying constructor to
        // obtain a Chord instance.
        Chord mr = new Chord(super.clone());
        mr.setChord(true);
        return mr;
    }

    /**
     * Copies each setting through the setters, taking grid and notes as the Melody getters return
     * them. It then forces the chord flag on and keeps the source's enabled state.
     */
    public Chord(Melody melody)
    {
        super();

        setId(melody.getId());
        setDateTime(melody.getDateTime());
        setInstrument(melody.getInstrument());

        setBpm(melody.getBpm());
        setName(melody.getName());
        setSize(melody.size);
        setExtraSize(melody.extraSize);
        setScale(melody.scale);

        setGrid(melody.getGrid());
        setNotes(melody.getNotes());

        setOrigin(melody.getOrigin());
        setAuthor(melody.getAuthor());

        setTicksPerBeat(melody.ticksPerBeat);
        setBeatsPerBar(melody.beatsPerBar);
        setBeatUnit(melody.beatUnit);

        setChord(true);
        setEnabled(melody.isEnabled());
    }

    public static int offsetsSet1[] = {0,2,4, 7,9,11, 14,16,18, 7,9,11};
    public static int offsetsSet2[] = {1,3,5, 8,10,12, 15,17,19, 8,10,12};
    public static int offsetsSet3[] = {2,4,6, 9,11,13, 16,18,20, 9,11,13};
    public static int offsetsSet4[] = {3,5,0, 7,10,12, 14,17,19, 10,12,7};
    public static int offsetsSet5[] = {4,6,1, 8,11,13, 15,18,20, 11,13,8};
    public static int offsetsSet6[] = {5,0,2, 7,9,12,  14,16,19, 12,7,9};
    public static int offsetsSet7[] = {6,1,3, 8,10,13, 15,17,20, 13,8,10};

    public int getSlotCount() {
        return 4;
    }
}
