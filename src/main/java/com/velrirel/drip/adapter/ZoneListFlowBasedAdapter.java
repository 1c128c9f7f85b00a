/*
 * Shows one row per zone with its number and an editable litres field, and turns the user's typing
 * into setZoneData calls. Rows are recycled through a ViewHolder that is also the field's
 * TextWatcher and remembers which position it currently shows. The list lives in the static
 * mZones, so the newest adapter instance replaces what earlier ones and any other reader see. The
 * adapter itself never writes typed litres back into mZones.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Zones;

import java.util.ArrayList;

/**
 * The zones of a zone set with the litres for each, which the user types in. Each change is
 * reported through setZoneData. The list given last is kept in the static mZones, which the
 * flow-based screen reads to build what it saves.
 */
public class ZoneListFlowBasedAdapter extends BaseAdapter {

    public interface ZoneListCallBack {
        void setZoneData(String zoneNumber, String time, String liters, int position);
    }

    /**
     * Assigned by every constructor call, so getCount, getView and all row watchers read whichever
     * list was given last.
     */
    public static ArrayList<Zones> mZones;

    private final LayoutInflater mLayoutInflater;
    private final ZoneListCallBack mCallBack;

    public ZoneListFlowBasedAdapter(Activity activity, ArrayList<Zones> zones, ZoneListCallBack callBack) {
        mZones = zones;
        this.mLayoutInflater = LayoutInflater.from(activity);
        this.mCallBack = callBack;
    }

    @Override
    public int getCount() {
        return mZones.size();
    }

    @Override
    public Object getItem(int position) {
        return mZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_zone_value, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set before the text is filled so that the watcher of a recycled row reports against the
        // zone it now shows, not the one it showed before.
        holder.mPosition = position;
        Zones zone = mZones.get(position);
        holder.tvZoneNumber.setText(zone.getmZoneNumber());
        // Filling the row must not report a change.
        holder.mBinding = true;
        holder.etValue.setText(zone.getmLiters());
        holder.mBinding = false;
        return view;
    }

    private class ViewHolder implements TextWatcher {
        final TextView tvZoneNumber;
        final EditText etValue;
        int mPosition;
        boolean mBinding;

        ViewHolder(View view) {
            tvZoneNumber = (TextView) view.findViewById(R.id.tv_zone_number);
            etValue = (EditText) view.findViewById(R.id.et_zone_value);
            etValue.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reports only real edits. While the row is being filled mBinding is true, and a text
            // equal to the stored litres (for example "12" set back over "12") is ignored, so the
            // callback fires once per change the user makes.
            if (!mBinding && !s.toString().equals(mZones.get(mPosition).getmLiters())) {
                Zones zone = mZones.get(mPosition);
                mCallBack.setZoneData(zone.getmZoneNumber(), zone.getmTime(), s.toString(), mPosition);
            }
        }
    }
}
