package app.buffer;

import app.audio.MelodyRenderer;

/**
 * A ring of sample buffers that a filler thread renders ahead of playback with
 * MelodyRenderer.renderAudio, from getLoopStart to the loop end (getPosition),
 * wrapping to the start. Both are read again for every buffer, because renderAudio applies pending
 * tempo and loop changes. Offsets and lengths are in shorts of the renderer's timeline.
 */
public class BufferSource implements Runnable {
    private final MelodyRenderer renderer;
    private final short[][] buffers;
    private final int[] offsets;
    private final int[] lengths;
    private final boolean[] loopEnds;
    private int readIndex, writeIndex, filled;
    private int position;
    private boolean wrap, lastLoopEnd;
    private volatile boolean released;
    private volatile float volume = 1f;
    private Thread thread;

    public BufferSource(int bufferShorts, int count, MelodyRenderer renderer) {
        this.renderer = renderer;
        buffers = new short[count][bufferShorts];
        offsets = new int[count];
        lengths = new int[count];
        loopEnds = new boolean[count];
    }

    /** Renders the whole ring from the loop start. */
    public synchronized void prepare() {
        position = renderer.getLoopStart();
        wrap = false;
        readIndex = 0;
        writeIndex = 0;
        for (int i = 0; i < buffers.length; i++) {
            fill(i);
        }
        filled = buffers.length;
    }

    /** Starts the thread that refills the buffers as they are consumed. */
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    private void fill(int slot) {
        if (wrap) {
            position = renderer.getLoopStart();
        }
        int n = Math.max(0, Math.min(buffers[slot].length, renderer.getPosition() - position));
        renderer.renderAudio(buffers[slot], position, n);
        float v = volume;
        if (v != 1f) {
            for (int i = 0; i < n; i++) {
                buffers[slot][i] = (short) (buffers[slot][i] * v);
            }
        }
        offsets[slot] = position;
        lengths[slot] = n;
        position += n;
        wrap = position >= renderer.getPosition();
        loopEnds[slot] = wrap;
    }

    @Override
    public void run() {
        while (true) {
            int slot;
            synchronized (this) {
                while (filled == buffers.length && !released) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (released) return;
                slot = writeIndex;
            }
            fill(slot);
            synchronized (this) {
                writeIndex = (writeIndex + 1) % buffers.length;
                filled++;
                notifyAll();
            }
        }
    }

    /** The next rendered buffer; waits until the filler has one. */
    public synchronized short[] getBuffer() {
        while (filled == 0 && !released) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        return buffers[readIndex];
    }

    public synchronized int getLength() {
        return lengths[readIndex];
    }

    public synchronized int getOffset() {
        return offsets[readIndex];
    }

    /** Hands the current buffer back for refilling; isLoopEnd then tells whether it ended the loop. */
    public synchronized void advance() {
        lastLoopEnd = loopEnds[readIndex];
        readIndex = (readIndex + 1) % buffers.length;
        filled--;
        notifyAll();
    }

    public synchronized boolean isLoopEnd() {
        return lastLoopEnd;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void release() {
        synchronized (this) {
            released = true;
            notifyAll();
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
