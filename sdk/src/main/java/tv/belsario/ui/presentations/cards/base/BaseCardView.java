// View side of a card's Controller/View contract: a card fragment driven by a controller.
package tv.belsario.ui.presentations.cards.base;

public interface BaseCardView<C extends BaseCardViewController> {

    void setController(C controller);

    void showError(String errorMessage);
}
