/*
 * Holds a policy for automatically picking one device from the allowed devices in DeviceCache,
 * plus the device that policy last picked. Callers set a policy with setPolicy. For the two
 * specific policies they also supply a template device, either directly with
 * setPolicyDeviceInstance or built from a type and name with setPolicyDeviceType. They then call
 * doAutomaticDeviceSelection and read the outcome from getAutomaticallySelectedDeviceInstance. The
 * wait flag is only stored and returned here for callers to act on, and clearPolicy restores the
 * constructor defaults.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class AutomaticDeviceSelectionState {

	private static final String LOG_TAG = AutomaticDeviceSelectionState.class.getSimpleName();

	public enum AutomaticDeviceSelectionPolicy {
		None,                     // No automatic devices selection by default.
		SpecificDeviceInstance,   // Select the device equal to the given device instance.
		SpecificDeviceAttributes, // Use deviceType and friendlyName for automatic devices selection.
		SingleDeviceInstance,     // Select a device only when exactly one device is available.
		FirstDeviceInstance       // Select the first available device, even if there are several.
	}

	/**
	 * Chooses which branch doAutomaticDeviceSelection runs; None makes it clear the result without
	 * reading the cache.
	 */
	@NonNull
	private AutomaticDeviceSelectionPolicy policy;

	// True if we should wait for the min discovery time before applying the policy.
	// Default is false.
	private boolean shouldWaitMinDiscoveryTimeForPolicy;

	// The "given" device instance by the caller.
	@Nullable
	private DeviceInstance policyDeviceInstance;

	// The device instance that was automatically selected by us.
	@Nullable
	private DeviceInstance automaticallySelectedDeviceInstance;

	public AutomaticDeviceSelectionState() {
		policy = AutomaticDeviceSelectionPolicy.None;
		shouldWaitMinDiscoveryTimeForPolicy = false;
		policyDeviceInstance = null;
		automaticallySelectedDeviceInstance = null;
	}

	@NonNull
	public AutomaticDeviceSelectionPolicy policy() {
		return policy;
	}

	public boolean shouldWaitMinDiscoveryTimeForPolicy() {
		return shouldWaitMinDiscoveryTimeForPolicy;
	}

	@Nullable
	public DeviceInstance policyDeviceInstance() {
		return policyDeviceInstance;
	}

	/**
	 * Unlike setPolicy, this also drops the template device and any earlier selection result.
	 */
	public void clearPolicy() {

		policy = AutomaticDeviceSelectionPolicy.None;
		shouldWaitMinDiscoveryTimeForPolicy = false;
		policyDeviceInstance = null;
		automaticallySelectedDeviceInstance = null;
	}

	/**
	 * Leaves the template device and the last selection untouched, so the specific policies also
	 * need setPolicyDeviceInstance or setPolicyDeviceType before selection runs.
	 */
	public void setPolicy(@NonNull AutomaticDeviceSelectionPolicy policy, boolean shouldWaitMinDiscoveryTimeForPolicy) {

		this.policy = policy;
		this.shouldWaitMinDiscoveryTimeForPolicy = shouldWaitMinDiscoveryTimeForPolicy;
	}

	public void setPolicyDeviceInstance(@Nullable DeviceInstance policyDeviceInstance) {
		this.policyDeviceInstance = policyDeviceInstance;
	}

	/**
	 * Builds a template used only for type and name matching by the SpecificDeviceAttributes
	 * branch. An empty type returns without replacing any existing template, and an empty name
	 * leaves the template's friendly name at whatever DeviceInstance starts with.
	 */
	public void setPolicyDeviceType(@NonNull String policyDeviceType, @NonNull String policyDeviceName) {

		DeviceInstance device = new DeviceInstance();

		if (TextUtils.isEmpty(policyDeviceType)) {
			return;
		}

		device.setDeviceType(DeviceType.getDeviceType(policyDeviceType));
		if (!TextUtils.isEmpty(policyDeviceName)) {
			device.mFriendlyName = policyDeviceName;
		}
		device.setOn();

		setPolicyDeviceInstance(device);
	}

	/**
	 * Each call recomputes the selection from the current cache contents. Every branch sets the
	 * result to null before searching, so a miss never leaves a stale device from an earlier run.
	 */
	public void doAutomaticDeviceSelection() {

		if (policy == AutomaticDeviceSelectionPolicy.None) {
			Logger.v(LOG_TAG, "Policy is none");
			automaticallySelectedDeviceInstance = null;
			Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance);
			return;
		}

		// Candidates are the allowed cached devices in cache order.
		List<DeviceInstance> onOrderedDevices = DeviceCache.getInstance().getAllowedDeviceList();
		// The loops below walk this local copy rather than the list the cache returned.
		List<DeviceInstance> finalDevices = new ArrayList<>(onOrderedDevices);

		if (policy == AutomaticDeviceSelectionPolicy.SpecificDeviceInstance) {

			Logger.v(LOG_TAG, "Policy is specificDeviceInstance = " + policyDeviceInstance);
			automaticallySelectedDeviceInstance = null;

			if (null != policyDeviceInstance) {

				for (DeviceInstance device : finalDevices) {
					// Matching relies on DeviceInstance.equals, so which fields count is decided
					// by that class.
					if (device.equals(policyDeviceInstance)) {
						automaticallySelectedDeviceInstance = device;
						Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance.toShortString());
						// On a match this also sets the current device model to DISCONNECTED with
						// no device before returning.
						CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.DISCONNECTED, null);
						return;
					}
				}
			}

		} else if (policy == AutomaticDeviceSelectionPolicy.SpecificDeviceAttributes) {

			Logger.v(LOG_TAG, "Policy is specificDeviceAttributes = " + policyDeviceInstance);
			automaticallySelectedDeviceInstance = null;

			if (null != policyDeviceInstance) {

				// Compare deviceType and friendlyName only.
				for (DeviceInstance device : finalDevices) {
					// The device type must be equal, and names are compared ignoring case. A
					// template name of "UNKNOWN", in any case, matches any name: with template
					// type X and name "unknown" and cached devices A(X, "Den") then B(X, "Hall"),
					// A is chosen because it comes first.
					if (device.getDeviceType().equals(policyDeviceInstance.getDeviceType())
							&& (device.mFriendlyName.equalsIgnoreCase(policyDeviceInstance.mFriendlyName) || policyDeviceInstance.mFriendlyName.equalsIgnoreCase("UNKNOWN"))) {

						automaticallySelectedDeviceInstance = device;
						Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance.toShortString());
						return;
					}
				}
			}

		} else if (policy == AutomaticDeviceSelectionPolicy.SingleDeviceInstance) {

			// Note that the discovery gives us only allowed devices.

			Logger.v(LOG_TAG, "Policy is singleDeviceAttributes");
			automaticallySelectedDeviceInstance = null;

			// With two allowed devices the result stays null; with exactly one, that device is
			// chosen.
			if (finalDevices.size() == 1) {
				automaticallySelectedDeviceInstance = finalDevices.get(0);
			}

			Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance);

		} else if (policy == AutomaticDeviceSelectionPolicy.FirstDeviceInstance) {

			// Note that the discovery gives us only allowed devices.

			automaticallySelectedDeviceInstance = null;

			// Picks the first device in cache order; an empty list leaves the result null.
			if (finalDevices.size() > 0) {
				automaticallySelectedDeviceInstance = finalDevices.get(0);
			}

			Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance);
		}
	}

	/**
	 * Null until a run of doAutomaticDeviceSelection finds a match, and again after any run that
	 * doesn't.
	 */
	@Nullable
	public DeviceInstance getAutomaticallySelectedDeviceInstance() {
		return automaticallySelectedDeviceInstance;
	}

}
