/*
 * Base for one step of capture mode. It holds the dialog host and a numeric id and offers empty
 * start, stop, activation and finish hooks for subclasses; isAvailable returns true unless
 * overridden.
 */
package abbi.io.abbisdk;

public abstract class CaptureState {
    private final int id;
    private final CaptureDialogHost host;

    public CaptureState(CaptureDialogHost host, int id) {
        this.id = id;
        this.host = host;
    }

    public int getId() {
        return id;
    }

    protected CaptureDialogHost getHost() {
        return host;
    }

    public void onActiveChanged(boolean active) {
    }

    public void onStart() {}

    public void onStop() {}

    public boolean isAvailable() {
        return true;
    }

    public void onFinish() {}
}
