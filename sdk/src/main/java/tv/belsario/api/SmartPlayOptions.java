// Per-call options of BelsarioContext.smartPlay: whether the call comes from a smart
// notification, and whether the smart play card is shown.
package tv.belsario.api;

public class SmartPlayOptions {

    public boolean isFromSmartNotification = false;

    public SmartPlayCardVisibility smartPlayCardVisibility =
            SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration;
}
