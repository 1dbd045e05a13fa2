/*
 * Holds the fields shared by subclasses such as Instrument: keys, display name and state flags,
 * with 1/0 getters for flags stored as integers. Subclasses supply deletion, cloning and a slot
 * count. The constructor calls reset, so every instance starts enabled and playable, with an empty
 * identifier and name.
 */
package app.rhythm;

import android.content.Context;

/**
 * Base class that holds common fields and methods for music items such as instruments and melodies.
 */
public abstract class InstrumentBase {

    protected long id;
    protected String identifier;
    protected String name;
    protected boolean enabled;
    protected boolean downloaded;
    protected boolean versionPro;
    protected boolean recent;
    /**
     * reset never touches position and custom, so they keep the Java defaults of 0 and false
     * unless set.
     */
    private int position;
    private boolean custom;
    private boolean locked;
    private boolean playable;

    public InstrumentBase() {
        reset();
    }

    public void setVersionPro(boolean versionPro) {
        this.versionPro = versionPro;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The flag getters turn booleans into 1 or 0 for integer database columns, as
     * Instrument.toContentValues uses them.
     */
    public int getDownloadedFlag() {
        return downloaded ? 1 : 0;
    }

    public long getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public int getRecentFlag() {
        return recent ? 1 : 0;
    }

    public int getVersionProFlag() {
        return versionPro ? 1 : 0;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public abstract boolean delete(Context context);

    public boolean isCustom() {
        return custom;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getEnabledFlag() {
        return enabled ? 1 : 0;
    }

    public boolean isPlayable() {
        return playable;
    }

    public boolean isLocked() {
        return locked;
    }

    public abstract InstrumentBase clone();

    public boolean isVersionPro() {
        return versionPro;
    }

    /**
     * Restores defaults for every field except position and custom. Calling it on a loaded item
     * also clears id and identifier.
     */
    public void reset() {
        id = 0;
        name = "";
        identifier = "";
        enabled = true;
        downloaded = false;
        versionPro = false;
        recent = false;
        locked = false;
        playable = true;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public abstract int getSlotCount();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
