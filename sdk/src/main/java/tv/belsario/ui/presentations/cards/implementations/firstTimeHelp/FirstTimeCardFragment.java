// First time help (welcome) card: the UI config's cast icon help title and image, and a button that
// closes it (FirstTimeManager then goes on with the cast icon flow).
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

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
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioTextView;

public class FirstTimeCardFragment extends BaseFragment<FirstTimeCardContract.Controller> implements FirstTimeCardContract.View {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_first_time_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UiConfigManager uiConfig = UiConfigManager.getInstance();
        ((BelsarioTextView) view.findViewById(R.id.vzb_firstTime_title)).setText(uiConfig.getCardCastIconHelpTitle());
        ((BelsarioImageView) view.findViewById(R.id.vzb_firstTime_image)).setImageUrl(uiConfig.getCardCastIconHelpURL());
        // The card screen stays for the flow's next card
        view.findViewById(R.id.vzb_firstTime_close).setOnClickListener(v -> BelsarioUi.getStackManager().dismissCard(this, false));
    }
}
