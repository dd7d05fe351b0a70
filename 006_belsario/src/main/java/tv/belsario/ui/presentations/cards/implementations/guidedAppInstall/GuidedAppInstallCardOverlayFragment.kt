/*
 * Shows the guided app install card, an overlay with a picture of a remote, instructions and one
 * confirm button. When its view is created it asks the card controller for the install device.
 * That device's config name selects both the remote image URL and the instructions JSON from
 * UiConfigManager. The picture comes from a bundled drawable when the URL's file name ends in
 * roku-remote; otherwise it is downloaded while a spinner shows. Tapping confirm notifies the
 * controller and then closes the card.
 */
package tv.belsario.ui.presentations.cards.implementations.guidedAppInstall

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View

import java.net.URL

import org.json.JSONObject

import tv.belsario.R
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.metrics.MetricsEvent
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.ActionControlsView
import tv.belsario.ui.presentations.views.GuidedInstructionsView
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioLoadingSpinner
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class GuidedAppInstallCardOverlayFragment : OverlayFragment<GuidedAppInstallCardContract.Controller>(),
    GuidedAppInstallCardContract.View {

    companion object {
        private const val LOG_TAG = "GuidedInstallCardFragment"
    }

    override fun getCardName(): String {
        return "GUIDED_APP_INSTALL_OVERLAY_CARD"
    }

    //
    // Fragment methods
    //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged once per fragment creation, before the view exists, with both numeric arguments
        // zero.
        MetricsAdapter.logStage(MetricsEvent.GUIDED_APP_INSTALL_CARD_SHOWN, 0L, 0L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setContentView(R.layout.vzb_fragment_guided_app_install)

        // Fetch installDevice from the presenter and pass it to the
        // updateInstructions() method for showing the proper instructions
        val installDevice = cardController?.getAppInstallDevice()

        // The spinner is hidden once a resource image has been handled or a URL download succeeds.
        // After a failed download it stays visible.
        val loadingContainer = view.findViewById<BelsarioLoadingSpinner>(R.id.vzb_guided_app_install_spinner)

        // remote drawable

        val remoteImage = view.findViewById<BelsarioImageView>(R.id.vzb_guided_app_install_remote_image_view)

        // Use the bundled Roku remote image if the configured URL points to it
        val remoteImageUrl = getRemoteImageUrl(installDevice)

        // Stays empty when no URL is configured, so the roku check fails and the empty URL goes to
        // loadImageFromURL. For a path of /img/roku-remote.png the steps give roku-remote.png and
        // then roku-remote, which picks the drawable.
        var remotePartialName = ""
        if (remoteImageUrl.isNotEmpty()) {
            // A non-empty string that URL cannot parse throws MalformedURLException, which is not
            // caught here.
            val url = URL(remoteImageUrl)
            val path = url.path
            remotePartialName = path.substringAfterLast("/")
            remotePartialName = remotePartialName.substringBeforeLast(".")
        }
        if (remotePartialName.endsWith("roku-remote")) {
            loadImageFromResource(loadingContainer, remoteImage, R.drawable.vzb_roku_remote)
        } else {
            loadImageFromURL(loadingContainer, remoteImage, remoteImageUrl)
        }

        //
        // Instructions
        //
        val guidedInstructionsView = view.findViewById<GuidedInstructionsView>(R.id.vzb_guided_app_install_guided_instructions_view)

        updateInstructions(installDevice, guidedInstructionsView)

        val actionControlsView = view.findViewById<ActionControlsView>(R.id.vzb_guided_app_install_action_controls_view)
        actionControlsView.setLayoutOption(0)
        actionControlsView.getConfirmActionButton().text =
            UiConfigManager.getInstance().cardGuidedAppInstallConfirmActionLabel

        // The controller is told first, then the card closes with this reason. With no controller,
        // only the close happens.
        actionControlsView.getConfirmActionButton().setOnClickListener {
            // Signal the card controller about this action
            cardController?.userDidTapOkButton()
            closeCard("USER_TAPPED_ON_OK")
        }

    }

    //
    // Internal methods
    //

    private fun getRemoteImageUrl(installDevice: DeviceInstance?): String {
        // A null device or device type becomes an empty config name; the lookup still runs.
        return UiConfigManager.getInstance().getCardGuidedAppInstallRemoteConfigUrl(
            installDevice?.deviceType?.mConfigName ?: ""
        )
    }

    /*
     * loadImageFromURL: loads the image from the given URL into the remote image view
     */

    private fun loadImageFromURL(loadingContainer:BelsarioLoadingSpinner,
                         remoteImage: BelsarioImageView, url: String) {
        /*
         * If BelsarioUi image loading takes time, we show the loadingSpinner
         * until the image is downloaded by BelsarioImageView
         */
        remoteImage.setImageUrl(url, object: ICommandCallback<Bitmap> {
            override fun onSuccess(bitmap: Bitmap) {
                remoteImage.setImageBitmap(bitmap)

                // Stop the spinner
                loadingContainer.visibility = View.GONE
            }

            // Only logs: the spinner stays and the image view is left as it was. A null error is
            // printed as unknown.
            override fun onFailure(error: BelsarioError?) {
                Logger.v(
                    LOG_TAG,
                    "Error loading the image, error = " + (error?:"unknown")
                )
            }
        })
    }

    private fun loadImageFromResource(loadingContainer: BelsarioLoadingSpinner, remoteImage: BelsarioImageView, resId: Int) {
        // The conversion may return null, and then the view keeps its current image, but the
        // spinner is hidden in both cases.
        val bitmap: Bitmap? = UiUtils.convertDrawableToBitmap(context, resId)
        if (bitmap != null)
            remoteImage.setImageBitmap(bitmap)
        loadingContainer.visibility = View.GONE
    }

    private fun updateInstructions(installDevice: DeviceInstance?, guidedInstructionsView: GuidedInstructionsView) {
        // Builds the config name the same way as getRemoteImageUrl, so the image and the
        // instructions are looked up for the same device type.
        val instructionsObject: JSONObject = UiConfigManager.getInstance().getCardGuidedAppInstallInstructions(
            installDevice?.deviceType?.mConfigName ?: ""
        )

        guidedInstructionsView.updateUI(installDevice, instructionsObject)
    }
}
