/*
 * Decides whether a cloud-configured forced reset of one smart-help subflow applies right now, and
 * records when that reset has been done. shouldReset reads the reset window and subflow key from
 * UiConfigManager and compares them with the JSON stored under that key. saveResetTime later
 * writes the window's end time under the same name, which ends the reset for that window. The
 * remaining helpers map between the cloud string keys and the SmartHelpOptions int constants, and
 * test a checker command or the last entry point's enabled subflows against them.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers

import org.json.JSONException
import org.json.JSONObject
import tv.belsario.api.SmartHelpOptions
import tv.belsario.model.session.BelsarioStorage
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.Logger

object SmartHelpUtil {
    private val LOG_TAG = SmartHelpUtil::class.java.simpleName

    const val KEY_LAST_RESET_TIME = "lastResetTime"
    const val CLOUD_SUBFLOW_KEY_CAST_INTRODUCTION = "castIntroduction"
    const val CLOUD_SUBFLOW_KEY_SMART_INSTALL = "smartInstall"
    const val CLOUD_SUBFLOW_KEY_SMART_HANDOFF = "smartHandoff"
    const val CLOUD_STORE_SUCCESS_ON_KEY_ON_START = "onStart"
    const val CLOUD_STORE_SUCCESS_ON_KEY_ON_SHOW = "onShow"

    fun shouldReset(): Boolean {
        // Force reset on the configured sub flow if the current time is inside the reset window
        // and that sub flow has not been reset for this window yet.
        val startTime = UiConfigManager.getInstance().getFlowSmartHelpResetStartTime()
        val endTime = UiConfigManager.getInstance().getFlowSmartHelpResetEndTime()
        val subflow = UiConfigManager.getInstance().getFlowSmartHelpResetForceSubflow()
        val smartHelpResetData = BelsarioStorage.getJSONObject(subflow)
        // optLong gives 0 when the key is absent, so a subflow that has never been reset reads as
        // 0.
        val lastResetTime = smartHelpResetData.optLong(KEY_LAST_RESET_TIME)
        val currentTime = System.currentTimeMillis()
        Logger.v(
            LOG_TAG,
            "shouldReset: subflow=$subflow, currentTime=$currentTime, startTime=$startTime, endTime=$endTime, lastResetTime=$lastResetTime"
        )
        // Example: with start=1000, end=2000 and now=1500, a stored 0 returns true. Once
        // saveResetTime stores 2000, the test 2000 < 2000 fails and the result is false. A later
        // window ending at 3000 passes again, because 2000 < 3000. An empty key never resets.
        if (subflow.isNotEmpty() && (currentTime >= startTime) && (currentTime < endTime)) {
            // Check if the subflow has been reset before
            if (lastResetTime == 0L || lastResetTime < endTime) {
                Logger.d(
                    LOG_TAG,
                    "Cloud requires reset for subflow $subflow as current time $currentTime is between start time $startTime and end time $endTime and last reset time is $lastResetTime"
                )
                return true
            }
        }
        Logger.d(
            LOG_TAG,
            "Cloud does not require reset for subflow $subflow as either current time $currentTime is not between start time $startTime and end time $endTime or last reset time is $lastResetTime"
        )
        return false
    }

    /**
     * An empty or unrecognised cloud key resolves to 0. In getSubflowName, 0 gives "unknown"; in
     * doesCommandMatchResetSubflow and isResetSubflowPresentInAPIOptions, it gives false.
     */
    fun getResetSubFlow(): Int {
        val cloudSubflow = UiConfigManager.getInstance().getFlowSmartHelpResetForceSubflow()
        val subFlow = when (cloudSubflow) {
            CLOUD_SUBFLOW_KEY_CAST_INTRODUCTION -> SmartHelpOptions.SUBFLOW_CAST_INTRODUCTION
            CLOUD_SUBFLOW_KEY_SMART_INSTALL -> SmartHelpOptions.SUBFLOW_SMART_INSTALL
            CLOUD_SUBFLOW_KEY_SMART_HANDOFF -> SmartHelpOptions.SUBFLOW_SMART_HANDOFF
            else -> 0
        }
        Logger.v(LOG_TAG, "getResetSubFlow: cloudSubflow=$cloudSubflow, resolved subFlow=$subFlow")
        return subFlow
    }

    /**
     * This is the inverse of getResetSubFlow for the three known subflows. saveResetTime relies on
     * it so that it writes under the same storage key that shouldReset reads.
     */
    fun getSubflowName(subflow: Int): String {
        val name = when (subflow) {
            SmartHelpOptions.SUBFLOW_CAST_INTRODUCTION -> CLOUD_SUBFLOW_KEY_CAST_INTRODUCTION
            SmartHelpOptions.SUBFLOW_SMART_INSTALL -> CLOUD_SUBFLOW_KEY_SMART_INSTALL
            SmartHelpOptions.SUBFLOW_SMART_HANDOFF -> CLOUD_SUBFLOW_KEY_SMART_HANDOFF
            else -> "unknown"
        }
        Logger.v(LOG_TAG, "getSubflowName: subflow=$subflow, name=$name")
        return name
    }

    /**
     * Returns null if JSONObject.put throws, and saveResetTime passes that result on to storage
     * unchanged.
     */
    fun getJson(resetTime: Long): JSONObject? {
        return try {
            val json = JSONObject()
            json.put(KEY_LAST_RESET_TIME, resetTime)
            Logger.v(LOG_TAG, "getJson: encoded resetTime=$resetTime")
            json
        } catch (e: JSONException) {
            Logger.w(LOG_TAG, "getJson: failed to encode resetTime=$resetTime, error=${e.message}")
            null
        }
    }

    /**
     * Matches by checker class, not by any state the command holds.
     */
    fun doesCommandMatchResetSubflow(command: FlowCheckerCommand<*>, resetSubflow: Int): Boolean {
        val matches = when (resetSubflow) {
            SmartHelpOptions.SUBFLOW_CAST_INTRODUCTION -> command is CastIntroductionChecker
            SmartHelpOptions.SUBFLOW_SMART_INSTALL -> command is SmartInstallChecker
            SmartHelpOptions.SUBFLOW_SMART_HANDOFF -> command is SmartHandoffChecker
            else -> false
        }
        Logger.v(LOG_TAG, "doesCommandMatchResetSubflow: command=${command::class.java.simpleName}, resetSubflow=$resetSubflow, matches=$matches")
        return matches
    }

    fun isResetSubflowPresentInAPIOptions(resetSubflow: Int): Boolean {
        // Uses only the most recently created entry point manager. With no manager or no
        // smart-help options, the answer is false.
        val entryPointManager = BelsarioUi.getWorkflowManager().lastCreatedEntryPointManager
        val isPresent = when (entryPointManager) {
            null -> false
            else -> {
                val smartHelpOptions = entryPointManager.workflowState.smartHelpOptions
                // enabledSubflows is treated as a bit mask, and the reset subflow counts as
                // present when any of its bits are set.
                smartHelpOptions != null && ((smartHelpOptions.enabledSubflows and resetSubflow) != 0)
            }
        }
        Logger.v(LOG_TAG, "isResetSubflowPresentInAPIOptions: resetSubflow=$resetSubflow, isPresent=$isPresent")
        return isPresent
    }

    /**
     * Stores the reset time in the Belsario storage for the current subflow if:
     * 1. The current subflow is the one being reset
     * 2. The "endTime" is not 0
     * 3. The configured cloud condition for storing the reset time matches the current condition.
     *
     * @param currentSubflow The current subflow
     * @param forOption Option that the reset time is for
     */
    fun saveResetTime(currentSubflow: Int, forOption: String) {
        val endTime: Long = UiConfigManager.getInstance().getFlowSmartHelpResetEndTime()
        val subflow: Int = getResetSubFlow()
        val storeSuccessOn: String = UiConfigManager.getInstance().getFlowSmartHelpResetStoreSuccessOn()
        // All three conditions must hold. A zero end time means no window is configured.
        // storeSuccessOn picks the moment the reset counts as done, such as the onStart or onShow
        // values, so a call for the other option stores nothing.
        if ((currentSubflow == subflow) && (0L != endTime) && (forOption == storeSuccessOn)) {
            val subflowName: String = getSubflowName(subflow)
            // Storing endTime itself, rather than the current time, keeps lastResetTime from being
            // below endTime, so shouldReset stays false until a new window with a later end time
            // is configured.
            BelsarioStorage.putJSONObject(subflowName, getJson(endTime))
        }
    }
}
