/*
 * Exposes a fixture's ballast failure state as a read-only control. getFailure pulls this
 * control's bits out of a state through readBits and maps the number onto BallastFailureStatus.
 * Values the enum does not cover read as normal.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

/**
 * Read-only ballast failure indicator; its value indexes BallastFailureStatus.
 */
public class BallastParameter extends FixtureControl {
    public enum BallastFailureStatus {
        BallastFailureStatusNormal,
        BallastFailureStatusCurrentLimit,
        BallastFailureStatusShortCircuit,
        BallastFailureStatusOpenCircuit;

        /**
         * Cached once, so getFailure can index it without copying values() on every call.
         */
        public static final BallastFailureStatus[] ALL = values();
    }

    public BallastParameter(BinaryReader in) {
        super(in);
    }

    public BallastParameter(JSONObject json) {
        super(json);
    }

    /**
     * A value outside BallastFailureStatus reads as normal.
     */
    public BallastFailureStatus getFailure(ControlGroup state) {
        // readBits gives this control's raw field from the state; the cast keeps its low 32 bits.
        int n = (int) readBits(state);
        // The number is the enum ordinal: 2 gives ShortCircuit, while 7 or a negative number falls
        // back to Normal.
        return n >= 0 && n < BallastFailureStatus.ALL.length ? BallastFailureStatus.ALL[n] : BallastFailureStatus.BallastFailureStatusNormal;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeBallastFailureIndicator;
    }

    @Override
    public String getKey() {
        return "control_ballastFailure";
    }

    @Override
    public String getTypeName() {
        return "ballastfailure";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
