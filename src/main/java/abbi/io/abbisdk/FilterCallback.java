package abbi.io.abbisdk;

/**
 * Receives the outcome of an asynchronous promotion filter check.
 */
public interface FilterCallback {
    void onResult(boolean allowed);
}
