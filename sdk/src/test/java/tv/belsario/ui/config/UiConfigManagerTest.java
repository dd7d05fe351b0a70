// The card texts every card reads from UiConfigManager: the host's card configuration first, then
// the cloud UI config fetched from the stand-in cloud, then the built-in defaults.
package tv.belsario.ui.config;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.uiConfig.cardConfig.UICardType;
import tv.belsario.api.uiConfig.cardConfig.smartHelp.CastIntroductionCardConfiguration;
import tv.belsario.testing.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class UiConfigManagerTest {

    private static final String CONFIG = "{\"data\":{\"items\":[{\"sdkMode\":\"ACTIVE\",\"uiConfig\":{\"cardConfig\":{"
            + "\"manualAppInstall\":{\"title\":\"Install it from the store\"},"
            + "\"castIntroduction\":{\"title\":\"Watch on the big screen\",\"subtitle\":\"Tap the icon\"}}}}]}}";

    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new SdkRig(CONFIG);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void cloudTextsWinOverDefaults() {
        UiConfigManager texts = UiConfigManager.getInstance();
        // No config yet: every text is the built-in one.
        assertEquals("Cast To TV", texts.getCardCastIntroductionTitle());

        // The host's init fetches the config from the cloud.
        mRig.initAndAwaitActive();

        assertEquals("Install it from the store", texts.getCardManualAppInstallTitle());
        assertEquals("Watch on the big screen", texts.getCardCastIntroductionTitle());
        assertEquals("Tap the icon", texts.getCardCastIntroductionSubtitle().toString());
        // Texts the cloud config leaves out stay the built-in ones.
        assertEquals("Ok, Got It!", texts.getCardManualAppInstallConfirmActionLabel());
    }

    @Test
    public void hostCardTextsWinOverCloudTexts() {
        mRig.initAndAwaitActive();
        CastIntroductionCardConfiguration hostTexts = new CastIntroductionCardConfiguration();
        hostTexts.setTitle("Cast with us");
        BelsarioContext.getInstance().getUIConfiguration()
                .setCardConfiguration(hostTexts, UICardType.CAST_INTRODUCTION);

        try {
            UiConfigManager texts = UiConfigManager.getInstance();
            assertEquals("Cast with us", texts.getCardCastIntroductionTitle());
            // Texts the host leaves unset come from the cloud.
            assertEquals("Tap the icon", texts.getCardCastIntroductionSubtitle().toString());
        } finally {
            // BelsarioUi keeps the host's texts across SDK restarts.
            BelsarioContext.getInstance().getUIConfiguration().removeCardConfiguration(UICardType.CAST_INTRODUCTION);
        }
    }
}
