// Outermost UI config source: the texts that read through it get their app placeholders
// (<app_name>, <remote_device_screen_type>) filled and <icon_cast> shown as the SDK's cast icon, as
// EnrichedTextSmartHandoffConfigSource does for the smart handoff texts. Device placeholders stay
// for the cards, which fill them with their device.
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import tv.belsario.api.BelsarioContext;

/**
 * Wraps a fallback UI config source and passes the card texts that super returns through a
 * UiConfigTextEnricher. Getters returning CharSequence use the styled overload, which keeps the
 * text's spans, fills the app placeholders and turns each <icon_cast> into the cast icon. Getters
 * returning String use enrich(), which fills only the app placeholders. Each call builds a new
 * enricher from BelsarioContext's application context, so that context must be available before
 * any getter runs.
 */
public class EnrichedTextUiConfigSource extends AbstractUiConfigSource {

    public EnrichedTextUiConfigSource(@Nullable UiConfigSource fallback) {
        super(fallback);
    }

    @NonNull
    private static UiConfigTextEnricher enricher() {
        // A new enricher is built on every call, and none is cached.
        return new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
    }

    @NonNull
    private static String enrich(@NonNull String text) {
        // An empty map fills no device values, so "Cast to <screen_device_type> from <app_name>"
        // keeps its device placeholder and gets the app's label in place of <app_name>.
        return enricher().enrichText(text, new HashMap<String, String>());
    }

    @NonNull
    @Override
    public CharSequence getCardCastIntroductionSubtitle() {
        // Each <icon_cast> becomes a single space carrying an 18dp image span, and the spans
        // already in the text stay.
        return enricher().enrichText(super.getCardCastIntroductionSubtitle());
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallSubtitle() {
        return enricher().enrichText(super.getCardSmartInstallSubtitle());
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedSubtitle() {
        return enrich(super.getCardSmartInstallGuidedSubtitle());
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        return enricher().enrichText(super.getCardSmartInstallMultiDeviceSubtitle());
    }

    @NonNull
    @Override
    public String getCardSmartPlaySubTitle() {
        return enrich(super.getCardSmartPlaySubTitle());
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationSubtitle() {
        return enrich(super.getCardSmartPlayNotificationSubtitle());
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptSubTitle() {
        return enrich(super.getCardAppInstallPromptSubTitle());
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationTitle() {
        return enrich(super.getCardAppInstallConfirmationTitle());
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationKeypadTitle() {
        return enrich(super.getCardAppInstallConfirmationKeypadTitle());
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        return enrich(super.getCardAppInstallSuccessTitle());
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureSubTitle() {
        return enrich(super.getCardAppInstallFailureSubTitle());
    }

    @NonNull
    @Override
    public String getCardManualAppInstallTitle() {
        return enrich(super.getCardManualAppInstallTitle());
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallTitle() {
        return enrich(super.getCardGuidedAppInstallTitle());
    }
}
