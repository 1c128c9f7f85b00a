package com.velrirel.drip.model;

/**
 * One name in a plain text list (a language, or a report title), as the list adapters show it.
 */
public class LanguageList {

    private String mLanguage;

    public String getmLanguage() {
        return mLanguage;
    }

    public void setmLanguage(String language) {
        mLanguage = language;
    }
}
