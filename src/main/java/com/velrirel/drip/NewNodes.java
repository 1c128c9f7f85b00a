/*
 * Shows the user's nodes grouped by category in an expandable list, loading them from the web
 * service when a connection is present and from the local database otherwise, and lets the user
 * rename a node or open the add and edit screens. Each request task sets API_TYPE and opens a
 * progress dialog in onPreExecute, and its result string goes to callbackReturn, either from the
 * service callback or from an offline task's onPostExecute. callbackReturn then picks the parser
 * by API_TYPE. Because API_TYPE and mProgressDialog are single fields, the most recently started
 * task decides which parser runs and which dialog gets dismissed. A parsed list goes through
 * LocalDataInsert, which writes categories and nodes to the database before the adapter is
 * rebuilt.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrirel.drip.adapter.NewNodeAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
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
 * Acts as the click listener for the back and add icons and as the ServiceConnector callback that
 * receives every online response.
 */
public class NewNodes extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    ImageView mBackIcon;
    ImageView ivAddNode;
    ExpandableListView elvNodes;
    /**
     * Keyed by category name; each value lists maps with "nodeId", "nodeQRCode" and "nodeName".
     * The whole map is replaced after each successful load.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
    /**
     * Group positions from the list view index into this list, so its order must match the
     * adapter's group order.
     */
    List<String> listDataHeader;

    StartApplication mStartApplication;
    ConnectionDetector mConnectionDetector;
    ServiceConnector mServiceConnector;
    CommonMethods mCommonMethods;
    ProgressDialog mProgressDialog;
    ScrollView scrollView;

    public final int API_NODE_LIST_DETAILS = 1;
    public final int API_NODE_DETAILS = 2;
    public final int API_NODE_UPDATE = 3;
    /**
     * Used for both the AddNode and EditNode launches, so onActivityResult treats a RESULT_OK from
     * either screen the same way.
     */
    private final int REQUEST_CODE = 1;

    /**
     * Starts at API_NODE_LIST_DETAILS (1). Every task overwrites it when it starts.
     */
    public int API_TYPE = 1;

    NewNodeAdapter.NewNodeCallBack callBack;
    NewNodeAdapter mNewNodeAdapter;
    TextView tvNoNodes;

    /**
     * The rename dialog; it is replaced each time popupUpdateNodeName runs, and the update
     * confirmation dismisses it.
     */
    Dialog dialog;
    /**
     * Assigned only when the rename dialog opens; updateNode and getReadNodeDetails read it
     * afterwards.
     */
    EditText etNodeName;

    boolean isInternetPresent = false;

    int mGroupPosition = 0;
    /**
     * Survives list reloads so LocalDataInsert can re-expand the same group; -1 means no group has
     * been expanded yet.
     */
    int lastExpanded = -1;

    /**
     * mNodeId is set when a row's view action is clicked and is read by the details and update
     * tasks when they run.
     */
    String mUserId = "", mNodeId = "", mNodeName = "";

    /**
     * Passed unchanged to the database when nodes are read, added or updated.
     */
    int newNode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_nodes);

        // Views and helper objects must exist before getNodes, because the tasks use the detector,
        // the connector, the progress dialog and the list views.
        getWidgetConfiguration();
        getObjectConfiguration();
        registerBaseActivityReceiver();
        getNodes();
        clickEvents();
        // callBack is still assigned before any adapter is built, because the adapter is only
        // created in LocalDataInsert.onPostExecute, which runs on the main thread after onCreate
        // returns.
        callBackAdapter();

    }

    private void getWidgetConfiguration() {

        elvNodes = findViewById(R.id.exp_listview);
        tvNoNodes = findViewById(R.id.no_nodes);
        ivAddNode = findViewById(R.id.iv_new_nodes_add);
        mBackIcon = findViewById(R.id.iv_my_devices_back_icon);
        scrollView = findViewById(R.id.scrollview);
        // Stays hidden until a load fails or the server returns a non-200 code; then it takes the
        // list's place and shows the message.
        tvNoNodes.setVisibility(View.GONE);
        mBackIcon.setOnClickListener(this);
        ivAddNode.setOnClickListener(this);

    }

    private void getObjectConfiguration() {

        mCommonMethods = new CommonMethods();

        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);

        mConnectionDetector = new ConnectionDetector(this);
        mStartApplication = new StartApplication();

        listDataChild = new HashMap<>();
        listDataHeader = new ArrayList<>();

        // Written every time the screen is created, before the user id is read.
        PreferenceConnector.writeString(NewNodes.this, "controllerType", "OWN");
        // Falls back to "0" when no user id is stored, and that value is then sent in every
        // request.
        mUserId = PreferenceConnector.readString(NewNodes.this, "user_id", "0");

    }

    private void callBackAdapter() {

        // The view action opens the rename dialog for that node. A row tap opens EditNode with the
        // node's QR code and id, and a RESULT_OK from EditNode reloads the list.
        callBack = new NewNodeAdapter.NewNodeCallBack() {
            @Override
            public void doClickView(String nodeId, String qrCode, String nodeName) {
                mNodeId = nodeId;
                popupUpdateNodeName(nodeName);
            }

            @Override
            public void doClickRow(String nodeId, String qrCode, String nodeName) {

                Intent edit = new Intent(NewNodes.this, EditNode.class);
                edit.putExtra("QRCODE", qrCode);
                edit.putExtra("NODEID", nodeId);
                startActivityForResult(edit, REQUEST_CODE);

            }
        };

    }

    /**
     * Chooses the online or offline details source the same way getNodes does. Both tasks set
     * API_NODE_DETAILS, so the result is parsed by getReadNodeDetails.
     */
    private void getNodeDetails() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetNodeDetails().execute();
        } else {
            new OffLineNodeDetails().execute();
        }
    }

    /**
     * Needs the rename dialog to be open, because it reads etNodeName and dismisses dialog.
     * Without a connection it only shows a warning, so no rename happens offline.
     */
    private void updateNode() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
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
                    // To dismiss the dialog
                }
            };

            ((SimpleDialog.Builder) builder).message(getString(R.string.confirm_node_update))
                    .positiveAction("OK")
                    .negativeAction("CANCEL");
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), null);


        } else {
            new AlertDialogView(NewNodes.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
        }

    }

    /**
     * Opens a new dialog on each call, pre-filled with the current name and with the cursor placed
     * at the end. Its OK button goes through updateNode, so a rename always needs a second
     * confirmation.
     */
    private void popupUpdateNodeName(String nodeName) {

        dialog = new Dialog(NewNodes.this, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_edit_node_name);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView tvCancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView tvOk = (TextView) dialog.findViewById(R.id.ok);
        etNodeName = (EditText) dialog.findViewById(R.id.et_node_name);
        // The text is set before the listeners are attached, so this initial fill does not trigger
        // the text watcher.
        etNodeName.setText(nodeName);
        etNodeName.setSelection(etNodeName.getText().length());
        final ImageView imgSimNumberClear = (ImageView) dialog.findViewById(R.id.img_clear_mobilenumber);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trims the text first, so a name made only of spaces is rejected like an empty
                // one.
                if (etNodeName.getText().toString().trim().equals("")) {
                    new AlertDialogView(NewNodes.this, getString(R.string.warning), getString(R.string.node_name_empty)).show();
                } else {
                    mNodeName = etNodeName.getText().toString().trim();
                    updateNode();
                }

            }
        });

        imgSimNumberClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                etNodeName.setText("");

            }
        });

        // While focused, the clear icon shows only if there is text; losing focus always hides it.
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
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                Log.i("info", "text change Listner");

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.i("info", "text change Listner");
            }

            // Shows the clear icon whenever the field has text, whatever the focus, and hides it
            // once the field is emptied, for example by the clear icon.
            @Override
            public void afterTextChanged(Editable s) {

                if (etNodeName.getText().length() > 0) {
                    imgSimNumberClear.setVisibility(View.VISIBLE);
                } else {
                    imgSimNumberClear.setVisibility(View.GONE);
                }

            }
        });
    }

    private void clickEvents() {

        elvNodes.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so a category with no nodes never expands and
                // a warning is shown instead.
                if (listDataChild.get(listDataHeader.get(groupPosition)).size() == 0) {
                    new AlertDialogView(NewNodes.this, getString(R.string.warning), getString(R.string.you_dont_have_node) + " " + listDataHeader.get(groupPosition) + " " + getString(R.string.add_one)).show();
                    return true;
                } else {
                    return false;
                }
            }
        });

        elvNodes.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // The height is recomputed on every collapse and expand, because the number of
                // visible rows changes.
                mCommonMethods.setDynamicHeight(elvNodes);
            }
        });

        // Keeps at most one group open. For example, expanding group 0 and then group 2 collapses
        // 0 and leaves lastExpanded at 2.
        elvNodes.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Local to this listener, unlike the lastExpanded field, so it is not reset when the
            // adapter is replaced.
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                mGroupPosition = groupPosition;
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    elvNodes.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                lastExpanded = groupPosition;
                mCommonMethods.setDynamicHeight(elvNodes);
            }
        });


    }

    /**
     * Online and offline loads both finish in callbackReturn with API_NODE_LIST_DETAILS, so both
     * go through LocalDataInsert.
     */
    private void getNodes() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new getNodes().execute();
        } else {
            new OffLineNodes().execute();
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.iv_my_devices_back_icon) {
            finish();
        } else if (id == R.id.iv_new_nodes_add) {
            Intent select = new Intent(NewNodes.this, AddNode.class);
            startActivityForResult(select, REQUEST_CODE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    /**
     * Any API_TYPE outside the three cases is ignored, which leaves the progress dialog open.
     */
    @Override
    public void callbackReturn(String value) {

        switch (API_TYPE) {

            case API_NODE_LIST_DETAILS:
                getReadNodeListDetails(value);
                break;
            case API_NODE_DETAILS:
                getReadNodeDetails(value);
                break;
            case API_NODE_UPDATE:
                getUpdateNode(value);
                break;

        }

    }

    /**
     * LocalDataInsert fills new collections, so a reload never appends to an old list.
     */
    private void getReadNodeListDetails(String value) {
        try {

            JSONObject jsonObject = new JSONObject(value);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            // On 200 the progress dialog stays open until LocalDataInsert.onPostExecute dismisses
            // it. Every other code, and a parse failure, hides the list and shows the message
            // instead.
            if (code == 200) {
                String data = jsonObject.getString(mStartApplication.data);
                new LocalDataInsert().execute(data);
            } else if (code == 502) {
                mProgressDialog.dismiss();
                scrollView.setVisibility(View.GONE);
                tvNoNodes.setVisibility(View.VISIBLE);
                tvNoNodes.setText(message);
            } else {
                mProgressDialog.dismiss();
                scrollView.setVisibility(View.GONE);
                tvNoNodes.setVisibility(View.VISIBLE);
                tvNoNodes.setText(message);

            }


        } catch (JSONException e) {
            mProgressDialog.dismiss();
            scrollView.setVisibility(View.GONE);
            tvNoNodes.setVisibility(View.VISIBLE);
            tvNoNodes.setText(e.getMessage());
        }

    }

    /**
     * Only the node name from the payload is shown, and it goes into the rename field, so
     * etNodeName must already exist.
     */
    private void getReadNodeDetails(String value) {


        try {
            JSONObject jsonObject = new JSONObject(value);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            if (code == 200) {
                mProgressDialog.dismiss();
                String data = jsonObject.getString(mStartApplication.data);

                JSONObject jNode = new JSONObject(data);

                mNodeName = jNode.getString(mStartApplication.nodeName);
                String modelName = jNode.getString(mStartApplication.modelName);
                String categoryName = jNode.getString(mStartApplication.categoryName);
                String dateManufactured = jNode.getString(mStartApplication.dateManufacture);
                String dealerName = jNode.getString(mStartApplication.dealerName);
                String dealerMobileNumber = jNode.getString(mStartApplication.mobileNumber);

                etNodeName.setText(mNodeName);
                etNodeName.setSelection(etNodeName.getText().length());

            } else if (code == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(NewNodes.this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(NewNodes.this, getString(R.string.warning), message).show();

            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(NewNodes.this, getString(R.string.warning), e.getMessage()).show();
        }

    }


    private void getUpdateNode(String value) {

        try {
            JSONObject jsonObject = new JSONObject(value);
            int code = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            // A successful update reloads the whole list, which opens a new progress dialog and
            // re-expands the last group.
            if (code == 200) {

                mProgressDialog.dismiss();

                getNodes();

            } else if (code == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(NewNodes.this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(NewNodes.this, getString(R.string.warning), message).show();

            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(NewNodes.this, getString(R.string.warning), e.getMessage()).show();
        }

    }

    /**
     * Only RESULT_OK with REQUEST_CODE reloads. Cancelling AddNode or EditNode leaves the list as
     * it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    getNodes();
                }
                break;
        }
    }


    /**
     * Has no onPostExecute; the response arrives through callbackReturn, which ServiceConnector
     * calls after registerCallback.
     */
    private class getNodes extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODE_LIST_DETAILS;
            mProgressDialog = ProgressUtil.showDialog(NewNodes.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {

            mServiceConnector.getNewNodes(mUserId);
            return null;
        }
    }

    /**
     * Builds the header and child collections in its own fields off the main thread and only hands
     * them to the activity in onPostExecute.
     */
    private class LocalDataInsert extends AsyncTask<String, Void, Boolean> {

        String errorMsg = "";
        List<String> header = new ArrayList<>();
        HashMap<String, ArrayList<HashMap<String, String>>> children = new HashMap<>();

        @Override
        protected Boolean doInBackground(String... strings) {

            boolean isError = false;

            try {

                JSONArray jCategoryArray = new JSONArray(strings[0]);


                for (int i = 0; i < jCategoryArray.length(); i++) {

                    JSONObject jCategory = jCategoryArray.getJSONObject(i);
                    String categoryName = jCategory.getString(mStartApplication.categoryName);
                    String categoryId = jCategory.getString(mStartApplication.categoryId);
                    String nodeListArray = jCategory.getString(mStartApplication.nodeList);

                    // Inserts the category when the database reports a count of 0 for its id;
                    // otherwise it updates the stored name for this user.
                    int catCount = DataBaseHelper.isCategoryAvailable(NewNodes.this, categoryId);
                    if (catCount == 0) {
                        DataBaseHelper.addCategory(NewNodes.this, mUserId, categoryId, categoryName);
                    } else {
                        DataBaseHelper.updateCategory(NewNodes.this, mUserId, categoryId, categoryName);
                    }

                    // The header is added once per category in loop order, so header.get(i)
                    // below is therefore this category's name.
                    header.add(categoryName);

                    JSONArray jNodeArray = new JSONArray(nodeListArray);

                    ArrayList<HashMap<String, String>> child = new ArrayList<>();

                    for (int j = 0; j < jNodeArray.length(); j++) {

                        JSONObject jNode = jNodeArray.getJSONObject(j);
                        String QRCode = jNode.getString(mStartApplication.QRCode);
                        String nodeName = jNode.getString(mStartApplication.nodeName);
                        String nodeId = jNode.getString(mStartApplication.nodeId);
                        String userName = jNode.getString(mStartApplication.userName);
                        String modelName = jNode.getString(mStartApplication.modelName);
                        String manufactureDate = jNode.getString(mStartApplication.dateManufacture);
                        String node_categoryId = jNode.getString(mStartApplication.categoryId);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("nodeId", nodeId);
                        map.put("nodeQRCode", QRCode);
                        map.put("nodeName", nodeName);

                        child.add(map);

                        // Same pattern for nodes, checked by user and node id, so repeated loads
                        // update rows instead of adding new ones.
                        int nodeCount = DataBaseHelper.isNodeAvailable(NewNodes.this, mUserId, nodeId);
                        if (nodeCount == 0) {
                            DataBaseHelper.addNode(NewNodes.this, mUserId, nodeId, node_categoryId, nodeName, QRCode, userName, "", modelName, manufactureDate, newNode);
                        } else {
                            DataBaseHelper.updateNewNode(NewNodes.this, mUserId, nodeId, node_categoryId, nodeName, QRCode, userName, "", modelName, manufactureDate, newNode);
                        }

                    }

                    // If two categories share a name, the header list holds the name twice while
                    // the map keeps only the later node list.
                    children.put(header.get(i), child);
                }

            } catch (JSONException e) {
                isError = true;
                errorMsg = e.getMessage();
            }

            return isError;

        }

        @Override
        protected void onPostExecute(Boolean s) {
            super.onPostExecute(s);
            // The progress dialog is closed on both outcomes; it was opened by getNodes or
            // OffLineNodes.
            mProgressDialog.dismiss();

            if (s) {
                scrollView.setVisibility(View.GONE);
                tvNoNodes.setVisibility(View.VISIBLE);
                tvNoNodes.setText(errorMsg);
            } else {

                // The new collections replace the old ones, and a fresh adapter is built because
                // the old adapter still holds the previous lists.
                listDataHeader = header;
                listDataChild = children;
                mNewNodeAdapter = new NewNodeAdapter(NewNodes.this, callBack, listDataHeader, listDataChild);
                elvNodes.setAdapter(mNewNodeAdapter);

                mCommonMethods.setDynamicHeight(elvNodes);

                scrollView.setVisibility(View.VISIBLE);

                // Restores the group the user last opened, which triggers the expand listener and
                // another height update.
                if (lastExpanded != -1) {
                    elvNodes.expandGroup(lastExpanded);
                }

                tvNoNodes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the stored node list as a JSON string and passes it to callbackReturn, so offline data
     * goes through the same parser and is written back to the database by LocalDataInsert.
     */
    private class OffLineNodes extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODE_LIST_DETAILS;
            mProgressDialog = ProgressUtil.showDialog(NewNodes.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... strings) {
            return DataBaseHelper.getNewNodes(NewNodes.this, mUserId, newNode);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            callbackReturn(s);
        }
    }

    /**
     * Like getNodes, returns nothing itself; the details response arrives through callbackReturn.
     */
    private class GetNodeDetails extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODE_DETAILS;
            mProgressDialog = ProgressUtil.showDialog(NewNodes.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {

            mServiceConnector.getNodeDetails(mUserId, mNodeId);
            return null;
        }
    }

    /**
     * Reads the stored details for mNodeId and passes them to callbackReturn so getReadNodeDetails
     * can parse them.
     */
    private class OffLineNodeDetails extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODE_DETAILS;
            mProgressDialog = ProgressUtil.showDialog(NewNodes.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... strings) {
            return DataBaseHelper.getNodeDetails(NewNodes.this, mUserId, mNodeId);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            callbackReturn(s);
        }
    }

    /**
     * Reads mNodeId and mNodeName when it runs; updateNode set both just before the confirmation.
     * getUpdateNode handles the response.
     */
    private class UpdateNode extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODE_UPDATE;
            mProgressDialog = ProgressUtil.showDialog(NewNodes.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings) {

            mServiceConnector.updateNode(mUserId, mNodeId, mNodeName);
            return null;
        }
    }

}
