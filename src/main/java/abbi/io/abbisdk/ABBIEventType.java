package abbi.io.abbisdk;

/**
 * Event types accepted by ABBI.sendEvent and sendGoal.
 */
public enum ABBIEventType {
    GOAL(1), IN_APP_BILLING(2);

    private final int value;

    ABBIEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
