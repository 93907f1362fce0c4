/*
 * Holds the OS name that AppManager writes into its info parameter string.
 */
package com.ai.poker.logic;

class Defines {
    static final String OS = "Android";
}
