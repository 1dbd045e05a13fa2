package app.rhythm;

import android.content.Context;

public class PianoRollGrid {
    private final MelodyScale chromaticScale = new MelodyScale();

    public PianoRollGrid(Context context, Note basenote) throws Exception {
        chromaticScale.setIdName("chromatic");
        // A copy, so the caller's note (Melody passes the scale's selected note) keeps its octave.
        basenote = basenote.clone();
        basenote.setOctave(3); // se selecciona una octava base  a la escala
        chromaticScale.setNoteId(basenote.getMidiNote());
        boolean success = chromaticScale.loadByName(context);
        if (!success) {
            throw new Exception("Escala Chromatica de piano Roll no encontrada");
        }
    }

    public int[][] buildGrid(Melody melody) {
        // Rows are chromatic pitches and columns are pattern positions. Each cell holds a note's
        // size, and 0 means empty.
        int[][] grid = new int[chromaticScale.getSize()][];
        for (int i = 0; i < chromaticScale.getSize(); i++) {
            grid[i] = new int[melody.getSize()];
        }
        for (MelodyNote note : melody.getNotes()) {
            int chrindex = scaleIndex(note);  // se ubica el indice de la nota con respecto a la escala chromática
            int position = note.getPosition();  // se ubica la posición de la nota dentro del patrón
            // el índice se invierte: las notas más altas de la escala quedan en las primeras filas
            int chrnewindex = (chromaticScale.getSize() - 1) - chrindex;
            if ((position < melody.getSize()) && (chrnewindex < chromaticScale.getSize())) {
                grid[chrnewindex][position] = note.getSize(); // ubico  la nota en una matriz definida con la cantidad de sonidos de la escala y la cantidad de posiciones que ocupa el patrón de la UI
            } // las posiciones fuera del patrón se ignoran
        }
        return grid;
    }

    public int scaleIndex(Pitch note) {
        return chromaticScale.indexOfNote(note);
    }

}
