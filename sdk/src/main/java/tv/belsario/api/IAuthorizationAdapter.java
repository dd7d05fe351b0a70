// Host adapter for authorizing playback, handed to the SDK together with the authentication
// adapter (auth.DefaultAuthzAdapter when the host gives none). The SDK only stores it.
package tv.belsario.api;

public interface IAuthorizationAdapter {
}
