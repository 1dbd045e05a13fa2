/*
 * Static helpers with no shared state: busy-wait delays, lookups, random picks and rhythm-pattern
 * generation, button drawables, text escaping and elapsed-time formatting. buildRhythmPattern and
 * buildRhythmPatternWithChance only supply defaults and delegate to buildRhythmPatternFull, and
 * randomDistinct draws through randomElement. Each drawable builder returns new objects on every
 * call.
 */
package app.rhythm.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.format.DateUtils;

import com.bridelin.rhythmcreator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AppUtils {

    /**
     * Spins on the calling thread, re-reading the wall clock until waitTime ms have passed, so it
     * keeps the CPU busy; zero or a negative value returns at once.
     */
    public static void waitMillis(long waitTime) {
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + waitTime;
        while(currentTime < endTime)
            currentTime = System.currentTimeMillis();
    }

    /**
     * The same spin on the monotonic nanoTime, so wall-clock changes do not affect it.
     */
    public static void spinWaitNanos(long waitTime) {
        long currentTime = System.nanoTime();
        long endTime = currentTime + waitTime;
        while(endTime >= System.nanoTime());
    }

    /**
     * Linear scan that returns the first match or -1; entries before the match must be non-null,
     * since equals is called on them.
     */
    public static int indexOf(String[] arr, String elem) {
        int idx = -1;
        for(int i = 0; i < arr.length; i++)
            if(arr[i].equals(elem)) {
                idx = i;
                break;
            }
        return idx;
    }

    // The mode does not change the size.
    public static float getPositionSize(Context context, int mode){
        return context.getResources().getDimension(R.dimen.mu_position_size);
    }

    // SPECIFIC UTILS

    public static <T> List<T> randomDistinct(List<T> elems, int size) {
        // With no more than size elements, the same list object is returned in its original order,
        // not a copy.
        if(elems.size() <= size)
            return elems;
        List<T> total = new ArrayList<>();
        // At most 100 draws are made and duplicates by equals are skipped, so the result can be
        // shorter than size; it comes out in draw order.
        for(int i = 0; i < 100; i++) {
            T elem = randomElement(elems);
            if(!total.contains(elem)) total.add(elem);
            if(total.size() >= size) break;
        }
        return total;
    }

    public static <T> T randomElement(List<T> elems) {
        // An empty list throws, because nextInt rejects a zero bound.
        return elems.get(new Random().nextInt(elems.size()));
    }

    public static String[] buildRhythmPattern(String noteBeat, String rest, int total, String[] basePattern) {
        return buildRhythmPatternWithChance(noteBeat, rest, total, basePattern, 0.9);
    }

    public static String[] buildRhythmPatternWithChance(String noteBeat, String rest, int total, String[] basePattern, double chance) {
        return buildRhythmPatternFull(noteBeat, rest, total, basePattern, chance, false);
    }

    /**
     * With basePattern, one entry is picked at random and read as comma-separated slot indices in
     * ascending order; otherwise each slot becomes noteBeat on its own with probability chance.
     */
    public static String[] buildRhythmPatternFull(String noteBeat, String rest, int total, String[] basePattern, double chance, boolean neverEmpty) {
        boolean change = false;

        String[] chord = new String[total];
        if(basePattern != null) {

            String[] steps = basePattern[(int)(Math.random()*100)%basePattern.length].split(",");
            // Example: total 8 and steps "0,3,6" give noteBeat at 0, 3 and 6 and rest elsewhere; j
            // advances only on a hit, so a step out of order or not below total stops all later
            // matches, and a non-numeric step throws NumberFormatException.
            for(int i = 0, j = 0; i < chord.length; i++) {
                if(j < steps.length && i == Integer.parseInt(steps[j])) {
                    chord[i] = noteBeat;
                    j++;
                    change = true;
                } else {
                    chord[i] = rest;
                }
            }
        } else {
            for(int i = 0; i < chord.length; i++) {
                chord[i] = rest;
                if(Math.random() < chance) {
                    chord[i] = noteBeat;
                    change = true;
                }
            }
        }

        // With neverEmpty and no hit, one random slot is forced to noteBeat, which needs total
        // above 0.
        if(neverEmpty && !change) {
            Random rand = new Random();
            chord[rand.nextInt(chord.length)] = noteBeat;
        }

        return chord;
    }

    // Style utils

    public static StateListDrawable createToggleDrawable(Context context, int clrOff, int clrOn, boolean squareBtn) {
        // Pressed gives clrOn, disabled gives the disabled color and anything else gives clrOff;
        // the first matching entry wins.
        StateListDrawable sld = new StateListDrawable();
        sld.setExitFadeDuration(50);
        sld.addState(new int[]{android.R.attr.state_pressed}, createRoundRect(clrOn, squareBtn));
        int clrDisabled = context.getResources().getColor(R.color.disabled, context.getTheme());
        // The disabled state goes before the catch-all state, which would match first.
        sld.addState(new int[]{-android.R.attr.state_enabled}, createRoundRect(clrDisabled, squareBtn));
        sld.addState(new int[]{}, createRoundRect(clrOff, squareBtn));
        return sld;
    }

    public static StateListDrawable createButtonDrawable(Context context, int clr, int brd) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{}, createGradientDrawable(clr, brd));
        return sld;
    }

    public static ShapeDrawable createRoundRect(int clr, boolean squareBtn) {
        float rad = squareBtn ? 0 : 8;
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // squareBtn squares only the top-left and bottom-right corners.
        float[] outerR = new float[] { rad, rad, 8, 8, rad, rad, 8, 8 };
        ShapeDrawable sd = new ShapeDrawable (new RoundRectShape(outerR, null, null));
        sd.getPaint().setColor(clr);
        return sd;
    }

    public static GradientDrawable createGradientDrawable(int clr, int brd) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadii(new float[]{8, 8, 8, 8, 8, 8, 8, 8});
        gd.setColor(clr);
        gd.setStroke(3, brd);
        return gd;
    }

    /**
     * Doubles single quotes and prefixes /, [, &, ], %, ( and ) with /. Slashes are handled first
     * so the ones added later are not doubled: "a/[b" becomes "a//[b", then "a///[b". replaceAll
     * takes a regex, hence the escaped [, ( and ).
     */
    public static String escapeText(String text) {
        if (text!=null) {
            text = text.replaceAll("'", "''");
            text=text.replaceAll("/","//");
            text=text.replaceAll("\\[","/[");
            text=text.replaceAll("&","/&");
            text=text.replaceAll("]","/]");
            text=text.replaceAll("%","/%");
            text=text.replaceAll("\\(","/(");
            text=text.replaceAll("\\)","/)");
            return text;
        } else
            return null;

    }

    // UI UTILS

        public static String formatTime(long timeMillis) {
            return DateUtils.formatElapsedTime(timeMillis / 1000);
        }

        public static String formatTimeDetailed(long timeMillis, boolean millis) {
            String dateStr = DateUtils.formatElapsedTime(timeMillis / 1000);
            // Hundredths come from timeMillis/10 % 100: 83456 ms gives "01:23" plus ":45", so
            // "01:23:45".
            return millis ? (dateStr + ":" + String.format("%02d", (timeMillis/10 % 100))) : dateStr;
        }

    public static int ratioToInt(float a, float b) {
        // The cast truncates toward zero: 7.9 / 2 = 3.95 gives 3.
        return (int)(a / b);
    }

    public static float scaleDimension(int dimen, float factor) {
        return dimen * factor;
    }

}
