// Workflow state of a smart install (v2) workflow: the UI workflow state that
// SmartInstallManagerV2 reads its automatic device selection from.
package tv.belsario.ui.workflows.v2.entryPoint.smartHelp;

import tv.belsario.ui.workflows.states.UIWorkflowState;

public class SmartInstallWorkflowStateV2 extends UIWorkflowState {
}
