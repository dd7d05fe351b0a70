// Host adapter that tells the SDK whether the user is signed in before casting.
package tv.belsario.api;

import androidx.annotation.Nullable;

public interface IAuthenticationAdapter {

    /**
     * The host's sign-in status of the user, or null when the user is not signed in.
     */
    @Nullable
    Object getUserAuthenticationStatus();
}
