/*
 * A plain holder that pairs a two-letter ISO language code with its three-letter form and Locale.
 * AppManager.getDeviceLanguage builds one for every ISO language to map the default locale back to
 * its two-letter code.
 */
package com.ai.poker.logic;

import java.util.Locale;

class ISOHelper {
    private String _iso2;
    private String _iso3;
    private Locale _locale;

    String getIso3() {
        return _iso3;
    }

    void setIso3(String iso3) {
        this._iso3 = iso3;
    }

    String getIso2() {
        return _iso2;
    }

    void setIso2(String iso2) {
        this._iso2 = iso2;
    }

    public Locale getLocale() {
        return _locale;
    }

    void setLocale(Locale locale) {
        this._locale = locale;
    }
}
