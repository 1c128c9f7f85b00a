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
 * Country picker backed by maps keyed "CountryName", "CountryId", "CountryShortName",
 * "CountryIsoCode" and "CountryCode". It filters by name prefix.
 */
public class RegisterCoutryNameAdapter extends BaseAdapter implements Filterable {

    private ArrayList<HashMap<String, String>> _listDataHeader;
    private ArrayList<HashMap<String, String>> _filterDataHeader;
    public Resources res;
    private Activity activity;
    LayoutInflater inflater;
    GlobalData mGlobalData;
    ListView llListView;
    CountryCallBack callBack;

    public RegisterCoutryNameAdapter(Activity Activity, ArrayList<HashMap<String, String>> listDataHeader, ListView llListView, CountryCallBack mCallBack) {
        this.activity = Activity;
        this._listDataHeader = listDataHeader;
        // Full copy taken once. Every filter pass searches this copy, so a narrower query never
        // shrinks the set the next query searches. Later changes to the passed list are not seen
        // here.
        this._filterDataHeader = new ArrayList<HashMap<String, String>>();
        this._filterDataHeader.addAll(_listDataHeader);
        this.mGlobalData = GlobalData.getInstance();
        this.callBack = mCallBack;
        this.llListView=llListView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the filtered list, then notifies the static CreateAccount field. The
                // change only shows if that field refers to this adapter.
                _listDataHeader = (ArrayList<HashMap<String, String>>) results.values;
                CreateAccount.mCountryNameAdapter.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both sides are lowercased, so matching ignores case. startsWith makes it a
                // prefix match: "in" matches "India" and "Indonesia" but not "Finland".
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                String filterString = constraint.toString().toLowerCase();

                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    int count = _filterDataHeader.size();
                    for (int i = 0; i < count; i++) {
                        // Every map needs a "CountryName" entry; a missing one throws on
                        // toLowerCase.
                        String filterableStringName = _filterDataHeader.get(i).get("CountryName");
                        if (filterableStringName.toLowerCase().startsWith(filterString)) {
                            list.add(_filterDataHeader.get(i));
                            Log.e("Added", String.valueOf(list));
                        }
                    }
                    result.count = list.size();
                    result.values = list;
                } else {
                    // An empty query publishes the copy itself, so _listDataHeader then refers to
                    // _filterDataHeader.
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
        // The id is the position in the current filtered list and changes after each filter.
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
        mHolder.tvCountryName.setText(_listDataHeader.get(position).get("CountryName"));
        mHolder.viewLine.setVisibility(View.GONE);

        // A stored value of 0 disables highlighting, so the first row is never highlighted. The
        // value is compared with the filtered position.
        if(mGlobalData.getCountryName()!=0)
        {
            if(mGlobalData.getCountryName()==position){
                mHolder.tvCountryName.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            }

        }

        // The listener is re-set on every bind so the captured position matches the row now shown.
        mHolder.llMainLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToPreviewpage(position);
            }
        });

        return convertView;
    }

    /**
     * Reads the row at this position in the currently displayed, possibly filtered, list.
     */
    public void navigateToPreviewpage(int position) {
        callBack.doClickCheckBox(_listDataHeader.get(position).get("CountryId"),_listDataHeader.get(position).get("CountryName"),_listDataHeader.get(position).get("CountryShortName"),_listDataHeader.get(position).get("CountryIsoCode"),_listDataHeader.get(position).get("CountryCode"));
    }

    public interface CountryCallBack {
        void doClickCheckBox(String CountryId,String CountryName,String CountryShortName,String CountryIsoCode,String CountryCode);
    }

}
