/*
 * Lists the two ways a session can continue on another screen.
 */
package tv.belsario.model.session

enum class ContinuityMode {
    CASTING,
    HANDOFF
}
