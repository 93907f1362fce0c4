// Stand-in for the AppsFlyer SDK's purchase validator listener (not the real library): the app only registers it.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
}
