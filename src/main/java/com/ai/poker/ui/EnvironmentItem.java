/*
 * Holds an environment's display name and web app URL, unchangeable after construction, for the
 * list adapter and selection activity.
 */
package com.ai.poker.ui;

public class EnvironmentItem {
    private String mEnvName;
    private String mWebAppUrl;

    public EnvironmentItem(String envName, String webAppUrl) {
        this.mEnvName = envName;
        this.mWebAppUrl = webAppUrl;
    }

    String getEnvName() {
        return mEnvName;
    }

    public String getWebAppUrl() {
        return mWebAppUrl;
    }

}
