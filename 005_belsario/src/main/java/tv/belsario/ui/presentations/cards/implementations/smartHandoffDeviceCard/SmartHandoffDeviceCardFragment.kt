/*
 * Shows a card naming the selected device and an app logo. onCreateView inflates the layout.
 * onViewCreated then binds both views, writes the device's friendly name followed by a period, and
 * starts an asynchronous logo load from the URL held by the handoff config manager.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.SmartHandoffConfigManager
import tv.belsario.ui.presentations.cards.base.BaseFragment

internal class SmartHandoffDeviceCardFragment : BaseFragment<SmartHandoffDeviceCardContract.Controller>(),
    SmartHandoffDeviceCardContract.View {

    /**
     * Both views are bound in onViewCreated, and reading them before that throws because they are
     * lateinit.
     */
    private lateinit var mTVName: TextView
    private lateinit var mTVAppLogo: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vzb_fragment_smart_handoff_device_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mTVName = view.findViewById(R.id.tvTVName)
        mTVAppLogo = view.findViewById(R.id.imgAppLogo)
        // The selected device is read once, when the view is created, so this class does not
        // update the name if the selection changes later.
        mTVName.text = CurrentDeviceModelFactory.getInstance().selectedDevice.mFriendlyName + "."

        UiUtils.getImageAsync(mTVAppLogo, SmartHandoffConfigManager.getInstance().selectedAppCardImageCardLogoUrl);
    }

    companion object {
        private const val LOG_TAG = "SmartHandoffDeviceCardFragment"
    }
}
