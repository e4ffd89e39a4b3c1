package app.core.gateway.cloud;

/**
 * Receives the telegrams that arrive on a wire.
 */
public interface WireCallback {
    void onTelegram(Wire wire, Telegram telegram);
}
