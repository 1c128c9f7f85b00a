/*
 * Lists service requests as rows that show the description, date and time, dealer name and a
 * status badge, and forwards two per-row taps to an IssueCallBack supplied by the host. Status
 * code "1" reads as Open and any other code as In-Progress, and the dealer line appears only when
 * the stored user_type preference is 3. The more-details tap joins the in-progress and closing
 * fields into two summary strings, and the update tap passes the request's identifying fields
 * unchanged.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Issues;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;

public class IssuesListAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Raw list whose elements must each be an Issues, because getItem casts them when a row is
     * bound.
     */
    ArrayList mArrayList = new ArrayList();
    IssueCallBack serviceCallBack;

    public IssuesListAdapter(Context context, IssueCallBack callBack, ArrayList list) {
        this.serviceCallBack = callBack;
        mArrayList = list;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Issues getItem(int i) {
        return (Issues) mArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_view_issue, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Issues currentListData = getItem(i);

        holder.tvIssuesName.setText(currentListData.getServiceDesc());
        // Date and time are joined with one space, and a null part prints as the word null through
        // string concatenation.
        holder.tvIssuesDate.setText(currentListData.getDate() + " " + currentListData.getTime());
        holder.tvDealerName.setText(currentListData.getDealerName());
        String status;
        // Calls equals on the status value, so a request with a null status throws
        // NullPointerException here.
        if (currentListData.getServiceStatus().equals("1"))
            status = "Open";
        else
            status = "In-Progress";

        // Read on every bind with a default of 0, so a missing preference hides the dealer name.
        if (PreferenceConnector.readInteger(mContext, "user_type", 0) == 3) {
            holder.tvDealerName.setVisibility(View.VISIBLE);
        } else {
            holder.tvDealerName.setVisibility(View.GONE);
        }

        holder.tvIssuesStatus.setText(status);
        // The badge style follows the text just set, which keeps it in step with the Open or
        // In-Progress choice above.
        if (holder.tvIssuesStatus.getText().toString().trim().equals("Open")) {
            holder.tvIssuesStatus.setBackgroundResource(R.drawable.issue_open_bg);
            // Padding is set after the background because a background drawable with its own
            // padding can replace the view's padding.
            holder.tvIssuesStatus.setPadding(10, 3, 10, 3);


        } else {
            holder.tvIssuesStatus.setBackgroundResource(R.drawable.issue_inprogress_bg);
            holder.tvIssuesStatus.setPadding(10, 3, 10, 3);

        }

        // Listeners are rebuilt on every bind and capture the item for this position, so a
        // recycled row never reports the item it showed before.
        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String serviceDesc = currentListData.getServiceDesc();
                String inProgName = currentListData.getInProgUser() + ", ";
                String inProgDate = currentListData.getInProgDate() + " ";
                String inProgTime = currentListData.getInProgTime() + " ";
                String inProgRemark = currentListData.getInProgRemark();
                String closeBy = currentListData.getClosedUser() + ", ";
                String closeDate = currentListData.getClosedDate() + " ";
                String closeTime = currentListData.getClosedTime() + " ";
                String closeRemark = currentListData.getClosedRemark();
                // Each summary is name, comma, date and time with trailing spaces. For in-progress
                // user A, date D and time T, the second argument is "A, D T ", and null parts
                // appear as the text null.
                serviceCallBack.doClickMore(serviceDesc, new StringBuffer().append(inProgName).append(inProgDate).append(inProgTime).toString(), inProgRemark, new StringBuffer().append(closeBy).append(closeDate).append(closeTime).toString(), closeRemark);
            }
        });

        holder.ivUpdateRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String deviceName = currentListData.getQRCode();
                String serviceName = currentListData.getUserName();
                String serviceStatus = currentListData.getServiceStatus();
                String serviceID = currentListData.getServiceRequestId();
                String dealerName = currentListData.getDealerName();
                String userDeviceId = currentListData.getUserDeviceId();
                String userId = currentListData.getUserId();

                // The QR code travels as the device name and the user name as the service name,
                // matching the parameter order of doUpdateRequest.
                serviceCallBack.doUpdateRequest(deviceName, serviceName, serviceStatus, serviceID, dealerName, userDeviceId,userId);

            }
        });

        return view;
    }

    private class ViewHolder {
        TextView tvIssuesName;
        TextView tvIssuesDate;
        TextView tvIssuesStatus;
        TextView tvDealerName;
        LinearLayout ivMore;
        LinearLayout ivUpdateRequest;

        public ViewHolder(View view) {
            tvIssuesName = (TextView) view.findViewById(R.id.tv_issue_name);
            tvIssuesDate = (TextView) view.findViewById(R.id.tv_issues_date);
            tvIssuesStatus = (TextView) view.findViewById(R.id.tv_issue_status);
            tvDealerName = (TextView) view.findViewById(R.id.tv_dealer_name);
            ivMore = (LinearLayout) view.findViewById(R.id.iv_more);
            ivUpdateRequest = (LinearLayout) view.findViewById(R.id.iv_update);

        }
    }

    /**
     * Implemented by the host and passed to the constructor; both methods run on the main thread
     * from row clicks.
     */
    public interface IssueCallBack {
        void doUpdateRequest(String deviceName, String ServiceName, String ServiceStatus, String serviceID, String dealerName, String userDeviceId,String userId);

        void doClickMore(String serviceDesc, String aesetDetails, String agRemark, String assetAddedDetails, String assetRemark);

    }
}
