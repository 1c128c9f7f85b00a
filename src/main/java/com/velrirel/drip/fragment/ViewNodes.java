/*
 * Shows a controller's nodes as an expandable list: a "Mapped Nodes" group plus, unless the
 * controller is shared, one group per category. It also handles renaming, unmapping and status
 * requests raised by the adapter's callbacks. Loading goes to the server through GetNodeList when
 * online, or to the local database through OffLineNodes when not. Both replies reach getNodeList,
 * which hands the data to OffLineMappedZones for parsing and, when online, for caching through
 * DataBaseHelper. Each server task sets the shared API_TYPE in onPreExecute, and callbackReturn
 * uses it to pick the parser, while node id, name, controller id and serial wait in fields between
 * a tap, its dialog and the finishing task.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrirel.drip.EditMappedNodes;
import com.velrirel.drip.EditNode;
import com.velrirel.drip.R;
import com.velrirel.drip.adapter.NodeExpListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallBack so that getObjectCreation can register this fragment with
 * mServiceConnector; every server reply arrives through callbackReturn.
 */
public class ViewNodes extends Fragment implements ServiceConnector.ServiceCallBack {

    NodeExpListAdapter mNodeExpListAdapter;
    ExpandableListView mExpandableListView;
    CommonMethods mCommonMethods;
    ProgressDialog mProgressDialog;
    ConnectionDetector mConnectionDetector;
    StartApplication mStartApplication;
    List<String> listDataHeader;
    ServiceConnector mServiceConnector;
    /**
     * Maps each header in listDataHeader to its rows, each row a string map with keys such as
     * "QRCode", "nodeName" and "nodeId". Both collections are replaced whole by OffLineMappedZones
     * after each load, and onGroupClick finds a group's rows by its header text.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
    NodeExpListAdapter.ViewNodeCallBack _callBack;
    Dialog dialog;
    TextView tvEmptyTxt;
    LinearLayout llListview;
    SendSms smsObject;
    EditText etNodeName;
    /**
     * Reply selectors for callbackReturn. Each task stores one of these in API_TYPE before its
     * request, and the value stays until the next task overwrites it.
     */
    public final int API_GET_NODE_LIST = 1;
    public final int API_VIEW_STATUS = 2;
    public final int API_NODE_UPDATE = 3;
    public final int API_UN_MAPPD_NODE_DETAILS = 4;
    public final int API_UN_MAPPD_NODE_UPDATED = 5;
    /**
     * One code serves both edit screens, so onActivityResult treats a result from either the same
     * way.
     */
    public final int REQUEST_CODE = 1;
    public int API_TYPE = API_GET_NODE_LIST;
    int mGroupPosition = -1;
    /**
     * Group open at the last expand, kept across reloads so that OffLineMappedZones can reopen it
     * on the new adapter; -1 means nothing has been expanded yet.
     */
    int lastExpanded = -1;
    boolean isInternetPresent = false;
    String mUserId = "", mNodeId = "", mNodeName = "", mControllerID = "", viewSMSCode = "";
    /**
     * Flag values passed to DataBaseHelper: rows from the "Mapped Nodes" group are stored with
     * mappedNode, category rows with newNode, and OffLineNodes passes both when reading the cache.
     */
    int newNode = 0, mappedNode = 1;
    /**
     * serialNo carries the node's serial from unMappedConfirmation to UnmappedSendSocketData, and
     * smsBody holds the last IDSET command built.
     */
    String serialNo = "", smsBody = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The calls run in order: views are looked up before getNodes may write to them, and
        // getObjectCreation builds the connector and detector that getNodes uses. _callBack is set
        // after getNodes starts but is ready in time, because OffLineMappedZones reads it only in
        // onPostExecute, which the main thread reaches after onCreateView returns.
        View view = inflater.inflate(R.layout.fragment_customer_node_detail, null);
        getWidgetConfiguration(view);
        getObjectCreation();
        clickEvents();
        getNodes();
        calBackAdapter();
        return view;
    }

    @Override
    public void onResume() {
        // A fresh SendSms is made on each resume and stopped in onPause, so onPause depends on
        // onResume having run first.
        smsObject = new SendSms(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        smsObject.stopSms(getActivity());
        super.onPause();
    }

    private void getWidgetConfiguration(View view) {
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.exp_listview);
        llListview = (LinearLayout) view.findViewById(R.id.llView);
        tvEmptyTxt = (TextView) view.findViewById(R.id.tv_empty);
    }

    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        // This registration is what routes every reply of mServiceConnector to callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        listDataChild = new HashMap<String, ArrayList<HashMap<String, String>>>();
        listDataHeader = new ArrayList<String>();
        mStartApplication = new StartApplication();
        // Defaults to "0" when no id is stored. This id is sent for OWN controllers and used as
        // the key for local database deletes.
        mUserId = PreferenceConnector.readString(getActivity(), "user_id", "0");
    }

    private void clickEvents() {
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                mGroupPosition = groupPosition;
                // A group with no rows consumes the click by returning true, so it never opens,
                // and a warning says which kind of group is empty; returning false lets the list
                // expand or collapse as usual. For example, an empty "Mapped Nodes" group shows
                // no_mapped_Node, while an empty category shows no_unmapped_Node.
                if (listDataChild.get(listDataHeader.get(groupPosition)).size() == 0) {
                    if (listDataHeader.get(groupPosition).equals("Mapped Nodes")) {
                        mProgressDialog.dismiss();
                        new AlertDialogView(getActivity(), getString(R.string.warning),
                                getString(R.string.no_mapped_Node)).show();
                    } else {
                        mProgressDialog.dismiss();
                        new AlertDialogView(getActivity(), getString(R.string.warning),
                                getString(R.string.no_unmapped_Node)).show();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        //set collapse event
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // setDynamicHeight is called again after every collapse and expand and after each
                // new adapter, because the number of visible rows changes each time.
                mCommonMethods.setDynamicHeight(mExpandableListView);
            }
        });
        //set expand event
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Belongs to this listener and survives reloads, so the one-open-group rule keeps
            // working across adapters; lastExpanded mirrors it for OffLineMappedZones.
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Only one group stays open: expanding group 2 while group 0 is open collapses
                // group 0 first, and re-expanding the same group collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    mExpandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                lastExpanded = groupPosition;
                mCommonMethods.setDynamicHeight(mExpandableListView);


            }
        });
    }

    private void getNodes() {
        // Nothing is requested while controllerActive is false; the list is hidden and the
        // inactive-controller warning shown instead.
        if (PreferenceConnector.readBoolean(getActivity(),
                "controllerActive", false)) {
            // Connectivity picks the source: GetNodeList asks the server, and OffLineNodes reads
            // the cache that OffLineMappedZones filled on earlier online loads. Both show the
            // progress dialog and set API_TYPE to API_GET_NODE_LIST, so either reply ends in
            // getNodeList.
            isInternetPresent = mConnectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                new GetNodeList().execute();
            } else {
                new OffLineNodes().execute();
            }
        } else {
            llListview.setVisibility(View.GONE);
            tvEmptyTxt.setVisibility(View.VISIBLE);
            tvEmptyTxt.setText(getString(R.string.warning_inactive_controller));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both edit screens are started from this fragment with REQUEST_CODE, so their results
        // arrive here. Only RESULT_OK reloads the list; any other result leaves it as it is.
        if (requestCode == REQUEST_CODE) {

            if (resultCode == getActivity().RESULT_OK) {
                getNodes();
            }
        }
    }

    private void calBackAdapter() {
        _callBack = new NodeExpListAdapter.ViewNodeCallBack() {
            @Override
            public void doClickMove(String nodeID, String nodeName, String qrCode, String movePage) {

                // Tells the rename popup which flow to use: "EditMappedNodes" leads through
                // updateConfirmation to NodeNameUpdated, and any other movePage through updateNode
                // to UpdateNode. mNodeId is stored first because both tasks read it from the
                // field.
                if (movePage.equals("EditMappedNodes")) {
                    mNodeId = nodeID;
                    popupUpdateNodeName(nodeName, "EditMappedNodes");

                } else {

                    mNodeId = nodeID;
                    popupUpdateNodeName(nodeName, "EditNode");
                }
            }

            @Override
            public void doClickRow(String nodeID, String nodeName, String qrCode, String movePage) {
                // Rows open the matching edit screen: a mapped node passes NODENAME and NODEID,
                // any other page QRCODE and NODEID. Starting through the fragment rather than the
                // activity sends the result back to this fragment's onActivityResult.
                if (movePage.equals("EditMappedNodes")) {
                    Intent mIntent = new Intent(getActivity(),
                            EditMappedNodes.class);
                    mIntent.putExtra("NODENAME", nodeName);
                    mIntent.putExtra("NODEID", nodeID);
                    ViewNodes.this.startActivityForResult(mIntent, REQUEST_CODE);
                } else {
                    Intent mIntent = new Intent(getActivity(),
                            EditNode.class);
                    mIntent.putExtra("QRCODE", qrCode);
                    mIntent.putExtra("NODEID", nodeID);
                    ViewNodes.this.startActivityForResult(mIntent, REQUEST_CODE);
                }
            }

            @Override
            public void doSend(String nodeID, String qrCode, String serialNo) {
            }

            @Override
            public void doClickRefresh() {
                // The adapter's refresh reruns the full load, including the controllerActive
                // check.
                getNodes();
            }

            @Override
            public void doUnMapped(String nodeID, String qrCode, String nodeName, String serialNo,String cityCode) {
                // Stored for later steps: mNodeName appears in the confirmation text, and
                // getUnMappedNodeDetails deletes the local row by mUserId, mControllerID and
                // mNodeId. Without a connection the confirmation is not shown at all.
                mControllerID = PreferenceConnector.readString(getActivity(),
                        "controllerId", "0");
                mNodeId = nodeID;
                mNodeName = nodeName;
                Log.i("serialNo", serialNo);
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    unMappedConfirmation(serialNo);
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning),
                            getString(R.string.networkConnectionError)).show();
                }
            }

            @Override
            public void doView(String nodeID, String smsCode, String serialNo) {

                // Kept in a field because ViewStatus reads it from there, both when started here
                // and after a socket send.
                viewSMSCode = smsCode;
                // The stored mode picks the path and defaults to "SMS" when unset. Voice call
                // dials the controller SIM, SMS needs a connection and asks the server through
                // ViewStatus, and WAP or WPS first sends smsCode over WifiSocket. A mode matching
                // none of these does nothing.
                String operationMode = PreferenceConnector.readString(getActivity(),
                        "operationMode", "SMS");
                if (operationMode.equals(getString(R.string.voicecall))) {
                    mCommonMethods.voiceCallOperationMode(getActivity(),
                            PreferenceConnector.readString(getActivity(), "controllerSimNumber", ""));
                } else if (operationMode.equals(getActivity().getString(R.string.sms))) {
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new ViewStatus().execute();
                    } else {
                        new AlertDialogView(getActivity(), getString(R.string.warning),
                                getString(R.string.networkConnectionError)).show();
                    }
                } else if (operationMode.equals(getActivity().getString(R.string.wap))
                        || operationMode.equals(getActivity().getString(R.string.wps))) {
                    // SendSocketData.onPostExecute dismisses this dialog in every branch,
                    // including a JSON failure.
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    new SendSocketData().execute(smsCode);

                }
            }
        };
    }

    private void popupUpdateNodeName(final String nodename, final String movePages) {
        // The popup stays up while the confirmation dialog is shown. The code closes it only
        // through Cancel here or through OK in updateConfirmation or updateNode, so cancelling the
        // confirmation lets the user edit again.
        dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_edit_node_name);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        TextView cancelView = (TextView) dialog.findViewById(R.id.cancel);
        TextView okView = (TextView) dialog.findViewById(R.id.ok);
        etNodeName = (EditText) dialog.findViewById(R.id.et_node_name);
        etNodeName.setText(nodename);
        // Places the cursor after the existing name so that typing continues it.
        etNodeName.setSelection(etNodeName.getText().length());
        final ImageView imgSimNumberClear = (ImageView) dialog.
                findViewById(R.id.img_clear_mobilenumber);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A name that is blank after trimming is refused with a warning, and the popup
                // stays open. Otherwise the trimmed name goes to mNodeName. The EditNode flow
                // checks connectivity inside updateNode, while the mapped flow checks it here
                // before updateConfirmation.
                if (etNodeName.getText().toString().trim().equals("")) {
                    new AlertDialogView(getActivity(), getString(R.string.warning),
                            getString(R.string.node_name_empty)).show();
                } else {
                    mNodeName = etNodeName.getText().toString().trim();
                    if (movePages.equals("EditNode")) {
                        updateNode();
                    } else {
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            updateConfirmation();
                        } else {
                            new AlertDialogView(getActivity(), getString(R.string.warning),
                                    getString(R.string.networkConnectionError)).show();
                        }
                    }

                }
            }
        });
        imgSimNumberClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etNodeName.setText("");
            }
        });
        // The clear icon shows only while the field has focus and holds text. Losing focus hides
        // it whatever the content, and afterTextChanged keeps it in step while typing.
        etNodeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (etNodeName.getText().toString().length() > 0) {
                        imgSimNumberClear.setVisibility(View.VISIBLE);
                    } else {
                        imgSimNumberClear.setVisibility(View.GONE);
                    }
                } else {
                    imgSimNumberClear.setVisibility(View.GONE);
                }
            }
        });
        etNodeName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("info", "text change Listner");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("info", "text change Listner");

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (etNodeName.getText().length() > 0) {
                    imgSimNumberClear.setVisibility(View.VISIBLE);
                } else {
                    imgSimNumberClear.setVisibility(View.GONE);
                }
            }
        });
    }

    private void unMappedConfirmation(final String serialNo) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                String gsmNo = PreferenceConnector.readString(getActivity(),
                        "controllerSimNumber", "");
                String operationMode = PreferenceConnector.readString(getActivity(),
                        "operationMode", "SMS");
                // Wraps the serial in a fixed unmap command; for serial "A17" it reads
                // "IDSETA17,000,000,000".
                smsBody = "IDSET" + serialNo + ",000,000,000";
                // kept for the server call that follows the socket send
                ViewNodes.this.serialNo = serialNo;
                // Voice call mode only dials the controller, so no server request is made and
                // nothing is deleted locally. SMS mode opens the dialog here because
                // UnMappedNode.onPreExecute opens none, and getUnMappedNodeDetails closes it. WAP
                // and WPS send the command over the socket first, and UnmappedSendSocketData then
                // starts UnMappedNode with the stored serialNo.
                if (operationMode.equals(getString(R.string.voicecall))) {
                    mCommonMethods.voiceCallOperationMode(getActivity(), gsmNo);
                } else if (operationMode.equals(getResources().getString(R.string.sms))) {
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    new UnMappedNode().execute(serialNo);
                } else if (operationMode.equals(getResources().getString(R.string.wap))
                        || operationMode.equals(getResources().getString(R.string.wps))) {
                    mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
                    new UnmappedSendSocketData().execute(smsBody);
                }


            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        // The node name in the question comes from mNodeName, which doUnMapped sets just before
        // this call.
        builder.message(getResources().getString(R.string.unmapped_message) + " " + mNodeName + "?")
                .positiveAction("OK")
                .negativeAction("CANCEL");
        // The negative action only closes the dialog; nothing is sent and no field is reset.
        DialogFragment.newInstance(builder).show(getActivity().getSupportFragmentManager(), null);
    }

    public void updateConfirmation() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // The name is read again from etNodeName rather than mNodeName. The rename popup
                // is closed only after the request has started.
                new NodeNameUpdated().execute(etNodeName.getText().toString().trim());
                dialog.dismiss();


            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message(getResources().getString(R.string.update_name_message))
                .positiveAction("OK")
                .negativeAction("CANCEL");
        DialogFragment.newInstance(builder).show(getActivity().getSupportFragmentManager(), null);
    }

    private void updateNode() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            // mNodeName is refreshed before confirmation because UpdateNode reads the user id,
            // node id and name from fields rather than parameters.
            mNodeName = etNodeName.getText().toString().trim();
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    new UpdateNode().execute();
                    dialog.dismiss();
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };
            builder.message(getString(R.string.confirm_node_update))
                    .positiveAction("OK")
                    .negativeAction("CANCEL");
            DialogFragment.newInstance(builder).show(getActivity().getSupportFragmentManager(), null);
        } else {
            new AlertDialogView(getActivity(), getString(R.string.warning),
                    getString(R.string.networkConnectionError)).show();
        }
    }

    private void getNodeList(String s) {
        int code;
        String message;
        try {
            // The text, whether from the server or from OffLineNodes, must hold code, message and
            // data under the keys named in StartApplication. A missing key lands in the catch, and
            // the exception text replaces the list.
            JSONObject jsonObject = new JSONObject(s);
            code = jsonObject.getInt(mStartApplication.code);
            message = jsonObject.getString(mStartApplication.message);
            if (code == 200) {
                PreferenceConnector.writeString(getActivity(), "nodeTab", "NODE_TAB");
                tvEmptyTxt.setVisibility(View.GONE);
                llListview.setVisibility(View.VISIBLE);
                // getString returns the data value as text, so the array reaches
                // OffLineMappedZones as a string to be parsed again there.
                String nodeList = jsonObject.getString(mStartApplication.data);
                // On success the progress dialog stays open here. OffLineMappedZones dismisses it
                // once parsing is done. Each load fills new header and child lists, so a reload
                // replaces the groups instead of appending to them.
                new OffLineMappedZones().execute(nodeList);
            } else if (code == 502) {
                // A 502 and any other non-200 code are handled alike: the dialog is dismissed and
                // the reply's message replaces the list.
                mProgressDialog.dismiss();
                tvEmptyTxt.setVisibility(View.VISIBLE);
                tvEmptyTxt.setText(message);
                llListview.setVisibility(View.GONE);
            } else {
                mProgressDialog.dismiss();
                tvEmptyTxt.setVisibility(View.VISIBLE);
                tvEmptyTxt.setText(message);
                llListview.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            tvEmptyTxt.setVisibility(View.VISIBLE);
            tvEmptyTxt.setText(e.getMessage());
            llListview.setVisibility(View.GONE);
        }
    }

    @Override
    public void callbackReturn(String result) {
        // Each reply is parsed by the handler of whichever task set API_TYPE most recently in
        // onPreExecute; a value outside these five cases is ignored.
        switch (API_TYPE) {
            case API_GET_NODE_LIST:
                getNodeList(result);
                break;
            case API_VIEW_STATUS:
                getViewStatus(result);
                break;
            case API_NODE_UPDATE:
                getUpdateNode(result);
                break;
            case API_UN_MAPPD_NODE_DETAILS:
                getUnMappedNodeDetails(result);
                break;
            case API_UN_MAPPD_NODE_UPDATED:
                getNodeUpdateDetails(result);
                break;
        }
    }

    private void getNodeUpdateDetails(String result) {
        // Handles replies to NodeNameUpdated. Only a 200 whose message equals node_unmap_update
        // reloads the list. A 200 with any other message is shown in a success dialog, and error
        // codes or bad JSON are shown in a warning.
        mProgressDialog.dismiss();
        StartApplication mapplication = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(result);
            int code = jObject.getInt(mapplication.code);
            String message = jObject.getString(mapplication.message);
            if (code == 200) {
                if (message.equals(getString(R.string.node_unmap_update))) {
                    getNodes();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.success),
                            message).show();
                }

            } else if (code == 502) {
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        message).show();
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getString(R.string.warning),
                    e.getMessage()).show();
        }
    }

    private void getUnMappedNodeDetails(String result) {
        // Handles replies to UnMappedNode. The dialog is dismissed before parsing, so every
        // outcome closes it, including a JSON failure.
        mProgressDialog.dismiss();
        StartApplication mapplication = new StartApplication();
        try {
            JSONObject jObject = new JSONObject(result);
            int code = jObject.getInt(mapplication.code);
            String message = jObject.getString(mapplication.message);
            if (code == 200) {
                if (message.equals(getString(R.string.node_umapped))) {
                    PreferenceConnector.readString(getActivity(),
                            "controllerSimNumber", "");
                    // The local mapped-node row is removed before reloading, so a later offline
                    // load through OffLineNodes no longer lists the node. This happens only when
                    // the message equals node_umapped.
                    DataBaseHelper.deleteMappedNode(getActivity(), mUserId, mControllerID, mNodeId);
                    getNodes();
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.success),
                            message).show();
                }

            } else if (code == 502) {
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        message).show();
            } else {
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(getActivity(), getString(R.string.warning),
                    e.getMessage()).show();
        }
    }

    private void getUpdateNode(String result) {
        int code;
        String message;
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.getInt(mStartApplication.code);
            message = jsonObject.getString(mStartApplication.message);
            if (code == 200) {
                // A 200 reply to UpdateNode reloads the list, and getNodes then opens a new
                // progress dialog for that load.
                mProgressDialog.dismiss();
                getNodes();
            } else if (code == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        message).show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(getActivity(), getString(R.string.warning),
                    e.getMessage()).show();
        }
    }

    /**
     * Handles replies to ViewStatus. Success only closes the dialog. Any failure hides the node
     * list and shows the message in its place, and the list stays hidden until the next getNodes.
     */
    private void getViewStatus(String result) {
        int code;
        String message;
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.getInt(mStartApplication.code);
            message = jsonObject.getString(mStartApplication.message);
            if (code == 200) {
                mProgressDialog.dismiss();
            } else if (code == 502) {
                mProgressDialog.dismiss();
                tvEmptyTxt.setVisibility(View.VISIBLE);
                tvEmptyTxt.setText(message);
                llListview.setVisibility(View.GONE);

            } else {
                mProgressDialog.dismiss();
                tvEmptyTxt.setVisibility(View.VISIBLE);
                tvEmptyTxt.setText(message);

                llListview.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            tvEmptyTxt.setVisibility(View.VISIBLE);
            tvEmptyTxt.setText(e.getMessage());
            llListview.setVisibility(View.GONE);
        }
    }

    private class OffLineNodes extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set even though no server call is made, because onPostExecute hands the database
            // text to callbackReturn, which then parses it in getNodeList like a server reply.
            API_TYPE = API_GET_NODE_LIST;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... param) {
            // Like GetNodeList, this refreshes mControllerID, which the later rename and unmap
            // requests read from the field.
            mControllerID = PreferenceConnector.readString(getActivity(),
                    "controllerId", "0");
            String result = DataBaseHelper.getViewNodes(getActivity(), mUserId, mControllerID, newNode, mappedNode);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callbackReturn(result);
        }
    }

    private class OffLineMappedZones extends AsyncTask<String, Void, Boolean> {
        /**
         * The lists are built off the main thread, apart from the fields the adapter shows, and
         * swapped in only by onPostExecute. A failed parse therefore leaves the old fields
         * untouched.
         */
        String errorMsg = "";
        List<String> loadedHeader = new ArrayList<String>();
        HashMap<String, ArrayList<HashMap<String, String>>> loadedChild = new HashMap<String, ArrayList<HashMap<String, String>>>();

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isError;
            try {
                JSONArray jsonArray = new JSONArray(params[0]);
                // j counts only the groups actually added to loadedHeader. It is not the JSON
                // index i, so loadedHeader.get(j) always names the group just added. For
                // example, with controllerType SHARE and data [category, Mapped Nodes], i reaches
                // 1 while j is still 0.
                int j = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    // An entry with a "Mapped Nodes" key becomes that group. Every other entry is
                    // read as a category with categoryName, count and nodeList, and is skipped
                    // entirely when controllerType is SHARE.
                    if (jObject.has("Mapped Nodes")) {
                        JSONArray mappedNodesArray = jObject.getJSONArray("Mapped Nodes");
                        loadedHeader.add("Mapped Nodes");
                        ArrayList<HashMap<String, String>> mappedNodeList = new ArrayList<HashMap<String, String>>();
                        for (int l = 0; l < mappedNodesArray.length(); l++) {
                            JSONObject mObject = mappedNodesArray.getJSONObject(l);
                            String qrCode = mObject.getString(mStartApplication.QRCode);
                            String nodeName = mObject.getString(mStartApplication.nodeName);
                            String categoryName = mObject.getString(mStartApplication.categoryName);
                            String userName = mObject.getString(mStartApplication.userName);
                            String mobileNumber = mObject.getString(mStartApplication.mobileNumber);
                            String controllerId = mObject.getString(mStartApplication.controllerId);
                            String categoryId = mObject.getString(mStartApplication.categoryId);
                            String nodeId = mObject.getString(mStartApplication.nodeId);
                            String date_manufact = mObject.getString(mStartApplication.dateManufacture);
                            String modelName = mObject.getString(mStartApplication.modelName);
                            String serialNo = mObject.getString(mStartApplication.serialNo);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("QRCode", qrCode);
                            map.put("nodeName", nodeName);
                            map.put("categoryName", categoryName);
                            map.put("userName", userName);
                            map.put("mobileNumber", mobileNumber);
                            map.put("controllerId", controllerId);
                            map.put("categoryId", categoryId);
                            map.put("nodeId", nodeId);
                            map.put("dateManufacture", date_manufact);
                            map.put("modelName", modelName);
                            map.put("serialNo", serialNo);
                            mappedNodeList.add(map);
                            // When online, each row is also written to the local database as an
                            // upsert, where an availability result of 0 means add and anything
                            // else means update. The category, the node with the mappedNode flag
                            // and the controller mapping are written in turn. Connectivity is
                            // checked again for every row, and this cache is what OffLineNodes
                            // reads later.
                            isInternetPresent = mConnectionDetector.isConnectingToInternet();
                            if (isInternetPresent) {
                                String userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
                                if (DataBaseHelper.isCategoryAvailable(getActivity(), categoryId) == 0) {
                                    DataBaseHelper.addCategory(getActivity(), userId, categoryId, categoryName);
                                } else {
                                    DataBaseHelper.updateCategory(getActivity(), userId, categoryId, categoryName);
                                }
                                if (DataBaseHelper.isNodeAvailable(getActivity(), userId, nodeId) == 0) {
                                    DataBaseHelper.addNode(getActivity(), userId, nodeId, categoryId, nodeName, qrCode, userName, mobileNumber, modelName, date_manufact, mappedNode);
                                } else {
                                    DataBaseHelper.updateNewNode(getActivity(), userId, nodeId, categoryId, nodeName, qrCode, userName, mobileNumber, modelName, date_manufact, mappedNode);
                                }
                                if (DataBaseHelper.isMappedNodeAvailable(getActivity(), userId, nodeId, controllerId) == 0) {
                                    DataBaseHelper.addMappedNode(getActivity(), Integer.valueOf(nodeId), Integer.valueOf(controllerId), serialNo, userId, categoryName);
                                } else {
                                    DataBaseHelper.updateMappedNode(getActivity(), Integer.valueOf(nodeId), Integer.valueOf(controllerId), serialNo, userId, categoryName);
                                }
                            }
                        }
                        loadedChild.put(loadedHeader.get(j), mappedNodeList);
                        j++;
                    } else {
                        // For SHARE controllers only the Mapped Nodes group is built, and j is not
                        // advanced for skipped entries.
                        if (!PreferenceConnector.readString(getActivity(),
                                "controllerType", "OWN").equals("SHARE")) {
                            String categoryName = jObject.getString(mStartApplication.categoryName);
                            String count = jObject.getString(mStartApplication.count);
                            String nodeList = jObject.getString(mStartApplication.nodeList);
                            loadedHeader.add(categoryName);
                            // nodeList is read as text and parsed as a second JSON array.
                            JSONArray jArray = new JSONArray(nodeList);
                            ArrayList<HashMap<String, String>> nodelist = new ArrayList<HashMap<String, String>>();
                            for (int k = 0; k < jArray.length(); k++) {
                                JSONObject mObject = jArray.getJSONObject(k);
                                String qrCode = mObject.getString(mStartApplication.QRCode);
                                String nodeName = mObject.getString(mStartApplication.nodeName);
                                String catName = mObject.getString(mStartApplication.categoryName);
                                String userName = mObject.getString(mStartApplication.userName);
                                String mobileNumber = mObject.getString(mStartApplication.mobileNumber);
                                String categoryId = mObject.getString(mStartApplication.categoryId);
                                String nodeId = mObject.getString(mStartApplication.nodeId);
                                String date_manufact = mObject.getString(mStartApplication.dateManufacture);
                                String modelName = mObject.getString(mStartApplication.modelName);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("QRCode", qrCode);
                                map.put("nodeName", nodeName);
                                // Rows show the group's categoryName, while catName from the row
                                // itself is what goes to the database below. Every row of a group
                                // gets the group's count, and serialNo is empty for category rows.
                                map.put("categoryName", categoryName);
                                map.put("userName", userName);
                                map.put("mobileNumber", mobileNumber);
                                map.put("nodeId", nodeId);
                                map.put("dateManufacture", date_manufact);
                                map.put("modelName", modelName);
                                map.put("categoryId", categoryId);
                                map.put("count", count);
                                map.put("serialNo", "");
                                nodelist.add(map);
                                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                                if (isInternetPresent) {
                                    String userId = PreferenceConnector.readString(getActivity(), "user_id", "0");
                                    if (DataBaseHelper.isCategoryAvailable(getActivity(), categoryId) == 0) {
                                        DataBaseHelper.addCategory(getActivity(), userId, categoryId, catName);
                                    } else {
                                        DataBaseHelper.updateCategory(getActivity(), userId, categoryId, catName);
                                    }
                                    if (DataBaseHelper.isNodeAvailable(getActivity(), userId, nodeId) == 0) {
                                        // Category rows are stored with the newNode flag, and no
                                        // mapping row is written for them.
                                        DataBaseHelper.addNode(getActivity(), userId, nodeId, categoryId, nodeName, qrCode, userName, mobileNumber, modelName, date_manufact, newNode);
                                    } else {
                                        DataBaseHelper.updateNewNode(getActivity(), userId, nodeId, categoryId, nodeName, qrCode, userName, mobileNumber, modelName, date_manufact, newNode);
                                    }

                                }
                            }


                            loadedChild.put(loadedHeader.get(j), nodelist);
                            j++;
                        }
                    }

                }
                isError = false;
            } catch (JSONException e) {
                errorMsg = e.getMessage();
                isError = true;
            }
            return isError;
        }

        @Override
        protected void onPostExecute(Boolean isError) {
            super.onPostExecute(isError);
            // Closes the dialog that getNodeList left open, in both outcomes.
            mProgressDialog.dismiss();
            if (isError) {
                tvEmptyTxt.setVisibility(View.VISIBLE);
                tvEmptyTxt.setText(errorMsg);
                llListview.setVisibility(View.GONE);
            } else {
                // Fresh lists and a fresh adapter replace the old ones instead of updating them in
                // place. The group that was open before the reload is reopened by position, which
                // also runs the expand listener.
                listDataHeader = loadedHeader;
                listDataChild = loadedChild;
                mNodeExpListAdapter = new NodeExpListAdapter(getActivity(), _callBack, listDataHeader, listDataChild);
                mExpandableListView.setAdapter(mNodeExpListAdapter);
                mCommonMethods.setDynamicHeight(mExpandableListView);
                llListview.setVisibility(View.VISIBLE);
                if (lastExpanded != -1) {
                    mExpandableListView.expandGroup(lastExpanded);
                }
                tvEmptyTxt.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Returns nothing itself: mServiceConnector delivers the reply to callbackReturn, which routes
     * it by the API_TYPE set in onPreExecute.
     */
    private class GetNodeList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_NODE_LIST;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... param) {
            mControllerID = PreferenceConnector.readString(getActivity(),
                    "controllerId", "0");
            String controllertype = PreferenceConnector.readString(getActivity(),
                    "controllerType", "OWN");
            if (controllertype.equals("OWN")) {
                mServiceConnector.getNodeList(mUserId, mControllerID);
            } else {
                // A shared controller's list is requested with the share id. mUserId keeps the
                // signed-in user's id.
                String shareUserId = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
                mServiceConnector.getNodeList(shareUserId, mControllerID);
            }
            return null;
        }
    }

    private class ViewStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_VIEW_STATUS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... param) {
            mControllerID = PreferenceConnector.readString(getActivity(),
                    "controllerId", "0");
            String controllertype = PreferenceConnector.readString(getActivity(),
                    "controllerType", "OWN");
            if (controllertype.equals("OWN")) {
                // The request always carries the signed-in mUserId and viewSMSCode. The second
                // argument is "0" for an OWN controller and shareUserId otherwise.
                mServiceConnector.viewStatus(mUserId, "0", mControllerID, viewSMSCode);
            } else {
                String shareID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
                mServiceConnector.viewStatus(mUserId, shareID, mControllerID, viewSMSCode);
            }
            return null;
        }
    }

    private class NodeNameUpdated extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The reply goes to getNodeUpdateDetails. The new name arrives as param[0] from
            // updateConfirmation, and mControllerID holds whatever the last load or status request
            // stored.
            API_TYPE = API_UN_MAPPD_NODE_UPDATED;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... param) {
            String user_id = PreferenceConnector.readString(getActivity(), "user_id", "0");
            String controllertype = PreferenceConnector.readString(getActivity(),
                    "controllerType", "OWN");
            if (controllertype.equals("OWN")) {
                mServiceConnector.updateMappedNode(user_id, mControllerID, mNodeId, param[0]);
            } else {
                // For a shared controller, the request's user id is swapped for shareUserId.
                user_id = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
                mServiceConnector.updateMappedNode(user_id, mControllerID, mNodeId, param[0]);
            }
            return null;
        }
    }

    private class UpdateNode extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODE_UPDATE;
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... param) {
            // Renames by user and node only, with no controller id; the reply goes to
            // getUpdateNode.
            mServiceConnector.updateNode(mUserId, mNodeId, mNodeName);
            return null;
        }
    }

    private class UnMappedNode extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No progress dialog is opened here: unMappedConfirmation or UnmappedSendSocketData
            // already has one open, and getUnMappedNodeDetails dismisses it.
            API_TYPE = API_UN_MAPPD_NODE_DETAILS;
        }

        @Override
        protected Void doInBackground(String... param) {
            String controllertype = PreferenceConnector.readString(getActivity(),
                    "controllerType", "OWN");
            if (controllertype.equals("OWN")) {
                // smsBody is rebuilt from param[0] in the same form unMappedConfirmation used.
                smsBody = "IDSET" + param[0] + ",000,000,000";
                mServiceConnector.unMappedNode(mUserId, mControllerID, mNodeId, smsBody);
            } else {
                smsBody = "IDSET" + param[0] + ",000,000,000";
                // For a shared controller the request carries shareUserId. mUserId keeps the
                // signed-in user's id for later calls such as deleteMappedNode and UpdateNode.
                String shareUserId = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
                mServiceConnector.unMappedNode(shareUserId, mControllerID, mNodeId, smsBody);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class SendSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String smsCodeNumber = params[0];
            // Sends the view code over WifiSocket off the main thread. The returned text must be
            // JSON with a code and a message.
            return WifiSocket.getSocketReceive(getActivity(), smsCodeNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int code;
            String message;
            StartApplication mApp = new StartApplication();
            try {
                JSONObject object = new JSONObject(result);
                code = object.getInt(mApp.code);
                // On 200 the toast shows the socket's message, and ViewStatus then also asks the
                // server, opening its own progress dialog. Without a connection only a warning
                // follows.
                if (code == 200) {
                    mProgressDialog.dismiss();
                    message = object.getString(mApp.message);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new ViewStatus().execute();
                    } else {
                        new AlertDialogView(getActivity(), getString(R.string.warning),
                                getString(R.string.networkConnectionError)).show();
                    }
                } else {
                    // Any non-200 code shows the socket's own message as a warning.
                    mProgressDialog.dismiss();
                    message = object.getString(mApp.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning),
                            message).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        e.getMessage()).show();
            }
        }
    }

    private class UnmappedSendSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String smsCodeNumber = params[0];
            // Sends the IDSET command built in unMappedConfirmation over WifiSocket; its reply
            // decides whether the server unmap follows.
            return WifiSocket.getSocketReceive(getActivity(), smsCodeNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int code;
            String message;
            StartApplication mApp = new StartApplication();
            try {
                JSONObject object = new JSONObject(result);
                code = object.getInt(mApp.code);
                if (code == 200) {


                    // On socket success with a connection the progress dialog is left open. It is
                    // closed by getUnMappedNodeDetails when the server reply to UnMappedNode arrives.
                    Log.i("AFTER RESPONSE", "\n" + object.getString(mApp.message));
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        // Uses the serialNo field stored by unMappedConfirmation, since this task
                        // only received smsBody.
                        new UnMappedNode().execute(serialNo);
                    } else {
                        mProgressDialog.dismiss();
                        new AlertDialogView(getActivity(), getString(R.string.warning),
                                getString(R.string.networkConnectionError)).show();
                    }

                } else {
                    // Any non-200 socket code ends the unmap here: no server request is made and
                    // the local row is kept.
                    mProgressDialog.dismiss();
                    message = object.getString(mApp.message);
                    new AlertDialogView(getActivity(), getString(R.string.warning),
                            message).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(getActivity(), getString(R.string.warning),
                        e.getMessage()).show();
            }
        }
    }
}
