package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The nodes a zone can use, grouped by category ("Valves", "Moisture sensors", "Level sensors").
 * A child is a node map (nodeId, nodeCode, nodeQRCode, nodeName, nodeCategory, nodeStatus,
 * nodeApply). Ticking a node only reports the tick through doClickCheckBox; the caller copies the
 * ticks into the node maps when the group's Apply button is pressed (doClickApply). The last row of
 * a group holds Apply and Cancel. The ticks stay disabled while the list is disabled.
 */
public class ZoneExpListAdapter extends HeaderChildAdapter {

    public interface NodeCallBack {
        void doClickCheckBox(String nodeStatus, String nodeId, String nodeCategory);

        void doClickApply(String status, int groupPosition);

        void doCollapse();
    }

    private final LayoutInflater mLayoutInflater;
    private final NodeCallBack mCallBack;
    /** Ticks not applied yet, by node id: shown instead of the node's nodeStatus. */
    private final HashMap<String, String> mTicks = new HashMap<String, String>();

    public ZoneExpListAdapter(Activity activity, NodeCallBack callBack, List<String> headers,
                              HashMap<String, ArrayList<HashMap<String, String>>> children) {
        super(headers, children);
        this.mLayoutInflater = LayoutInflater.from(activity);
        this.mCallBack = callBack;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_zone_category, parent, false);
        }
        String category = mHeaders.get(groupPosition);
        int selected = 0;
        for (HashMap<String, String> node : mChildren.get(category)) {
            if ("1".equals(node.get("nodeStatus")) && "1".equals(node.get("nodeApply"))) {
                selected++;
            }
        }
        ((TextView) view.findViewById(R.id.tv_category_name)).setText(category + " (" + selected + ")");
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                             View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_zone_node, parent, false);
        }
        final HashMap<String, String> node = mChildren.get(mHeaders.get(groupPosition)).get(childPosition);
        final CheckBox cbNode = (CheckBox) view.findViewById(R.id.cb_node);
        String tick = mTicks.containsKey(node.get("nodeId")) ? mTicks.get(node.get("nodeId")) : node.get("nodeStatus");
        cbNode.setOnClickListener(null);
        cbNode.setChecked("1".equals(tick));
        cbNode.setText(node.get("nodeName") + " (" + node.get("nodeCode") + ")");
        cbNode.setEnabled(parent.isEnabled());
        cbNode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = cbNode.isChecked() ? "1" : "0";
                mTicks.put(node.get("nodeId"), status);
                mCallBack.doClickCheckBox(status, node.get("nodeId"), node.get("nodeCategory"));
            }
        });

        View llActions = view.findViewById(R.id.ll_node_actions);
        llActions.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
        Button btnApply = (Button) view.findViewById(R.id.btn_apply);
        btnApply.setEnabled(parent.isEnabled());
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doClickApply("1", groupPosition);
            }
        });
        view.findViewById(R.id.btn_node_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doCollapse();
            }
        });
        return view;
    }
}
