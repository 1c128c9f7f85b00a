/*
 * Displays each language in the supplied list as one text row and reuses row views through a
 * holder stored in the view tag.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.LanguageList;

import java.util.ArrayList;

public class LanguageListAdapter extends BaseAdapter implements View.OnClickListener {


    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Replaced by the constructor's list, and every element must be a LanguageList for getItem's
     * cast to succeed.
     */
    ArrayList mArrayList = new ArrayList();


    public LanguageListAdapter(Context context, ArrayList list) {
        mArrayList = list;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);

    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public LanguageList getItem(int i) {
        return (LanguageList) mArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.language_setting_list_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view already carries its holder, so the text view is not looked up again.
            holder = (ViewHolder) view.getTag();
        }

        LanguageList currentListData = getItem(i);

        // Only the language name is bound to the row.
        holder.tvLanguage.setText(currentListData.getmLanguage());


        return view;
    }

    @Override
    public void onClick(View v) {

    }

    private class ViewHolder {
        TextView tvLanguage;
        Button btn;

        public ViewHolder(View view) {
            tvLanguage = (TextView) view.findViewById(R.id.tv_language_setting_item_text);
        }
    }
}
