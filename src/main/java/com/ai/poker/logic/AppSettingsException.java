/*
 * The checked exception AppSettings throws for unloaded settings or failed JSON lookups.
 */
package com.ai.poker.logic;

public class AppSettingsException extends  Exception {
    AppSettingsException(String message) {
        super(message);
    }
}
