// Host adapter for authorizing playback, handed to the SDK together with the authentication
// adapter (auth.DefaultAuthzAdapter when the host gives none). Asked before a signed-out user's
// requested video plays on a TV.
package tv.belsario.api;

public interface IAuthorizationAdapter {

    /**
     * Whether the user may play the video with this GUID without signing in.
     */
    boolean isUserAuthorizedToPlay(String contentId);
}
