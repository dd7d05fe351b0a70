// Host callback of a BelsarioRequest: told to play the video on the phone, with the reason.
package tv.belsario.api;

import androidx.annotation.NonNull;

public interface RequestCallback {

    void doPlayOnPhone(@NonNull BelsarioStatus status);
}
