/*
 * Times come from new Date().getTime() and are stored as longs. A stored 0 means the card was
 * never shown, and elapsed time is truncated by integer division. Smart Handoff logging also
 * writes a per-app key alongside the card's key and ANY, so per-app and general queries share one
 * store. The session flag lives only in this instance, while the stored times persist in
 * BelsarioStorage.
 */
package tv.belsario.ui.stack;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Stores when each card was shown, in epoch milliseconds, in BelsarioStorage under the card's name,
 * and reports the time elapsed since then.
 */
public class CardStatManager {

    /**
     * Returned when the card is null or has no stored time, so a check such as "at least N hours
     * since shown" treats a card that was never shown as shown long ago.
     */
    private static final int REALLY_LONG_TIME_IN_HOURS = 876000; // 100 years
    private static final int REALLY_LONG_TIME_IN_DAYS = 36500; // 100 years
    private static final String KEY_SEPARATOR = "_";
    /**
     * Set by both log methods and never cleared here, including by reset().
     */
    public boolean hasAnyCardBeenShownInThisSession = false;


    public void logCardShown(@NonNull Card card) {
        if (null == card) return;

        hasAnyCardBeenShownInThisSession = true;
        // ANY is updated on every log, so hoursSinceCardShown(Card.ANY) measures the time since
        // any card was shown.
        BelsarioStorage.putLong(Card.ANY.name(), new Date().getTime());
        BelsarioStorage.putLong(card.name(), new Date().getTime());
    }

    public void logSmartHandoffCardShown(@NonNull Card card, @NonNull String appIdentifier) {
        if (null == card || null == appIdentifier) return;

        hasAnyCardBeenShownInThisSession = true;
        // One timestamp is shared so that all three keys hold the same value.
        long currentTime = new Date().getTime();
        String compositeKey = createCompositeKey(card, appIdentifier);
        BelsarioStorage.putLong(Card.ANY.name(), currentTime);
        BelsarioStorage.putLong(card.name(), currentTime);
        BelsarioStorage.putLong(compositeKey, currentTime);
    }

    public boolean hasCardBeenShown(@NonNull Card card) {
        // card must be non-null, because name() is called without a check. Zero or a negative
        // value counts as never shown.
        long value = BelsarioStorage.getLong(card.name());
        return (value > 0);
    }

    public long hoursSinceCardShown(@NonNull Card card) {
        if (null == card) return REALLY_LONG_TIME_IN_HOURS;

        long timeSaved = BelsarioStorage.getLong(card.name());
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_HOURS;
        }

        long timeInterval = new Date().getTime() - timeSaved;
        // 1000*60*60 = 3,600,000 ms fits in an int. An elapsed 5,400,000 ms gives 1 hour,
        // truncated.
        return timeInterval / (1000 * 60 * 60);

    }

    public long daysSinceCardShown(@NonNull Card card) {
        if (null == card) return REALLY_LONG_TIME_IN_DAYS;

        long timeSaved = BelsarioStorage.getLong(card.name());
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_DAYS;
        }

        long timeInterval = new Date().getTime() - timeSaved;
        // 86,400,000 ms per day fits in an int. Forty-seven hours elapsed gives 1 day.
        return timeInterval / (1000 * 60 * 60 * 24);
    }

    public long daysSinceSmartHandoffCardShown(@NonNull Card card, @NonNull String appIdentifier) {
        if (null == card || null == appIdentifier) return REALLY_LONG_TIME_IN_DAYS;

        // Only the per-app key is read, so a plain logCardShown for the same card does not affect
        // the result.
        String compositeKey = createCompositeKey(card, appIdentifier);
        long timeSaved = BelsarioStorage.getLong(compositeKey);
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_DAYS;
        }

        long timeInterval = new Date().getTime() - timeSaved;
        return timeInterval / (1000 * 60 * 60 * 24);
    }

    private String createCompositeKey(@NonNull Card card, @NonNull String appIdentifier) {
        // SMART_HANDOFF with "abc" gives the key "SMART_HANDOFF_abc".
        return new StringBuilder()
                .append(card.name()).append(KEY_SEPARATOR)
                .append(appIdentifier).toString();

    }

    @VisibleForTesting
    public void reset() {
        BelsarioStorage.removeKey(Card.ANY.name());
        BelsarioStorage.removeKey(Card.CAST_INTRODUCTION.name());
        BelsarioStorage.removeKey(Card.SMART_INSTALL.name());
        BelsarioStorage.removeKey(Card.SMART_HANDOFF.name());
        BelsarioStorage.removeKey(Card.MULTI_DEVICE_SMART_INSTALL.name());
        BelsarioStorage.removeKey(Card.FINDING_DEVICE.name());
        BelsarioStorage.removeKey(Card.DEVICE_SELECTION.name());
        BelsarioStorage.removeKey(Card.PAIRING.name());
        BelsarioStorage.removeKey(Card.MANUAL_APP_INSTALL.name());
        BelsarioStorage.removeKey(Card.GUIDED_APP_INSTALL.name());
        BelsarioStorage.removeKey(Card.APP_INSTALL.name());
        BelsarioStorage.removeKey(Card.DEVICE_STATUS.name());
        BelsarioStorage.removeKey(Card.PLAYER.name());
        BelsarioStorage.removeKey(Card.UNEXTENDED_PLAYER.name());
        BelsarioStorage.removeKey(Card.VIDEO_TRACK_SELECTION.name());
    }

    public void resetSmartHandoffCardForApp(@NonNull Card card, @NonNull String appIdentifier) {
        if (null == card || null == appIdentifier) return;

        String compositeKey = createCompositeKey(card, appIdentifier);
        // The card's own key and ANY are kept, so general queries still see the last time the card
        // was shown.
        BelsarioStorage.removeKey(compositeKey);
    }
}
