/*
 * Position contract for reorderable items: read the index, set a new one, and choose whether the
 * change is announced.
 */
package app.model;

/**
 * An item with a place in an ordered list (grid cells, units, scenes, photos); moving it sets
 * the new position, and notify tells its network.
 */
public interface LevelListener {
    int getPosition();

    void setPosition(int position, boolean notify);
}
