/*
 * Static lookup tables of rhythm position combinations, each written as a comma-separated list of
 * integer positions, plus the arithmetic that sizes a measure. The arrays are grouped three to a
 * row in the PorTipo arrays, and patternsFor picks one group by denominator (and by six beats for
 * 6/8), then indexes it by typeMeasure. computeTotal and computeUnits turn a measure type and a
 * time signature into a total count and a per-beat count. The AppSettings overloads pass
 * settings.mode as typeMeasure.
 */
package app.rhythm;

import app.rhythm.util.AppSettings;

public class ChordTable {
    // Combinaciones de posiciones agrupadas por tipo de compás.

    public static final String[] semicorcheasOf3 = {
        "0",
        "0,4",
        "4"
    };

    public static final String[] semicorcheasOf8 = {
        "0",
        "4",
        "0,2",
        "2,4",
        "4,6",
        "0,6",
        "0,4",
        "2,6"
    };

    public static final String[] semicorcheasOf15 = {
        "0",
        "2",
        "4",
        "6",
        "0,2",
        "2,4",
        "4,6",
        "0,6",
        "0,4",
        "2,6",
        "0,2,4",
        "2,4,6",
        "0,4,6",
        "0,2,6",
        "0,2,4,6"
    };

    /**
     * Row order is the typeMeasure index patternsFor uses, so slots 0, 1 and 2 hold the Of3, Of8
     * and Of15 tables in that order.
     */
    public static final String[][] semicorcheasPorTipo = {
        semicorcheasOf3,
        semicorcheasOf8,
        semicorcheasOf15
    };

    public static final String[] corcheasOf3 = {
        "0",
        "0,2",
        "2"
    };

    public static final String[] corcheasOf8 = {
        "0",
        "2",
        "0,1",
        "1,2",
        "2,3",
        "0,3",
        "0,2",
        "1,3"
    };

    /**
     * Fills slot 2 of corcheasPorTipo, so patternsFor returns null for denominator 4 with
     * typeMeasure 2. The same holds for negraNone with denominator 8.
     */
    public static final String[] corcheasNone = null;

    public static final String[][] corcheasPorTipo = {
        corcheasOf3,
        corcheasOf8,
        corcheasNone
    };

    public static final String[] negraOf2 = {
        "0",
        "1"
    };

    public static final String[] negraOf3 = {
        "0",
        "1",
        "0,1"
    };

    public static final String[] negraNone = null;

    public static final String[][] negraPorTipo = {
        negraOf2,
        negraOf3,
        negraNone
    };

    public static final String[] sixEighthOf3 = {
        "0",
        "0,2,4"
    };

    public static final String[] sixEighthOf8 = {
        "0",
        "2",
        "4",
        "0,2",
        "0,4",
        "2,4",
        "0,2,4"
    };

    public static final String[] sixEighthOf9 = {
        "0",
        "2",
        "4",
        "0,2",
        "0,4",
        "2,4",
        "0,2,4",
        "0,1,2,3,4,5"
    };

    public static final String[][] sixEighthPorTipo = {
        sixEighthOf3,
        sixEighthOf8,
        sixEighthOf9
    };

    /**
     * Example: typeMeasure 4 in 3/4 gives a total of 12, and 12 / 3 = 4 units. For 6/8 the
     * computed total is ignored: typeMeasure 12 gives 18, and any other value gives 6. A zero
     * numerator outside 6/8 throws ArithmeticException.
     */
    public static int computeUnits(int typeMeasure, int numerator, int denominator) {
        int totalSemicorcheas = computeTotal(typeMeasure, numerator, denominator);
        if (numerator == 6 && denominator == 8) {
            return (typeMeasure == 12 ? 18 : 6);
        } else {
            return totalSemicorcheas / numerator;
        }
    }

    public static int computeUnitsOf(AppSettings settings) {
        return computeUnits(settings.mode, settings.beatNumerator, settings.beatDenominator);
    }

    /**
     * The 6/8 check must come before the plain denominator-8 check, or 6/8 would get the negra
     * table. Unknown denominators return null. A typeMeasure outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] patternsFor(int typeMeasure, int numBeats, int denominator) {
        if (denominator == 2) {
            return semicorcheasPorTipo[typeMeasure];
        }
        if (denominator == 4) {
            return corcheasPorTipo[typeMeasure];
        }
        if (denominator == 8 && numBeats == 6) {
            return sixEighthPorTipo[typeMeasure];
        }
        if (denominator == 8) {
            return negraPorTipo[typeMeasure];
        }
        return null;
    }

    /**
     * Integer division truncates: typeMeasure 4 in 3/8 gives (3 * 16) / 8 = 6, while 5/16 with
     * typeMeasure 1 gives 20 / 16 = 1.
     */
    public static int computeTotal(int typeMeasure, int numBeats, int denominator) {
        return (numBeats * (typeMeasure * 4)) / denominator;
    }

    public static int computeTotalOf(AppSettings settings) {
        return computeTotal(settings.mode, settings.beatNumerator, settings.beatDenominator);
    }
}
