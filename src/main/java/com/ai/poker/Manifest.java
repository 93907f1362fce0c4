/*
 * Constants holding the app's custom permission names, each prefixed with the application package.
 */
package com.ai.poker;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.poker888.GP.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.poker888.GP.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA = "com.poker888.GP.permission.UA_DATA";
  }
}
