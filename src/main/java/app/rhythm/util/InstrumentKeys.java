/*
 * Static constants and key lookups for instrument sounds and icons. The same ten keys drive three
 * switches: toSoundName builds a sample name, getKeyIcon loads a drawable and isKnownKey tests
 * membership, so a key added to one belongs in all three. A switch on a null key throws
 * NullPointerException, so callers must pass a non-null key.
 */
package app.rhythm.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bridelin.rhythmcreator.R;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.core.content.ContextCompat;

/**
 * Claves y recursos de los tipos de instrumento.
 */
public class InstrumentKeys {

    public static String rawFolder = "raw";

    public static String appName ="RHYTHM CREATOR APP";

    /**
     * Five alternative server base URLs, held in public non-final statics that can be reassigned
     * at run time.
     */
    public static String serverFirst="https://server1.example";
    public static String serverSecond="https://server2.example";
    public static String serverThird="https://server3.example";
    public static String serverFourth="https://server4.example";
    public static String serverFifth="https://server5.example";
    public static int connectTimeout=15000;

    public static int defaultLimit=25;
    public static int retryCount=5;

    /**
     * Comma-separated list of 48 file names: twelve name prefixes, each with the digits 2 to 5.
     */
    public static String sampleFiles=
            "a2.wav,a3.wav,a4.wav,a5.wav,"+
                    "as2.wav,as3.wav,as4.wav,as5.wav,"+
                    "b2.wav,b3.wav,b4.wav,b5.wav,"+
                    "c2.wav,c3.wav,c4.wav,c5.wav,"+
                    "cs2.wav,cs3.wav,cs4.wav,cs5.wav,"+
                    "d2.wav,d3.wav,d4.wav,d5.wav,"+
                    "ds2.wav,ds3.wav,ds4.wav,ds5.wav,"+
                    "e2.wav,e3.wav,e4.wav,e5.wav,"+
                    "f2.wav,f3.wav,f4.wav,f5.wav,"+
                    "fs2.wav,fs3.wav,fs4.wav,fs5.wav,"+
                    "g2.wav,g3.wav,g4.wav,g5.wav,"+
                    "gs2.wav,gs3.wav,gs4.wav,gs5.wav";


    /**
     * final fixes only the reference, so the list itself can still be changed; it holds the three
     * keys that toSoundName prefixes.
     */
    public static final ArrayList<String> instrumentNames =new ArrayList<>(Arrays.asList("piano", "bass","pad"));

    /** Clave (p.ej. {@code "piano"}, {@code "K"}) → nombre de la muestra. Null si la clave no es conocida. */
    public static String toSoundName(String key, String numberOfNote) {
        // The three melodic keys get their own prefix and an underscore, so ("bass", "40") gives
        // "bass_40"; the seven other keys return numberOfNote unchanged, so ("K", "40") gives
        // "40".
        switch (key) {
            case "piano":
                return "piano_" + numberOfNote;
            case "bass":
                return "bass_" + numberOfNote;
            case "pad":
                return "pad_" + numberOfNote;
            case "K":
            case "S":
            case "H":
            case "AK":
            case "AS":
            case "AH":
            case "PC":
                return numberOfNote;
            default:
                return null;
        }
    }

    /** Icono de un instrumento. Null si la clave no es conocida. */
    public static Drawable getKeyIcon(Context context, String key) {
        // Covers the same ten keys as toSoundName, with the seven short keys listed first.
        switch (key) {
            case "K":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_kick_24dp);
            case "S":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_snare_24dp);
            case "H":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_hihat_24dp);
            case "AK":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_acustic_kick_24dp);
            case "AS":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_acustic_snare_24dp);
            case "AH":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_acustic_hihat_24dp);
            case "PC":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_rc_percussion_clave);
            case "piano":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_mu_piano_24dp);
            case "bass":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_mu_bass_24dp);
            case "pad":
                return ContextCompat.getDrawable(context, R.drawable.ic_ui_mu_pad_24dp);
            default:
                return null;
        }
    }

    /** Indica si una clave representa un instrumento conocido. */
    public static boolean isKnownKey(String key) {
        // Lists exactly the keys for which the two methods above take a non-default branch.
        switch (key) {
            case "K":
            case "S":
            case "H":
            case "AK":
            case "AS":
            case "AH":
            case "PC":
            case "piano":
            case "bass":
            case "pad":
                return true;
            default:
                return false;
        }
    }
}
