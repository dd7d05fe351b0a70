/*
 * Holds a card's id, link and image fields, each preset to a default value, plus a display-state
 * enum; toString shows only the id.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class CardStatus {
    public enum DisplayStatus {
        HIDDEN, SHOWING
    }
	public String id = "UNKNOWN";
	public String url = "http://www.amazon.com/Veuve-Clicquot-Yellow-Label-Champagne/dp/B00LCIU7DE/ref=sr_1_1?ie=UTF8&qid=1430848282&sr=8-1&keywords=champagne";
    public String image = "http://greatwinenews.com/vineyard/uploads/2012/11/2010_J-bottle-montage_300dpi-1.jpg";

	public String toString() {
		return "[CardStatus Id = " + id +
			"]";
	}
}
