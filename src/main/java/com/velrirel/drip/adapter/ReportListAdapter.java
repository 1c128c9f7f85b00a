package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.LanguageList;

import java.util.ArrayList;

/**
 * Shows each item's getmLanguage() text. The list is raw, so every element must be a LanguageList
 * or getItem throws ClassCastException.
 */
public class ReportListAdapter extends BaseAdapter implements View.OnClickListener {
    LayoutInflater mLayoutInflater;
    ArrayList mArrayList = new ArrayList();
    Context mContext;

    private class ViewHolder {
        TextView tvReport;

        public ViewHolder(View paramView) {
            this.tvReport = ((TextView) paramView.findViewById(R.id.tv_menu_item));
        }
    }

    public ReportListAdapter(Context paramContext, ArrayList paramArrayList) {
        this.mArrayList = paramArrayList;
        this.mContext = paramContext;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
    }

    public int getCount() {
        return this.mArrayList.size();
    }

    public LanguageList getItem(int paramInt) {
        return (LanguageList) this.mArrayList.get(paramInt);
    }

    public long getItemId(int paramInt) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        ViewHolder localReportViewHolder;
        // Inflates only when no view is recycled; otherwise the holder stored in the tag is
        // reused.
        if (paramView == null) {
            paramView = this.mLayoutInflater.inflate(R.layout.list_item_controller_settings_menu, paramViewGroup, false);
            localReportViewHolder = new ViewHolder(paramView);
            paramView.setTag(localReportViewHolder);
        } else {
            localReportViewHolder = (ViewHolder) paramView.getTag();
        }

        LanguageList localLanguages = getItem(paramInt);
        localReportViewHolder.tvReport.setText(localLanguages.getmLanguage());
        return paramView;
    }

    public void onClick(View paramView) {
    }
}
