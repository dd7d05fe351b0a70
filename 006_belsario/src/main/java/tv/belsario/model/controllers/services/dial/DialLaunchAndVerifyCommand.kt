/*
 * Launches an app through the DIAL controller and, once the launch reports success, checks a
 * single time after a fixed delay whether the app is running. The command callback receives the
 * launch error, a verification error, or true when the app is found running. The check is posted
 * on the supplied handler, so its outcome is reported from that handler's thread.
 */
package tv.belsario.model.controllers.services.dial

import android.os.Handler
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/*
 * Command to launch an app using DIAL and then verify that the app
 * is running using cmdIsAppRunning.
 * The verification is scheduled on the handler after a fixed delay.
 *
 * An optional Handler can be passed to schedule the verification on.
 */
internal class DialLaunchAndVerifyCommand : Command<Boolean> {
    private val launchParams: MutableMap<String?, String?>
    private val handler: Handler
    private val dialController: DIALController
    /**
     * Delay in milliseconds between a successful launch and the one running check; a
     * not-yet-running app is not checked again.
     */
    private val verificationIntervalMS = 1000L

    /**
     * The default handler is created on the calling thread's looper, so building the command
     * without a handler requires a thread that has a looper.
     */
    constructor(
        launchParams: MutableMap<String?, String?>,
        handler: Handler = Handler(),
        dialController: DIALController
    ) {
        this.launchParams = launchParams
        this.handler= handler
        this.dialController = dialController
    }

    /**
     * The callback may be null, in which case outcomes are only logged.
     */
    override fun action(callback: ICommandCallback<Boolean>?) {
        launchAndVerifyApp(launchParams, callback)
    }

    private fun launchAndVerifyApp(
        launchParams: MutableMap<String?, String?>,
        commandCallback: ICommandCallback<Boolean>?
    ) {
        Logger.i(LOG_TAG, "Launching app with params: $launchParams")
        val launchCallback = object : ICommandCallback<Boolean>{
            override fun onSuccess(result: Boolean?) {
                Logger.d(
                    LOG_TAG,
                    "App launched successfully - scheduling verification with delay of " + verificationIntervalMS + " ms"
                )

                // Run the command after a delay
                handler.postDelayed(
                    {
                        // Posted rather than called inline so the app gets verificationIntervalMS
                        // (1000 ms) to start before the running check.
                        verifyAppIsRunning(
                            commandCallback
                        )
                    },
                    verificationIntervalMS
                )
            }

            /** Failed callback.  */
            override fun onFailure(error: BelsarioError) {
                // A launch failure passes the controller's own error through unchanged and no
                // verification is scheduled.
                Logger.w(LOG_TAG, "Launch failed: $error")
                // Dont wait for the verification, fail immediately
                commandCallback?.onFailure(error)
            }
        }

        // Launch the app
        dialController.cmdLaunchApp(launchParams, 1, 5000, launchCallback)
    }

    private fun verifyAppIsRunning(commandCallback: ICommandCallback<Boolean>?) {
        Logger.d(LOG_TAG, "Verifying app is running")

        val launchVerificationCallback = object : ICommandCallback<Boolean>{
            override fun onSuccess(isRunning: Boolean?) {
                // A null or false result counts as not running and fails the command with
                // APP_NOT_RUNNING.
                if (isRunning == true) {
                    Logger.i(LOG_TAG, "App launch verification succeeded - app is running")
                    commandCallback?.onSuccess(true)
                } else {
                    Logger.d(
                        LOG_TAG,
                        "App launch verification succeeded - app is not running yet"
                    )
                    commandCallback?.onFailure(BelsarioError("APP_NOT_RUNNING", "App not running yet"))
                }
            }
            /** Failed callback.  */
            override fun onFailure(error: BelsarioError) {
                Logger.w(
                    LOG_TAG,
                    "App launch verification failed - error: $error"
                )
                // The controller's error is only logged; the caller receives a GENERIC_ERROR
                // without its details.
                commandCallback?.onFailure(BelsarioError("GENERIC_ERROR", "App launch verification failed"))
            }
        }

        // Verify the app is running
        dialController.cmdIsAppRunning(true, launchVerificationCallback)
    }
}
