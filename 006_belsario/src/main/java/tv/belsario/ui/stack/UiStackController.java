/*
 * Keeps an in-memory stack of card fragments that matches what it adds to and removes from the
 * activity's fragment container, with only the top card's view shown. A push adds the new fragment
 * in a transaction, hides the previous top, pushes it onto the stack and asks the stack manager to
 * prune dismissed cards. A pop removes the top and makes the card below visible again.
 * Transactions are skipped when the activity is null, finishing, destroyed or changing
 * configuration, but the stack itself is still updated. View visibility changes are posted to the
 * UI thread.
 */
package tv.belsario.ui.stack;

import android.os.Build;
import android.view.View;

import androidx.annotation.AnimatorRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.Stack;

import tv.belsario.R;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

class UiStackController {

    private static final String LOG_TAG = UiStackController.class.getSimpleName();

    /**
     * Index 0 holds the oldest card and the last index holds the card on screen.
     */
    private final Stack<Fragment> mFragmentStack;

    public UiStackController() {
        mFragmentStack = new Stack<>();
    }

    public int size()
    {
        return mFragmentStack.size();
    }

    /**
     * Returns null rather than throwing when the stack is empty, since Stack.peek throws
     * EmptyStackException.
     */
    Fragment peek() {
        try {
            return mFragmentStack.peek();
        } catch (Exception e){
            return null;
        }
    }

    void pushFragment(FragmentActivity activity, Fragment fragment) {
        pushFragment(activity, fragment, false);
    }

    void pushFragment(FragmentActivity activity, Fragment fragment, boolean resetStack) {
        pushFragment(activity, fragment, 0, resetStack);
    }

    /**
     * An enterAnim of 0 selects the default slide-in, and no exit animation is set. With
     * resetStack, every earlier stacked fragment is removed in the same transaction that adds the
     * new one.
     */
    void pushFragment(FragmentActivity activity, Fragment fragment, @AnimatorRes int enterAnim, boolean resetStack) {
        if (canPerformFragmentTransaction(activity)) {
            if (enterAnim == 0) {
                enterAnim = R.animator.vzb_slide_in_left;
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction()
            .setCustomAnimations(enterAnim, 0)
            .add(R.id.vzb_fragment_container, fragment, fragment.getClass().getSimpleName());

            if (resetStack) {
                // The removals share the transaction with the add, so the container swaps cards in
                // a single commit.
                for (Fragment stackedFragment : mFragmentStack) { ft.remove(stackedFragment); }
                mFragmentStack.clear();
            }
            // commitAllowingStateLoss lets the commit run after the activity has saved its state,
            // although the change may then be lost on restore.
            ft.commitAllowingStateLoss();
        }
        // Runs before the add below, so peek still returns the previous top. After a reset the
        // stack is empty and nothing is hidden.
        changeFragmentViewVisibility(peek(), View.GONE);

        mFragmentStack.add(fragment);

        // Runs on each push, once the new card is on the stack.
        BelsarioUi.getStackManager().pruneCardsMarkedForDismissal();
        logStack(String.format("pushFragment(%s)", fragment.getClass().getSimpleName()));
    }

    void popFragment() {
        if (mFragmentStack.size() > 0) {
            // Popped before the activity check, so the stack shrinks even when no transaction can
            // run.
            Fragment topFragment = mFragmentStack.pop();

            Fragment nextFragment = peek();
            // No activity is passed in, so the popped fragment's own activity is used. getActivity
            // returns null once the fragment is detached, which skips the transaction.
            FragmentActivity topActivity = topFragment.getActivity();
            if (canPerformFragmentTransaction(topActivity)) {
                FragmentManager fragmentManager = topActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction().remove(topFragment);

                // The card below is made visible only when the removal is actually committed.
                changeFragmentViewVisibility(nextFragment, View.VISIBLE);

                transaction.commitAllowingStateLoss();
            }
        }
        logStack("popFragment");
    }

    /**
     * Drops the card wherever it sits in the stack, not only at the top, and changes no other
     * card's visibility. A card missing from the stack still gets a removal transaction.
     */
    void removeFragment(Fragment card) {
        mFragmentStack.remove(card);
        FragmentActivity cardActivity = card.getActivity();
        if (canPerformFragmentTransaction(cardActivity)) {
            FragmentManager fm = cardActivity.getSupportFragmentManager();
            fm.beginTransaction().remove(card).commitAllowingStateLoss();
        }
        logStack(String.format("dismissCard(%s)", card.getClass().getSimpleName()));
    }

    /**
     * Removes only the fragments attached to the given activity, from both the container and the
     * stack. When no transaction can run, the stack is left untouched.
     */
    void resetStack(FragmentActivity activity) {
        if (canPerformFragmentTransaction(activity)) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Iterator<Fragment> tmpIterator = mFragmentStack.iterator();
            while (tmpIterator.hasNext()) {
                Fragment f = tmpIterator.next();
                if (activity.equals(f.getActivity())) {
                    transaction.remove(f);
                    try {
                        // Iterator.remove keeps the traversal valid while deleting. Removing
                        // through the stack itself would throw ConcurrentModificationException on
                        // the next step.
                        tmpIterator.remove();
                    } catch (Exception e) {
                        Logger.w(LOG_TAG, e.getLocalizedMessage());
                    }
                }
            }
            transaction.commitAllowingStateLoss();
        }
        logStack("Reset stack");
    }

    /**
     * Clears only the in-memory stack; fragments already in the container stay there.
     */
    void clear() {
        mFragmentStack.clear();
    }

    /**
     * Every condition must hold for a transaction to be attempted.
     */
    private boolean canPerformFragmentTransaction(FragmentActivity activity) {
        // Activity#isDestroyed is only available from API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null != activity
                    && false == activity.isFinishing()
                    && false == activity.isDestroyed()
                    && false == activity.isChangingConfigurations();
        } else {
            return null != activity
                    && false == activity.isFinishing()
                    && false == activity.isChangingConfigurations();
        }
    }

    private void changeFragmentViewVisibility(Fragment fragment, int visibleState) {
        if (fragment != null) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Read when this runs, after the card's pending add has made its view.
                    final View fragmentView = fragment.getView();
                    // If the fragment has no view by the time this runs, its visibility is left
                    // unchanged.
                    if (fragmentView != null) {
                        fragmentView.setVisibility(visibleState);
                    }
                }
            });
        }
    }

    /**
     * Prints the top card first. For a stack of A then B, the lines read [1] B and then [0] A.
     */
    private void logStack(String source) {
        StringBuilder msg = new StringBuilder();

        msg.append("\n");
        msg.append("* ----------------------------------------\n");
        msg.append("* Fragment Stack: " + source + "\n");
        msg.append("* ----------------------------------------\n");
        if (mFragmentStack.isEmpty()) {
            msg.append("* EMPTY\n");
        }
        for (int i = mFragmentStack.size() - 1; i >= 0; i--) {
            final Fragment fragment = mFragmentStack.get(i);
            msg.append(String.format("* [%d] %s\n", i, (fragment != null) ? fragment.getClass().getSimpleName() : "NULL"));
        }
        msg.append("* ----------------------------------------\n");
        Logger.d(LOG_TAG, msg.toString());
    }
}
