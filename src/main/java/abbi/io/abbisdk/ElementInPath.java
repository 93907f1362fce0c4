/*
 * Pairs a fixed element name with a replaceable count of seconds spent in it; toString shows both
 * values.
 */
package abbi.io.abbisdk;

public class ElementInPath {

    private final String elementName;
    private int secondsInElement;

    public ElementInPath(String elementName, int secondsInElement) {
        this.elementName = elementName;
        this.secondsInElement = secondsInElement;
    }

    public String getElementName() {
        return elementName;
    }

    public void setSecondsInElement(int secondsInElement) {
        this.secondsInElement = secondsInElement;
    }

    public int getSecondsInElement() {
        return secondsInElement;
    }

    @Override
    public String toString() {
        return "ElementInPath{" +
                "elementName='" + elementName + '\'' +
                ", secondsInElement=" + secondsInElement +
                '}';
    }
}
