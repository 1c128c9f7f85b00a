package com.velrirel.drip.adapter;

import android.content.Context;

import com.velrirel.drip.R;
import com.velrirel.drip.model.ServiceType;

import java.util.ArrayList;

/**
 * Spinner rows of the service request status picker: each status name.
 */
public class ServiceTypeAdapter extends NameSpinnerAdapter<ServiceType> {

    public ServiceTypeAdapter(Context context, int layout, ArrayList<ServiceType> list) {
        super(context, layout, list, R.id.tv_country_name);
    }

    @Override
    protected String nameOf(ServiceType item) {
        return item.getmServiceType();
    }
}
