package com.velrirel.drip.adapter;

import android.content.Context;

import com.velrirel.drip.R;
import com.velrirel.drip.model.State;

import java.util.ArrayList;

/**
 * Spinner rows of the sell-to picker (Dealer, Customer, Admin, Myself): each name.
 */
public class UserTypeAdapter extends NameSpinnerAdapter<State> {

    public UserTypeAdapter(Context context, int layout, ArrayList<State> list) {
        super(context, layout, list, R.id.tv_country_name);
    }

    @Override
    protected String nameOf(State item) {
        return item.getmStateName();
    }
}
