package app.rhythm;

/**
 * The key signature of a melody; rhythms have none.
 */
public class KeySignature {
}
