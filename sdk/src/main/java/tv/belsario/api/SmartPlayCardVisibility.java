// How the smart play card is shown for a smartPlay call.
package tv.belsario.api;

public enum SmartPlayCardVisibility {
    SmartPlayCardVisibilityShowHideBasedOnConfiguration,
    SmartPlayCardVisibilityForceShow,
    SmartPlayCardVisibilityForceHide
}
