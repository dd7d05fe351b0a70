// One post-install update step: brings data stored by an earlier SDK version in line with this one.
package tv.belsario.model.session.versionCompat;

public interface IUpdateSanitizer {

    void sanitizeUpdate();
}
