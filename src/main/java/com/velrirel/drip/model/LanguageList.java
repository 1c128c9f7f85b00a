package com.velrirel.drip.model;

/**
 * A row of a text list: a language's display name and its code (also used for report names).
 */
public class LanguageList {

    private String mLanguage;
    private String mLanguageCode;

    public String getmLanguage() {
        return mLanguage;
    }

    public void setmLanguage(String language) {
        this.mLanguage = language;
    }

    public String getmLanguageCode() {
        return mLanguageCode;
    }

    public void setmLanguageCode(String languageCode) {
        this.mLanguageCode = languageCode;
    }
}
