/*
 * A single-method listener that receives the overall result and the network whose images were gone
 * through.
 */
package app.core.gateway.cloud;

import app.core.model.Unit;

/**
 * Told when Unit.downloadImages has gone through all images of the network.
 */
public interface ImageDownloadListener {
    void onComplete(Object result, Unit network);
}
