/*
 * Concrete CaptureState that overrides nothing, for an id the caller chooses.
 */
package abbi.io.abbisdk;

public class SimpleCaptureState extends CaptureState {
        public SimpleCaptureState(int id, CaptureDialogHost host) {
            super(host, id);
        }
    }
