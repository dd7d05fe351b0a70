// Finding device card: the UI config's finding device title, subtitle and text (for the one TV the
// selection waits for, or for any TV), and a button with the config's label that closes it.
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioTextView;

public class FindingDeviceCardFragment extends BaseFragment<FindingDeviceCardContract.Controller> implements FindingDeviceCardContract.View {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_finding_device_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UiConfigManager uiConfig = UiConfigManager.getInstance();
        ((BelsarioTextView) view.findViewById(R.id.vzb_findingDevice_title)).setText(uiConfig.getCardFindingDeviceTitle());
        ((BelsarioTextView) view.findViewById(R.id.vzb_findingDevice_subtitle)).setText(uiConfig.getCardFindingDeviceSubtitle());

        // A policy naming its device waits for that one TV
        FindingDeviceCardContract.Controller controller = getCardController();
        boolean singleDevice = null != controller && null != controller.getSelectionState().policyDeviceInstance();
        ((BelsarioTextView) view.findViewById(R.id.vzb_findingDevice_text)).setText(singleDevice
                ? uiConfig.getCardFindingTextSingleDevice() : uiConfig.getCardFindingTextMultipleDevice());

        BelsarioButton closeButton = view.findViewById(R.id.vzb_findingDevice_close);
        closeButton.setText(uiConfig.getCardFindingDeviceConfirmActionLabel());
        // The card screen stays for the flow's next card
        closeButton.setOnClickListener(v -> BelsarioUi.getStackManager().dismissCard(this, false));
    }
}
