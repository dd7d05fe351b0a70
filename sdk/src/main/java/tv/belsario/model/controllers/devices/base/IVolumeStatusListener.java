// Told when the volume of the TV a controller drives changes.
package tv.belsario.model.controllers.devices.base;

public interface IVolumeStatusListener {

    /** volume is 0 to 1. */
    void onVolumeChanged(float volume, boolean mute);
}
