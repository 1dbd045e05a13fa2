/*
 * Describes one track of events: timing, label, channel, volume and speed. It also holds the
 * selected, locked and visible state that decides whether it plays. clone makes a copy that also
 * clones each event.
 */
package app.rhythm;

import java.util.ArrayList;

public class Track {
    private long startTime = 0;
    private long endTime = 0;
    private String label = "";
    private int channel = 0;
    private int volume = 0;
    private float speed = 1;

    private boolean selected = false;
    private boolean locked = false;
    private boolean visible = false;
    private ArrayList<MelodyBase> events = new ArrayList<>();

    /**
     * Every scalar field is copied, and each MelodyBase event is cloned into a new list, so the
     * copy never shares the original list. A null event list yields an empty one.
     */
    public Track clone() {
        Track tr = new Track();

        tr.setStartTime(getStartTime());
        tr.setEndTime(getEndTime());
        tr.setLabel(getLabel());
        tr.setChannel(getChannel());
        tr.setVolume(getVolume());
        tr.setSpeed(getSpeed());
        tr.setSelected(selected);
        tr.setVisible(isVisible());
        tr.setLocked(isLocked());

        ArrayList<MelodyBase> evs = new ArrayList<>();
        if (events != null) {
            for (MelodyBase ev : events) {
               evs.add(ev.clone());
            }
        }
        tr.setEvents(evs);

        return tr;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * A track plays when it is visible or selected, unless it is locked. Visible and unlocked
     * gives true, selected but locked gives false, and hidden and unselected gives false.
     */
    public boolean isPlayable() {
        return (visible || selected) && !locked;
    }

    /**
     * Stores the given list itself, not a copy, and accepts null, which clone then treats as no
     * events.
     */
    public void setEvents(ArrayList<MelodyBase> events) {
        this.events = events;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
