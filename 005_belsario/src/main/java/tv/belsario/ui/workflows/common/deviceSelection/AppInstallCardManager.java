/*
 * Workflow state that ensures the app is installed on the currently selected device. start reads
 * the selection and asks its DeviceController asynchronously whether the app is installed. If it
 * is, the state finishes. If not, it shows the app install card when the device can open its app
 * store, otherwise it starts the guided or manual install child, depending on UI config. While
 * active, it fails whenever a broadcast reports the selected device as disconnected. The card
 * reports back through installationDidComplete and installationDidFailWithError, and asks
 * getInitialInstallStage which stage to show first.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;

import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppInstallCardManager extends ParentStateManager implements AppInstallCardContract.Controller {

	public AppInstallCardManager(TreeStateManager parentStateManager) {
		super(parentStateManager);
	}

	@Override
	protected boolean show() {

		// If the parent class refuses to show, no card is created and false tells the caller.
		if (!super.show()) {
			return false;
		}

		// Keeps the returned card in view, the field the parent class manages.
		view = BelsarioUi.getStackManager().showAppInstallCard(this);
		
		return true;
	}
	
	@Override
	protected void addModelListeners() {

		// Each broadcast re-reads the selected device state from CurrentDeviceModelFactory instead
		// of reading the intent.
		registerBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				onDeviceStateChanged();
			}
		}, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
	}
	
	private void onDeviceStateChanged() {
		
		CurrentDeviceModel.DeviceState currentState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

		// If user deselected device, then just terminate this workflow, don't do anything.
		if (currentState.equals(CurrentDeviceModel.DeviceState.DISCONNECTED)) {
			
			// States other than DISCONNECTED fall through and are ignored.
			onFailure();
			return;
		}
	}
	
	@Override
	public boolean start(TreeStateManager parentStateManager) {

		if (!super.start(parentStateManager)) {
			return false;
		}
		
		// STEP 1 : STATUS
		
		DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		// A null device or a device without a controller ends the state through onFailure before
		// any status request.
		checkAppInstalled(device);

		return true;
	}
	
	private void checkAppInstalled(final DeviceInstance device) {

		Logger.d(LOG_TAG, "STEP 1: GetAppStatus device=" + device);

		DeviceController deviceController = device != null ? device.mDeviceController : null;

		if (null != deviceController) {

			// The answer arrives later in this callback, so start returns true before installation
			// status is known.
			deviceController.isAppInstalled(new ICommandCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean appInstalled) {

					if (appInstalled) {
						Logger.d(LOG_TAG,"App is already installed");
						onFinish();
					} else {
						Logger.d(LOG_TAG,"App is not installed, proceeding with install");
						startAppInstall(device);
					}
				}

				@Override
				public void onFailure(BelsarioError error) {
					Logger.d(LOG_TAG, "App Install check failed: " + error.getMessage());
					// Qualified this so the manager's onFailure runs, not the callback's own
					// method of the same name.
					AppInstallCardManager.this.onFailure();
				}
			});
		} else {
			onFailure();
		}
	}

	private void startAppInstall(final DeviceInstance device) {

		Logger.d(LOG_TAG, "Launching app install card " + device);

		DeviceController deviceController = device.mDeviceController;

		if (null != deviceController) {

			// If the device can launch its app store, show the app install card. Otherwise use the
			// guided app install flow if it is enabled in the config, or the manual app install flow.
			if (deviceController.canLaunchAppStore()) {
				show();
			} else {
				// Looks up the guided install block by the device type's config name; a missing or
				// unreadable "enable" value counts as false, which selects the manual flow.
				JSONObject guidedAppInstallData = UiConfigManager
						.getInstance().getFlowGuidedAppInstall(device.mBelsarioDeviceType.mConfigName);
				boolean isGuidedAppInstallEnabled = JSONReadHelper.readBoolean(guidedAppInstallData,
						"enable").getValueOrDefault(false);
				if (isGuidedAppInstallEnabled) {
					startChild(GuidedAppInstallCardManager.class);
				} else {
					startChild(ManualAppInstallCardManager.class);
				}

			}
		} else {
			onFailure();
		}
	}

	@Override
	public void installationDidComplete(boolean success, DeviceInstance device) {

		Logger.d(LOG_TAG, String.format("App install completed on %s, success = %s", device.mFriendlyName, success));

		if (success) {

			// A success reported for a device that is no longer selected returns without finishing
			// or failing, so the state stays active.
			if (!device.equals(CurrentDeviceModelFactory.getInstance().getSelectedDevice())) {

				Logger.d(LOG_TAG, "Ignoring callback from outdated selection " + device);
				return;
			}

			// Don't pop the card automatically.
			shouldPopCardOnHide = false;

			onFinish();

		} else {

			// An unsuccessful install fails the state but, unlike installationDidFailWithError,
			// keeps the device selected.
			onFailure();
		}
	}

	@Override
	public void installationDidFailWithError(String error) {

		Logger.d(LOG_TAG, "App install failed with error: " + error);

		// Deselects before failing, so the workflow ends with no device selected.
		CurrentDeviceModelFactory.getInstance().deselect();

		onFailure();
	}

	@Override
	public int getInitialInstallStage() {

		// Stage 1 when the workflow entered from SMART_HELP or any of the smart install, cast
		// introduction or pairing cards was shown earlier in it; stage 0 otherwise.
		UIWorkflowState workflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);

        if (workflowState.getEntryPoint() == EntryPointManager.EntryPoint.SMART_HELP) {
			return 1;
		} else if (workflowState.wasCardShown(Card.SMART_INSTALL)
				|| workflowState.wasCardShown(Card.CAST_INTRODUCTION)
				|| workflowState.wasCardShown(Card.PAIRING)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	protected void onDismissed() {

		Logger.d(LOG_TAG, "App install card was dismissed");
		// Dismissing the card is handled like an install error: the device is deselected, then the
		// state fails.
		CurrentDeviceModelFactory.getInstance().deselect();
		onFailure();
	}
}
