// The example host's screen: a video with the SDK's cast icon, a play button that asks the SDK to
// play the video (on the TV when one is chosen), and the SDK's cast bar at the bottom.
package tv.belsario.example;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.CastBarFragment;

public class ExampleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        findViewById(R.id.example_play).setOnClickListener(v -> {
            // false: the SDK leaves the video to the host, whose own player plays it here
            if (!BelsarioContext.getInstance().smartPlay(this, ExampleSmartPlayAdapter.VIDEO_GUID, 0)) {
                new ExampleSmartPlayAdapter().playOnLocalDevice(this, ExampleSmartPlayAdapter.VIDEO_GUID, 0, true, null);
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.example_cast_bar, new CastBarFragment())
                    .commitNow();
        }
    }
}
