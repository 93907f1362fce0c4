// Stand-in for the Airship push library's config options (not the real library).
package com.urbanairship;

public class AirshipConfigOptions {

    public final boolean inProduction;
    public final String developmentAppKey, developmentAppSecret, productionAppKey, productionAppSecret, gcmSender;
    public final int developmentLogLevel, productionLogLevel, notificationAccentColor, notificationIcon;

    private AirshipConfigOptions(Builder b) {
        inProduction = b.inProduction;
        developmentAppKey = b.developmentAppKey;
        developmentAppSecret = b.developmentAppSecret;
        productionAppKey = b.productionAppKey;
        productionAppSecret = b.productionAppSecret;
        gcmSender = b.gcmSender;
        developmentLogLevel = b.developmentLogLevel;
        productionLogLevel = b.productionLogLevel;
        notificationAccentColor = b.notificationAccentColor;
        notificationIcon = b.notificationIcon;
    }

    @Override
    public String toString() {
        return "inProduction " + inProduction + " development " + developmentAppKey + "/" + developmentAppSecret
                + " log " + developmentLogLevel + " production " + productionAppKey + "/" + productionAppSecret
                + " log " + productionLogLevel + " gcmSender " + gcmSender + " accent #" + Integer.toHexString(notificationAccentColor)
                + " icon " + notificationIcon;
    }

    public static class Builder {
        private boolean inProduction;
        private String developmentAppKey, developmentAppSecret, productionAppKey, productionAppSecret, gcmSender;
        /**
         * An unset log level stays 0 in this stub; Airship's builder defaults development logging
         * to debug and production logging to error.
         */
        private int developmentLogLevel, productionLogLevel, notificationAccentColor, notificationIcon;

        public Builder setInProduction(boolean value) { inProduction = value; return this; }

        public Builder setDevelopmentAppKey(String value) { developmentAppKey = value; return this; }

        public Builder setDevelopmentAppSecret(String value) { developmentAppSecret = value; return this; }

        public Builder setDevelopmentLogLevel(int value) { developmentLogLevel = value; return this; }

        public Builder setProductionAppKey(String value) { productionAppKey = value; return this; }

        public Builder setProductionAppSecret(String value) { productionAppSecret = value; return this; }

        public Builder setProductionLogLevel(int value) { productionLogLevel = value; return this; }

        public Builder setGcmSender(String value) { gcmSender = value; return this; }

        public Builder setNotificationAccentColor(int value) { notificationAccentColor = value; return this; }

        public Builder setNotificationIcon(int value) { notificationIcon = value; return this; }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
