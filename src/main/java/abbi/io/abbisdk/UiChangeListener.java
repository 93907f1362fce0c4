package abbi.io.abbisdk;

/**
 * Notified by layout listeners. An implementation may forward the call to another listener.
 */
public interface UiChangeListener {

    /**
     * Called when something on the UI has changed that might result in the need to scan the
     * active UI again.
     */
    void onUiChanged();
}
