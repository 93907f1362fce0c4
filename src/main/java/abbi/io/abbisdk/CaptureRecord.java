/*
 * Serializable holder for a capture's first and last timestamps and its SendStatus. All three
 * fields start as null.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

public class CaptureRecord implements Serializable {
    private Long firstTimestamp;
    private Long lastTimestamp;
    private SendStatus state;

    public SendStatus getState() {
        return state;
    }

    public void setState(SendStatus state) {
        this.state = state;
    }

    public void setFirstTimestamp(Long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public Long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(Long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public enum SendStatus {
        MAYBE, OK, SENT, NEVER
    }
}
