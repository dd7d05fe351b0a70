package tv.belsario.ui.workflows.states.types;

import java.util.Locale;

/**
 * A TreeStateManager is a core state that is nestable.
 * Life-cycle more complicated than a model state manager.
 */
public abstract class TreeStateManager extends ViewStateManager {

  /**
   * Shared by every tree and incremented once per root without synchronization. Children copy
   * their root's ID, so the log lines of one tree share the same prefix.
   */
  private static int globalTraversalID = 0;

  /* String prefix when logging state start/stop */
  private int traversalID;

  /* Number of levels down the tree I am (1 is the root) */
  private int depth;

  protected TreeStateManager parentStateManager;
  protected TreeStateManager childStateManager;

  /*****************************************************************************
   *****************************************************************************
   *
   * Construction, Setup, Teardown
   *
   *****************************************************************************
   ****************************************************************************/

  public TreeStateManager(TreeStateManager parentStateManager) {
    super();

    this.parentStateManager = parentStateManager;
    if (null == this.parentStateManager) {
      this.depth = 1;
      this.traversalID = ++TreeStateManager.globalTraversalID;
    } else {
      // A root has depth 1 and each child adds 1. A grandchild of a root has depth 3, so
      // getStateNameString indents it by 9 spaces.
      this.depth = this.parentStateManager.depth + 1;
      this.traversalID = this.parentStateManager.traversalID;
    }
  }

  /*****************************************************************************
   *****************************************************************************
   *
   * State life cycle
   *
   *****************************************************************************
   ****************************************************************************/

  @Override
  public String getStateNameString() {
    // Indent the state name by the depth of this state in the tree
    return String.format(Locale.US, "[%d] %s %s", this.traversalID, String.format("%" + (3 * depth) + "s", " "), super.getStateNameString());
  }

  /**
   * Start the nestable activity manager
   *
   * start() or resume() must be called on child activity managers
   * before finish() is called.
   *
   * @return true if started, false if we're already started
   */
  public boolean start(TreeStateManager nextState) {

    // Do actual start of the state
    if (this.beforeStart()) {
      // Starting succeeds only when beforeStart accepts the transition.
      return true;
    }
    return false;
  }

  /**
   * Starts without a next state.
   */
  @Override
  public boolean start() {
    return this.start(null);
  }

  /**
   * Resume the nestable activity manager
   *
   * start() or resume() must be called on child activity managers
   * before finish() is called.
   *
   * @return true if resumed, false if we're already started
   */
  public boolean resume(TreeStateManager nextState) {

    // Do actual resume of the state
    if (this.beforeResume()) {
      return true;
    }
    return false;
  }

  /**
   * Resumes without a next state.
   */
  @Override
  public boolean resume() {
    return this.resume(null);
  }

  @Override
  public boolean stop() {
    // Stop any child
    if (null != childStateManager) {
      // The child is stopped first so that the deepest state stops before its parents. The child's
      // result is ignored and the reference is kept.
      childStateManager.stop();
    }

    return this.beforeStop();
  }

  public TreeStateManager getRoot() {
    if (null == this.parentStateManager) {
      return this;
    } else {
      // Recurses once per level, so a state at depth n makes n - 1 calls.
      return this.parentStateManager.getRoot();
    }
  }

  /**
   * allows overriding to add any other behavior
   *
   * @return true if succesfully finished and resumed my parent
   */
  public boolean onFinish(TreeStateManager nextState) {

    // Have I started?  My child may have finished just fine before I started
    // all over again.
    if (this.beforeOnFinish()) {
      // The child reference is cleared before the parent resumes. When beforeOnFinish refuses, the
      // parent is left untouched.
      childStateManager = null;

      if (null != parentStateManager) {
        parentStateManager.resume(nextState);
      }
      return true;
    }

    return false;
  }

  @Override
  public boolean onFinish() {
    return this.onFinish(null);
  }

  /**
   * @return true if started and resumed my parent
   */
  @Override
  public boolean onFailure() {
    // Have I started?  My child may "fail" fine before I started
    // all over again.
    if (this.beforeOnFailure()) {
      childStateManager = null;

      if (null != parentStateManager) {
        // Unlike onFinish, the parent resumes with no next state.
        parentStateManager.resume();
      }
      return true;
    }
    return false;
  }

  public TreeStateManager getChildStateManager() {
    return this.childStateManager;
  }
}
