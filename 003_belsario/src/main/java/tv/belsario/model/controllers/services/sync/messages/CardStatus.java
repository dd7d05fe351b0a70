/*
 * Holds a card's id, link and image address as public, mutable fields, with placeholder defaults
 * from the constructor and a short text form.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class CardStatus {

    public enum DisplayStatus {
        HIDDEN, SHOWING
    }

    public String id;
    public String url;
    public String image;

    /**
     * Every field starts as a non-null placeholder, so a card built without data still has an id
     * and both addresses.
     */
    public CardStatus(){
        id = "UNKNOWN";
        url = "http://www.amazon.com/Veuve-Clicquot-Yellow-Label-Champagne/dp/B00LCIU7DE/ref=sr_1_1?ie=UTF8&qid=1430848282&sr=8-1&keywords=champagne";
        image = "http://greatwinenews.com/vineyard/uploads/2012/11/2010_J-bottle-montage_300dpi-1.jpg";
    }

    @Override
    public String toString() {
        // Only the id is printed, so a default card gives "[CardStatus Id = UNKNOWN]".
        StringBuilder sb = new StringBuilder();
        sb.append("[CardStatus ");
        sb.append("Id = ").append(id);
        sb.append("]");

        return sb.toString();
    }

}
