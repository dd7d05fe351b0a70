// The authorization adapter the SDK uses when the host gives an authentication adapter but no
// authorization adapter: it authorizes no video, so a signed-out user is asked to sign in.
package tv.belsario.auth;

import tv.belsario.api.IAuthorizationAdapter;

public class DefaultAuthzAdapter implements IAuthorizationAdapter {

    @Override
    public boolean isUserAuthorizedToPlay(String contentId) {
        return false;
    }
}
