package app.bluetooth.device;

/**
 * Hands one update step to the process's listener on the UI thread.
 */
public final class UpdateStateTask implements Runnable {
    public final FirmwareUpdateProcess process;
    public final UpdateState state;
    public final float progress;

    public UpdateStateTask(FirmwareUpdateProcess process, UpdateState state, float progress) {
        this.process = process;
        this.state = state;
        this.progress = progress;
    }

    @Override
    public void run() {
        process.device.updateState = state.ordinal();
        NetworkListener listener = process.pendingConnection;
        if (listener != null) {
            listener.onUpdateProgress(state, progress);
        }
    }
}
