package com.velrirel.drip.adapter;

import android.content.Context;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Country;

import java.util.ArrayList;

/**
 * Spinner adapter of the country picker: one country name per row, in the given row layout
 * (list_item_country, with the TextView tv_country_name).
 */
public class CoutryAdapter extends NameSpinnerAdapter<Country> {

    public CoutryAdapter(Context context, int resource, ArrayList<Country> countries) {
        super(context, resource, countries, R.id.tv_country_name);
    }

    @Override
    protected String nameOf(Country item) {
        return item.getmCountryName();
    }
}
