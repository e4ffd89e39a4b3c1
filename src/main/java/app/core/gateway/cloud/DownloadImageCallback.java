/*
 * Receives the downloaded bytes and moves to the Unit handler's thread. There, store checks the
 * bytes, splits off the IV, decrypts the rest and saves the plaintext through the image, then
 * reports ResultOk with the image. Every failure goes to the same callback with null data.
 */
package app.core.gateway.cloud;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.PhotoImage;
import app.util.Log2;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A downloaded image: the 16-byte IV in front of the AES/CBC ciphertext (as uploaded), decrypted
 * with the visitor key of the image's network and stored as the image's file, on the network
 * handler where the sync goes on.
 */
public final class DownloadImageCallback implements ResultCallback {
    public final PhotoImage image;
    public final ResultCallback callback;

    public DownloadImageCallback(PhotoImage image, ResultCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        Unit.handler.post(() -> store(result, data));
    }

    public void store(ResultCode result, Object data) {
        // The download needs more than 16 bytes, because exactly 16 would be an IV with no
        // ciphertext. An OK result with unusable data becomes ResultFailed, so the callback never
        // sees OK without an image; any other result is passed on unchanged.
        if (result != ResultCode.ResultOk || !(data instanceof byte[]) || ((byte[]) data).length <= 16) {
            callback.onResult(result == ResultCode.ResultOk ? ResultCode.ResultFailed : result, null);
            return;
        }
        byte[] bytes = (byte[]) data;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is the owning network's visitorKey and copyOf takes the first 16 bytes as
            // IV; for example, a 48-byte download gives a 16-byte IV and 32 bytes of ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(image.owner.visitorKey, "AES"),
                    new IvParameterSpec(Arrays.copyOf(bytes, 16)));
            image.saveBytes(cipher.doFinal(bytes, 16, bytes.length - 16));
        } catch (Exception e) {
            Log2.error("downloadImage " + image + " decrypt: " + e, e);
            // A wrong key or broken padding makes doFinal throw, and the exception ends here as
            // ResultFailed.
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }
        callback.onResult(ResultCode.ResultOk, image);
    }
}
