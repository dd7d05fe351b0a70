/*
 * Fills a completion status view with the selected handoff device, the configured app-install
 * success title and subtitle, and the campaign's target app logo. The view is built in code rather
 * than from a layout, then populated in onViewCreated from the current handoff model's selected
 * device.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffCompletionCard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.base.BaseFragment
import tv.belsario.ui.presentations.views.CompletionStatusView
import tv.belsario.utils.Logger

class SmartHandoffCompletionCardFragment(): BaseFragment<SmartHandoffCompletionCardContract.Controller>(),
    SmartHandoffCompletionCardContract.View {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View {
        // onViewCreated casts the view back to CompletionStatusView, so these two methods must
        // keep returning and expecting that same type.
        return CompletionStatusView(requireContext())
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view as CompletionStatusView).run {
            val deviceInstance = CurrentDeviceModelFactory.getHandoffModelInstance().selectedDevice
            setDevice(deviceInstance)

            val title =
                SmartHandoffConfigManager.getInstance().appInstallSuccessTitle
            val subtitle =
                SmartHandoffConfigManager.getInstance().appInstallSuccessSubtitle
            Logger.v(TAG, "title: $title, subtitle: $subtitle")

            setTitle(title)
            setSubtitle(subtitle)

            // Only a SmartHandoffDeviceInstance carries a campaign config; for other devices, or
            // when there is no campaign, no app logo is set.
            val campaign = (deviceInstance as? SmartHandoffDeviceInstance)?.campaignConfig
            campaign?.let {
                setAppLogo(
                    SmartHandoffConfigManager.getInstance()
                        .getCampaignTargetAppLogoUrl(it)
                )
            }

        }
    }

    companion object {
        private const val TAG = "SmartHandoffCompletionCardFragment"
    }
}
