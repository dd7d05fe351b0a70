/*
 * Records when cards were shown as millisecond timestamps in BelsarioStorage, keyed by card name,
 * and turns them back into whole hours or days elapsed. Every logCardShown call writes the time
 * under the card's own key and under Card.ANY. The identifier variant also writes a
 * card_identifier key, which only the two-argument daysSinceCardShown reads. A stored zero makes
 * the elapsed-time methods return a span of about a century instead of a real interval.
 */
package tv.belsario.ui.stack;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;

import tv.belsario.model.session.BelsarioStorage;

public class CardStatManager {

    /**
     * Sentinel returned when no time is recorded: 100 years of 365 days gives 876,000 hours or
     * 36,500 days, both within int range.
     */
    private static final int REALLY_LONG_TIME_IN_HOURS = 100 * 365 * 24;
    private static final int REALLY_LONG_TIME_IN_DAYS = 100 * 365;
    private static final String KEY_SEPARATOR = "_";

    /**
     * Set by either logCardShown and never cleared here, not even by reset. It lives only in this
     * instance and is not written to storage.
     */
    public boolean hasAnyCardBeenShownInThisSession = false;

    public CardStatManager() { }

    public void logCardShown(@NonNull Card card) {
        if (null != card) {
            hasAnyCardBeenShownInThisSession = true;
            // Each line reads the clock separately, so the ANY and card timestamps can differ by a
            // millisecond.
            BelsarioStorage.putLong(Card.ANY.name(), new Date().getTime());
            BelsarioStorage.putLong(card.name(), new Date().getTime());
        }
    }

    public void logCardShown(@NonNull Card card, @NonNull String identifier) {
        if (null != card && null != identifier) {
            hasAnyCardBeenShownInThisSession = true;
            // One reading is shared by all three keys so they hold exactly the same time.
            long currentTime = new Date().getTime();
            // For example, DEVICE_STATUS with identifier abc gives the key DEVICE_STATUS_abc.
            String compositeKey = createCompositeKey(card, identifier);
            BelsarioStorage.putLong(Card.ANY.name(), currentTime);
            BelsarioStorage.putLong(card.name(), currentTime);
            BelsarioStorage.putLong(compositeKey, currentTime);
        }
    }

    public boolean hasCardBeenShown(@NonNull Card card) {
        long value = BelsarioStorage.getLong(card.name());
        // Any positive stored time counts as shown; zero or a negative value reads as not shown.
        if (value > 0) {
            return true;
        }
        return false;
    }

    public long hoursSinceCardShown(@NonNull Card card) {
        if (null == card) {
            return REALLY_LONG_TIME_IN_HOURS;
        }

        long timeSaved = BelsarioStorage.getLong(card.name());
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_HOURS;
        }

        long timeInterval = new Date().getTime() - timeSaved;
        // Integer division truncates, so 90 minutes (5,400,000 ms) gives 1 hour. A clock set back
        // below the saved time gives a negative result.
        return timeInterval / (1000 * 60 * 60);
    }

    public long daysSinceCardShown(@NonNull Card card) {
        if (null == card) {
            return REALLY_LONG_TIME_IN_DAYS;
        }

        long timeSaved = BelsarioStorage.getLong(card.name());
        if (timeSaved == 0) {
            return REALLY_LONG_TIME_IN_DAYS;
        }

        long timeInterval = new Date().getTime() - timeSaved;
        // Truncates to whole days, so 47 hours since the show gives 1.
        return timeInterval / (1000 * 60 * 60 * 24);
    }

    /**
     * Reads only the composite key, so shows logged without this identifier do not count here.
     */
    public long daysSinceCardShown(@NonNull Card card, @NonNull String identifier) {
        if (null != card && null != identifier) {
            String compositeKey = createCompositeKey(card, identifier);
            long timeSaved = BelsarioStorage.getLong(compositeKey);
            if (timeSaved == 0) {
                return REALLY_LONG_TIME_IN_DAYS;
            }

            long timeInterval = new Date().getTime() - timeSaved;
            return timeInterval / (1000 * 60 * 60 * 24);
        }
        return REALLY_LONG_TIME_IN_DAYS;
    }

    private String createCompositeKey(@NonNull Card card, @NonNull String identifier) {
        return card.name() + KEY_SEPARATOR + identifier;
    }

    /**
     * Removes the keys of the listed cards and of ANY; composite identifier keys are not touched.
     */
    @VisibleForTesting
    public void reset() {
        BelsarioStorage.removeKey(Card.ANY.name());
        BelsarioStorage.removeKey(Card.CAST_INTRODUCTION.name());
        BelsarioStorage.removeKey(Card.SMART_INSTALL.name());
        BelsarioStorage.removeKey(Card.SMART_HANDOFF.name());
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
}
