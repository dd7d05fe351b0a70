package tv.belsario.ui.workflows.states.types;

import androidx.fragment.app.Fragment;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.utils.Logger;

/**
 * ViewStateManager is a state that shows a card
 * and tracks whether that card is showing, hidden or dismissed.
 */
public abstract class ViewStateManager extends ModelStateManager implements BaseCardViewController {


	public enum CardState {
		/* Card is showing */
		SHOWING,

		/**
		 * Card has been hidden because someone else is showing
		 */
		HIDDEN,

		/**
		 * Card has been dismissed
		 */
		DISMISSED;

		@Override
		public String toString() {
			// Pads or cuts the name to 16 characters so log columns line up, e.g. "SHOWING"
			// becomes 9 spaces followed by "SHOWING".
			return String.format("%16s", this.name().substring(0, Math.min(this.name().length(), 16)));
		}
	}



	/**
	 * The card view
	 */
	protected BaseCardView view;

	/**
	 * Sub-states for when card exists
	 */
	protected CardState cardSubState;

	/**
	 * Flag to control if the card is dismissed from the UI stack when this card
	 * is hidden. By default the flag is set to true.
	 */
	protected boolean shouldPopCardOnHide;

	/*****************************************************************************
	 *****************************************************************************
	 *
	 * Utilities
	 *
	 *****************************************************************************
	 ****************************************************************************/
	protected void setCardState(CardState s)
	{
		this.cardSubState = s;
		Logger.d(BASE_LOG_TAG, String.format("%s %s", s, this.getStateNameString()));
	}

	/*****************************************************************************
	 *****************************************************************************
	 *
	 * Life Cycle
	 *
	 *****************************************************************************
	 ****************************************************************************/

	/**
	 * Override to allow specialized show() methods with more args
	 */
	protected boolean show()
	{
		// Every show() resets this flag to true, so a subclass that wants its card kept on hide
		// must clear the flag after calling show().
		shouldPopCardOnHide = true;
		// FUTURE: if support for multiple card managers is needed and the manager needs to be a "passthrough" (i.e
		// not disturb a card if already being shown, then this check needs to be modified.
		if (null == this.view)
		{
			// Only the state is recorded here; the subclass assigns the view afterwards.
			this.setCardState(CardState.SHOWING);
			return true;
		}

		return false;
	}

	/**
	 * Hide the currently displayed card
	 * @return true if a card was hidden
	 */
	protected boolean hide()
	{
		// FUTURE: modify for multiple optional managers

		if (null != this.view)
		{
			this.setCardState(CardState.HIDDEN);

			// When the flag is false, the card stays on the stack but this manager forgets it.
			if (this.shouldPopCardOnHide)
				BelsarioUi.getStackManager().dismissCard(view);

			this.view = null;
			// Resets the flag so the next card is popped by default.
			this.shouldPopCardOnHide = true;
			return true;
		}

		return false;
	}

	@Override
	protected boolean beforeStop()
	{
		// Each teardown path hides the card only if the base class accepts the transition.
		if (super.beforeStop())
		{
			this.hide();
			return true;
		}
		return false;
	}

	@Override
	protected boolean beforeOnFinish()
	{
		if (super.beforeOnFinish())
		{
			this.hide();
			return true;
		}
		return false;
	}

	@Override
	protected boolean beforeOnFailure()
	{
		if (super.beforeOnFailure())
		{
			this.hide();
			return true;
		}
		return false;
	}

	/**
	 * BACK BUTTON ACTION
	 * The dismissal may arrive for a card that this manager is not showing,
	 * so guard against that.
	 */
	@Override
	public void cardWasDismissed(Fragment fragment)
	{
		Logger.d(LOG_TAG, "cardWasDismissed(): User pressed the back button");
	    /*
		Dont proceed if I am not in showing state
		(since there is some distributed state among the fragment and the specific manager here)
	 	*/
		if (null == this.view || this.cardSubState != CardState.SHOWING)
		{
			Logger.d(LOG_TAG, "Got onDismissed when not showing -- perhaps my own hide command");
			return;
		}

		// The specific card passed in matches my current active view controller?
		// dont proceed if card passed in is not a match with the current card
		if (null != this.view && this.view != fragment)
		{
			Logger.d(LOG_TAG, "Got onDismissed when not showing -- perhaps my own hide command");
			return;
		}

		// If the current active card is not null and I am still the state in charge?
		if (null != this.view && this.isStateStartedOrResumed())
		{
			// The view is cleared before onDismissed, so the hide() reached through onFailure does
			// not call dismissCard on a card that is already gone.
			Logger.d(LOG_TAG, "Dismissing card...");
			this.setCardState(CardState.DISMISSED);
			this.view = null;
		}

		// Runs even when this state is no longer started or resumed; in that case the view stays
		// set.
		this.onDismissed();
	}

	/**
	 * Router for the onDismissed callback
	 * (default goes to failure)
	 * May be overridden to do other things
	 */
	protected void onDismissed() {
		// By default a back press counts as failure, which hides the card and resumes the parent.
		this.onFailure();
	}

}
