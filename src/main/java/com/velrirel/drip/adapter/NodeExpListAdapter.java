package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A controller's nodes: the group "Mapped Nodes" and a group per category of unmapped nodes. A
 * row shows the node's name and QR code with a rename icon; mapped rows also have unmap and view
 * icons. Mapped rows open "EditMappedNodes", the others "EditNode" (the movePage passed back).
 */
public class NodeExpListAdapter extends HeaderChildAdapter {

    public static final String MAPPED_NODES = "Mapped Nodes";

    /** What the screen does with a node row. */
    public interface ViewNodeCallBack {
        /** The rename icon. */
        void doClickMove(String nodeID, String nodeName, String qrCode, String movePage);

        /** The row: the node's details. */
        void doClickRow(String nodeID, String nodeName, String qrCode, String movePage);

        void doSend(String nodeID, String qrCode, String serialNo);

        void doClickRefresh();

        /** The unmap icon of a mapped node. */
        void doUnMapped(String nodeID, String qrCode, String nodeName, String serialNo, String cityCode);

        /** The view icon of a mapped node, with the node's ID-set text (smsCode). */
        void doView(String nodeID, String smsCode, String serialNo);
    }

    private LayoutInflater mLayoutInflater;
    private ViewNodeCallBack mCallBack;

    public NodeExpListAdapter(Activity activity, ViewNodeCallBack callBack, List<String> listDataHeader,
                              HashMap<String, ArrayList<HashMap<String, String>>> listDataChild) {
        super(listDataHeader, listDataChild);
        mLayoutInflater = LayoutInflater.from(activity);
        mCallBack = callBack;
    }

    /** "IDSET" + serial + the QR code in groups of three, e.g. serial 12, ABCDEFG: IDSET12,ABC,DEF,G. */
    static String idSetCode(String serialNo, String qrCode) {
        StringBuilder code = new StringBuilder("IDSET").append(serialNo);
        for (int i = 0; i < qrCode.length(); i += 3) {
            code.append(',').append(qrCode, i, Math.min(i + 3, qrCode.length()));
        }
        return code.toString();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_group_node, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_node_group_name)).setText(getGroup(groupPosition));
        ((TextView) convertView.findViewById(R.id.tv_node_group_count)).setText(String.valueOf(getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_node, parent, false);
        }
        final HashMap<String, String> node = getChild(groupPosition, childPosition);
        final boolean mapped = getGroup(groupPosition).equals(MAPPED_NODES);
        final String movePage = mapped ? "EditMappedNodes" : "EditNode";
        TextView name = convertView.findViewById(R.id.tv_node_row_name);
        name.setText(node.get("nodeName"));
        name.setTextColor(convertView.getResources().getColor(mapped ? R.color.node_mapped : R.color.node_unmapped));
        ((TextView) convertView.findViewById(R.id.tv_node_row_qrcode)).setText(node.get("QRCode"));
        convertView.findViewById(R.id.iv_node_unmap).setVisibility(mapped ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.iv_node_view).setVisibility(mapped ? View.VISIBLE : View.GONE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nodeId = node.get("nodeId");
                if (v.getId() == R.id.iv_node_rename) {
                    mCallBack.doClickMove(nodeId, node.get("nodeName"), node.get("QRCode"), movePage);
                } else if (v.getId() == R.id.iv_node_unmap) {
                    mCallBack.doUnMapped(nodeId, node.get("QRCode"), node.get("nodeName"), node.get("serialNo"),
                            node.get("categoryId"));
                } else if (v.getId() == R.id.iv_node_view) {
                    mCallBack.doView(nodeId, idSetCode(node.get("serialNo"), node.get("QRCode")), node.get("serialNo"));
                } else {
                    mCallBack.doClickRow(nodeId, node.get("nodeName"), node.get("QRCode"), movePage);
                }
            }
        };
        convertView.findViewById(R.id.iv_node_rename).setOnClickListener(listener);
        convertView.findViewById(R.id.iv_node_unmap).setOnClickListener(listener);
        convertView.findViewById(R.id.iv_node_view).setOnClickListener(listener);
        convertView.setOnClickListener(listener);
        return convertView;
    }
}
