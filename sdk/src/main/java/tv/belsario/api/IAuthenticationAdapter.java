// Host adapter that tells the SDK whether the user is signed in before casting, and signs the user
// in when the SDK asks; the host then calls BelsarioContext.onUserAuthCompleted.
package tv.belsario.api;

import android.app.Activity;

import androidx.annotation.Nullable;

public interface IAuthenticationAdapter {

    /**
     * The host's sign-in status of the user, or null when the user is not signed in.
     */
    @Nullable
    Object getUserAuthenticationStatus();

    /**
     * Starts the host's sign-in of the user over activity.
     */
    void startUserAuthentication(Activity activity);
}
