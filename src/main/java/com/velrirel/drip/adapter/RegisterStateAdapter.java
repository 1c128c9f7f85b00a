package com.velrirel.drip.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.CreateAccount;
import com.velrirel.drip.R;
import com.velrirel.drip.model.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State picker backed by maps keyed "StateName", "StateId" and "StateCode". It filters by name
 * prefix.
 */
public class RegisterStateAdapter extends BaseAdapter implements Filterable {

    private ArrayList<HashMap<String, String>> _listDataHeader;
    private ArrayList<HashMap<String, String>> _filterDataHeader;
    public Resources res;
    private Activity activity;
    LayoutInflater inflater;
    GlobalData mGlobalData;
    ListView llListView;
    CountryStateCallBack callBack,mCallBack;

    public RegisterStateAdapter(Activity Activity, ArrayList<HashMap<String, String>> listDataHeader, ListView llListView, CountryStateCallBack mCallBack) {
        this.activity = Activity;
        this._listDataHeader = listDataHeader;
        // Full copy taken once. Filtering always searches this copy, not the displayed list, so
        // successive queries start from every state.
        this._filterDataHeader = new ArrayList<HashMap<String, String>>();
        this._filterDataHeader.addAll(_listDataHeader);
        this.mGlobalData = GlobalData.getInstance();
        this.callBack = mCallBack;
        this.mCallBack=mCallBack;
        this.llListView=llListView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Notifies the static CreateAccount.mStateAdapter, so results appear only if that
                // field holds this adapter.
                _listDataHeader = (ArrayList<HashMap<String, String>>) results.values;
                CreateAccount.mStateAdapter.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive prefix match: "ka" matches "Karnataka" and "Kerala" does not.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                String filterString = constraint.toString().toLowerCase();

                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    int count = _filterDataHeader.size();
                    for (int i = 0; i < count; i++) {
                        // Every map needs a "StateName" entry, or toLowerCase throws.
                        String filterableStringName = _filterDataHeader.get(i).get("StateName");
                        if (filterableStringName.toLowerCase().startsWith(filterString)) {
                            list.add(_filterDataHeader.get(i));
                            Log.e("Added", String.valueOf(list));
                        }
                    }
                    result.count = list.size();
                    result.values = list;
                } else {
                    // An empty query restores the full copy; the displayed list then shares that
                    // instance.
                    synchronized (this) {
                        result.values = _filterDataHeader;
                        result.count = _filterDataHeader.size();
                    }
                }
                return result;
            }

        };
        return filter;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _listDataHeader.size();
    }

    @Override
    public Object getItem(int position) {
        return _listDataHeader.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class EmployeeHolder {
        LinearLayout llMainLay;
        TextView tvCountryName;
        View viewLine;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EmployeeHolder mHolder;
        if (convertView == null) {

            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_country, parent, false);

            mHolder = new EmployeeHolder();
            mHolder.tvCountryName = (TextView) convertView.findViewById(R.id.tv_country_name);
            mHolder.viewLine=convertView.findViewById(R.id.viewCountry);
            mHolder.llMainLay=(LinearLayout) convertView.findViewById(R.id.mainLay);
            convertView.setTag(mHolder);
        } else {
            mHolder = (EmployeeHolder) convertView.getTag();
        }
        mHolder.tvCountryName.setTextSize(15);
        mHolder.tvCountryName.setTextColor(activity.getResources().getColor(R.color.country_txt_color));
        mHolder.tvCountryName.setText(_listDataHeader.get(position).get("StateName"));
        mHolder.viewLine.setVisibility(View.GONE);

        // Highlighting uses the same GlobalData country value, compared with the state row's
        // position. 0 turns it off.
        if(mGlobalData.getCountryName()!=0)
        {
            if(mGlobalData.getCountryName()==position){
                mHolder.tvCountryName.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            }

        }

        // Re-set on every bind so the click reports the row currently at this position.
        mHolder.llMainLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToPreviewpage(position);
            }
        });

        return convertView;
    }

    public void navigateToPreviewpage(int position) {
        // The callback receives the entries of the row at this position in the filtered list.
        callBack.doStateClick(_listDataHeader.get(position).get("StateId"),_listDataHeader.get(position).get("StateName"),_listDataHeader.get(position).get("StateCode"));
    }

    public interface CountryStateCallBack {
        void doStateClick(String StateId,String StateName,String StateCode);
    }

}
