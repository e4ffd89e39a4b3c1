/*
 * A Runnable posted once per update step. run first sets the device's updateState, then tells the
 * pending listener, if one is set.
 */
package app.bluetooth.device;

/**
 * Hands one update step to the process's listener on the UI thread. While blocks are uploaded the
 * device's updateState is the progress in percent (1-100), otherwise 0.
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
        boolean uploading = state == UpdateState.UpdateUploading || state == UpdateState.UpdateUploadingVendor;
        // Rounded and kept at least 1: a progress of 0.004 gives 1, 0.426 gives 43 and 1.0 gives
        // 100.
        process.device.updateState = uploading ? Math.max(1, Math.round(progress * 100.0f)) : 0;
        NetworkListener listener = process.pendingConnection;
        if (listener != null) {
            listener.onUpdateProgress(state, progress);
        }
    }
}
