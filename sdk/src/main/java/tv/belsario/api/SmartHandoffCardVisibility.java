// How the smart handoff card is shown for a smartHelp call.
package tv.belsario.api;

public enum SmartHandoffCardVisibility {
    SmartHandoffCardVisibilityShowHideBasedOnConfiguration,
    SmartHandoffCardVisibilityForceShow,
    SmartHandoffCardVisibilityForceHide
}
