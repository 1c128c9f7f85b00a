package com.velrirel.drip.model;

/**
 * A country of the country picker: its name and its calling code (digits, no "+").
 */
public class Country {

    private String mCountryName;
    private String mCountryCode;

    public Country(String countryName, String countryCode) {
        this.mCountryName = countryName;
        this.mCountryCode = countryCode;
    }

    public String getmCountryName() {
        return mCountryName;
    }

    public String getmCountryCode() {
        return mCountryCode;
    }
}
