/*
 * Binds each row map held in mItems by the ListRowsAdapter superclass to a recycled
 * list_item_calibration view, and wires its two buttons to one CalibrationAdapterCallBack. The
 * EditText starts with the map's nodeValue. A click passes whatever is typed at that moment,
 * trimmed, and nothing typed is written back to the map.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the node calibration screen: the node's name and serial number, its value to edit, and
 * Send / View buttons handed to the callback with the node's id, the typed value and its serial
 * number. Row keys: nodeName, nodeId, serialNo, nodeValue, qrCode.
 */
public class CalibrationAdapter extends ListRowsAdapter<HashMap<String, String>> {

    public interface CalibrationAdapterCallBack {
        void doCallView(View v, int position, int nodeId, String nodeValue, String serialNo);

        void doCallSend(View v, int position, int nodeId, String nodeValue, String serialNo);
    }

    private Activity mActivity;
    private CalibrationAdapterCallBack mCallBack;

    public CalibrationAdapter(Activity activity, CalibrationAdapterCallBack callBack, ArrayList<HashMap<String, String>> nodes) {
        super(nodes);
        this.mActivity = activity;
        this.mCallBack = callBack;
    }

    /**
     * Rebinds every field and both listeners on each call, so a recycled view never keeps the
     * previous row's text or callbacks.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_calibration, parent, false);
        }
        final HashMap<String, String> node = mItems.get(position);
        ((TextView) convertView.findViewById(R.id.tv_node_name)).setText(node.get("nodeName"));
        ((TextView) convertView.findViewById(R.id.tv_serial_no)).setText(node.get("serialNo"));
        final EditText etValue = (EditText) convertView.findViewById(R.id.et_node_value);
        // Overwrites any text left from a recycled row, so an unsent edit is replaced by the map's
        // value when its row is rebound.
        etValue.setText(node.get("nodeValue"));
        // Parsed once per bind for both buttons; a missing or non-numeric nodeId makes
        // Integer.parseInt throw NumberFormatException here.
        final int nodeId = Integer.parseInt(node.get("nodeId"));
        convertView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doCallSend(v, position, nodeId, etValue.getText().toString().trim(), node.get("serialNo"));
            }
        });
        convertView.findViewById(R.id.btn_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doCallView(v, position, nodeId, etValue.getText().toString().trim(), node.get("serialNo"));
            }
        });
        return convertView;
    }
}
