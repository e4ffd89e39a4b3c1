/*
 * A plain holder for a switch button's position, name and fixture.
 */
package app.model;

/**
 * A named button of a switch fixture; index is its position on the switch.
 */
public class SceneButton {
    public int index;
    public String name;
    public Fixture fixture;

    /**
     * The empty constructor leaves index 0 and name and fixture null, to be set afterwards.
     */
    public SceneButton() {
    }

    public SceneButton(int index, String name, Fixture fixture) {
        this.index = index;
        this.name = name;
        this.fixture = fixture;
    }

    @Override
    public String toString() {
        return "SceneButton(" + index + ", " + name + ")";
    }
}
