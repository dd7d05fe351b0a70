// The authorization adapter the SDK uses when the host gives an authentication adapter but no
// authorization adapter: it adds no authorization of its own.
package tv.belsario.auth;

import tv.belsario.api.IAuthorizationAdapter;

public class DefaultAuthzAdapter implements IAuthorizationAdapter {
}
