/*
 * Shows a controller's node status grid and, on toggle, a zone grid whose cells open a dialog of
 * valves and sensors, all loaded through ServiceConnector. On start the program list is requested,
 * and its handler starts the node request, so the node request is only ever sent after a program
 * response with code 200 while online. Each AsyncTask sets API_TYPE in onPreExecute, and the
 * shared callbackReturn uses it to route the next response to getPrograms, getNodeList or
 * getValveList. The valve request sends currentProgramId, which is set by the node response, by
 * the first program when switching to zones, or by a pick in the program dialog. One
 * progressDialog field is opened by ProgramList or ValveStatusAPI and closed by the parser that
 * ends that chain.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.adapter.GraphProgramAdapter;
import com.velrirel.drip.adapter.GridSpacingItemDecoration;
import com.velrirel.drip.adapter.NodeGridAdapter;
import com.velrirel.drip.adapter.RecyclerTouchListener;
import com.velrirel.drip.adapter.ZoneGridAdapter;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.NodeStatus;
import com.velrirel.drip.model.Program;
import com.velrirel.drip.model.ZoneStatus;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueStatus extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {
    TextView tvTitle, tvSubTitle;
    ImageView ivArrow, ivSwitch;
    EditText etProgram;
    Context mContext;
    RecyclerView nodeRecyclerView, zoneRecyclerView;
    NodeGridAdapter nodeGridAdapter;
    ZoneGridAdapter zoneGridAdapter;
    ArrayList<NodeStatus> nodeStatusArrayList;
    ArrayList<Program> programArrayList;
    ArrayList<ZoneStatus> zoneStatusArrayList;
    LinearLayout llZoneView;
    Typeface typeface;
    /**
     * Refreshed from ConnectionDetector just before each request and read right after, so its
     * stored value only matters at that moment.
     */
    Boolean isInternetPresent = false;
    ConnectionDetector mConnectionDetector;
    /**
     * True while the node grid is visible; the iv_switch branch of onClick flips it and so decides
     * which view the next tap shows.
     */
    boolean isNodeStatus = true;
    Button btnCancel;
    ProgressDialog progressDialog;
    ServiceConnector mServiceConnector;
    InputMethodManager mInputMethodManager;

    /**
     * Request kinds stored in API_TYPE; callbackReturn matches on them to pick the parser for a
     * response.
     */
    public final int API_PROGRAMS = 1, API_NODES = 2, API_VALVES = 3;
    /**
     * Each task's onPreExecute overwrites this, so a response is parsed as the kind of the most
     * recently started task; it starts as API_PROGRAMS to match the first request.
     */
    public int API_TYPE = API_PROGRAMS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_status);
        // Order matters: views and lists must exist before initRecyclerView hands the lists to the
        // adapters, and mServiceConnector must be created and registered before getData starts the
        // first request.
        getWidgetConfiguration();
        getObjectCreation();
        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
        initRecyclerView();
        getData();
    }

    private void initRecyclerView() {
        // mContext is first assigned here, so nothing that runs earlier in onCreate may use it.
        mContext = this;
        nodeRecyclerView.setHasFixedSize(true);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(mContext, 3);
        nodeRecyclerView.setLayoutManager(mGridLayoutManager);
        // The adapters get the lists created in getWidgetConfiguration; the parsers clear and
        // refill those same list objects and call notifyDataSetChanged, and never assign new lists
        // to these fields.
        nodeGridAdapter = new NodeGridAdapter(mContext, nodeStatusArrayList);
        nodeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 30, false,0));
        nodeRecyclerView.setAdapter(nodeGridAdapter);

        GridLayoutManager zoneGridLayoutManager = new GridLayoutManager(mContext, 3);
        zoneRecyclerView.setLayoutManager(zoneGridLayoutManager);
        zoneGridAdapter = new ZoneGridAdapter(mContext, zoneStatusArrayList);
        zoneRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 30, false,0));
        zoneRecyclerView.setAdapter(zoneGridAdapter);
        // A tap on a zone cell opens its detail dialog, built from the raw JSON strings stored in
        // that ZoneStatus.
        zoneRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), nodeRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position indexes zoneStatusArrayList, which getValveList fills in the order of
                // the response array.
                String zoneName=zoneStatusArrayList.get(position).getZoneName().toUpperCase();
                String valves=zoneStatusArrayList.get(position).getValves();
                String moistureSensors=zoneStatusArrayList.get(position).getMoistureSensors();
                String levelSensors=zoneStatusArrayList.get(position).getLevelSensors();
                showZoneDetails(zoneName,valves,moistureSensors,levelSensors);

            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }


    /**
     * Creates the two status lists and looks up the views; back icon, switch icon and program
     * field all route their clicks to onClick.
     */
    private void getWidgetConfiguration() {
        nodeStatusArrayList = new ArrayList<NodeStatus>();
        zoneStatusArrayList = new ArrayList<ZoneStatus>();
        tvSubTitle = (TextView) findViewById(R.id.tv_sub_heading);
        tvTitle = (TextView) findViewById(R.id.graph_title);
        tvTitle.setText("NODE STATUS");
        ivArrow = (ImageView) findViewById(R.id.iv_back_icon);
        ivArrow.setOnClickListener(this);
        ivSwitch = (ImageView) findViewById(R.id.iv_switch);
        ivSwitch.setOnClickListener(this);
        etProgram = (EditText) findViewById(R.id.et_program);
        etProgram.setOnClickListener(this);
        nodeRecyclerView = (RecyclerView) findViewById(R.id.node_recycler_view);
        llZoneView = (LinearLayout) findViewById(R.id.llZoneView);
        zoneRecyclerView = (RecyclerView) findViewById(R.id.zone_recycler_view);

    }

    /**
     * Resets the screen to the node grid and, when online, starts the ProgramList, getPrograms,
     * NodesStatusAPI, getNodeList chain; offline it only shows a warning and both grids stay
     * empty.
     */
    private void getData() {
        // This detector is reused by every later connectivity check in onClick, setPrograms and
        // getPrograms.
        mConnectionDetector = new ConnectionDetector(this);
        isNodeStatus = true;
        nodeRecyclerView.setVisibility(View.VISIBLE);
        llZoneView.setVisibility(View.GONE);
        ivSwitch.setImageResource(R.drawable.with_out_group_view);
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new ProgramList().execute();
        } else {
            new AlertDialogView(ValueStatus.this, getString(R.string.warning),getString(R.string.networkConnectionError)).show();
        }

    }

    /**
     * Registering this activity as the callback is what makes every response arrive in
     * callbackReturn.
     */
    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        // Create font
        typeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Regular.ttf");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_icon:
                finish();
                break;
            case R.id.iv_switch:
                // Switching to the zone view uses programArrayList, which getPrograms fills. When
                // online, the first program's name replaces the text set just above, and the
                // request is sent with that program's id. When offline, the name from the last node
                // response stays.
                if (isNodeStatus) {
                    isNodeStatus = false;
                    nodeRecyclerView.setVisibility(View.GONE);
                    llZoneView.setVisibility(View.VISIBLE);
                    ivSwitch.setImageResource(R.drawable.with_out_group_view);
                    tvSubTitle.setText("VALVES");
                    etProgram.setText(currentProgram);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        if (programArrayList != null && !programArrayList.isEmpty()) {
                            etProgram.setText(programArrayList.get(0).getProgramName());
                            currentProgramId = programArrayList.get(0).getProgramId();
                        }
                        new ValveStatusAPI().execute();
                    } else {
                        new AlertDialogView(ValueStatus.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                    }

                } else {
                    // Returning to nodes sends no request; the grid shows whatever getNodeList
                    // last loaded.
                    isNodeStatus = true;
                    nodeRecyclerView.setVisibility(View.VISIBLE);
                    llZoneView.setVisibility(View.GONE);
                    ivSwitch.setImageResource(R.drawable.with_out_group_view);
                    tvSubTitle.setText("NODES");
                }
                break;
            // Opens the program picker; pressing SUBMIT there reloads the valve grid.
            case R.id.et_program:
                setPrograms();

                break;
            default:
                break;
        }
    }

    /**
     * 1-based position of the last program tapped in the picker, passed to GraphProgramAdapter; a
     * tap at position 2 stores 3. The zone switch does not change it.
     */
    int lastProgramId = 1;//Default Select First Element
    /**
     * Program id sent by ValveStatusAPI; set by getNodeList from the server, by the first program
     * when switching to zones, or by a tap in setPrograms.
     */
    String currentProgramId = "";
    /**
     * Program name from the last node response or picker tap; the zone switch shows it first and
     * may then overwrite the field with the first program's name.
     */
    String currentProgram = "";

    /**
     * Shows programArrayList in a dialog that cannot be cancelled, so SUBMIT is the only way out;
     * it always dismisses and then reloads valves for currentProgramId when online.
     */
    public void setPrograms() {
        final Dialog mDialog = new Dialog(ValueStatus.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_program_choose);
        mDialog.setCancelable(false);
        Button btnSubmit = (Button) mDialog.findViewById(R.id.tv_popup_save);
        TextView tvHeading=(TextView)mDialog.findViewById(R.id.tv_heading);
        btnSubmit.setText("SUBMIT");
        tvHeading.setText("SELECT PROGRAM");
        RecyclerView caListView = (RecyclerView) mDialog.findViewById(R.id.lv_menu);
        caListView.setLayoutManager(new LinearLayoutManager(ValueStatus.this));
        caListView.setAdapter(new GraphProgramAdapter(ValueStatus.this, programArrayList, lastProgramId));
        // A tap stores the choice at once, before SUBMIT, so the text field and currentProgramId
        // change even if the later request cannot be sent; with no tap, SUBMIT reuses the previous
        // currentProgramId.
        caListView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), caListView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Program program = programArrayList.get(position);
                etProgram.setText(program.getProgramName());
                currentProgram = program.getProgramName();
                currentProgramId = program.getProgramId();
                lastProgramId = position + 1;
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                   // Old zones are cleared before the request so the grid shows empty while
                   // loading instead of the previous program's zones.
                   zoneStatusArrayList.clear();
                    zoneRecyclerView.removeAllViewsInLayout();
                    zoneGridAdapter.notifyDataSetChanged();
                    new ValveStatusAPI().execute();
                } else {
                    new AlertDialogView(ValueStatus.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Fills the zone dialog from three JSON array strings, with up to four valve rows and two
     * sensor rows; entries past those counts are ignored. The dialog is shown before filling, and
     * the catch does nothing, so a parse error leaves it open with whatever was set so far.
     */
    public void showZoneDetails(String zoneName,String valves,String moistureSensors,String levelSensors)
    {
        final Dialog mDialog=new Dialog(ValueStatus.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_zone_details);
        mDialog.setCancelable(true);
        TextView tvZoneName=(TextView)mDialog.findViewById(R.id.tv_zone_name);
        tvZoneName.setText(zoneName);
        LinearLayout llValveView=(LinearLayout)mDialog.findViewById(R.id.ll_valve_view);
        TextView tvNodeView=(TextView)mDialog.findViewById(R.id.tv_no_node_view);
        LinearLayout llValve1=(LinearLayout)mDialog.findViewById(R.id.ll_valve1);
        LinearLayout llValve2=(LinearLayout)mDialog.findViewById(R.id.ll_valve2);
        LinearLayout llValve3=(LinearLayout)mDialog.findViewById(R.id.ll_valve3);
        LinearLayout llValve4=(LinearLayout)mDialog.findViewById(R.id.ll_valve4);
        TextView tvValve1=(TextView)mDialog.findViewById(R.id.value1);
        TextView tvRuntime1=(TextView)mDialog.findViewById(R.id.runtime1);
        TextView tvWaterFlow1=(TextView)mDialog.findViewById(R.id.water_flow1);
        View view1=mDialog.findViewById(R.id.view1);

        TextView tvValve2=(TextView)mDialog.findViewById(R.id.value2);
        TextView tvRuntime2=(TextView)mDialog.findViewById(R.id.runtime2);
        TextView tvWaterFlow2=(TextView)mDialog.findViewById(R.id.water_flow2);
        View view2=mDialog.findViewById(R.id.view2);

        TextView tvValve3=(TextView)mDialog.findViewById(R.id.value3);
        TextView tvRuntime3=(TextView)mDialog.findViewById(R.id.runtime3);
        TextView tvWaterFlow3=(TextView)mDialog.findViewById(R.id.water_flow3);
        View view3=mDialog.findViewById(R.id.view3);

        TextView tvValve4=(TextView)mDialog.findViewById(R.id.value4);
        TextView tvRuntime4=(TextView)mDialog.findViewById(R.id.runtime4);
        TextView tvWaterFlow4=(TextView)mDialog.findViewById(R.id.water_flow4);
        View view4=mDialog.findViewById(R.id.view4);

        LinearLayout llSensorView=(LinearLayout)mDialog.findViewById(R.id.ll_sensor_view);
        TextView tvSensorType=(TextView)mDialog.findViewById(R.id.tv_sensor_type);
        TextView tvSensor1=(TextView)mDialog.findViewById(R.id.tv_sensor_1);
        TextView tvSensor2=(TextView)mDialog.findViewById(R.id.tv_sensor_2);
        TextView tvMin1=(TextView)mDialog.findViewById(R.id.tv_min1);
        TextView tvMax1=(TextView)mDialog.findViewById(R.id.tv_max1);
        TextView tvMin2=(TextView)mDialog.findViewById(R.id.tv_min2);
        TextView tvMax2=(TextView)mDialog.findViewById(R.id.tv_max2);
        mDialog.show();

        try{
            // All three strings are parsed before any row is filled; if any one is not a JSON
            // array, none of the rows below are set.
            JSONArray jsonArray=new JSONArray(valves);
            JSONArray jsonArrayM=new JSONArray(moistureSensors);
            JSONArray jsonArrayL=new JSONArray(levelSensors);
            //Valves List Sets
            for(int i=0;i<jsonArray.length();i++) {
                llValveView.setVisibility(View.VISIBLE);
                tvNodeView.setVisibility(View.GONE);
                JSONObject object = jsonArray.getJSONObject(i);
                String nodeName = object.getString("nodeName");
                String nodeValue = object.getString("nodeValue");
                String runTime = object.getString("runTime");
                if (i == 0) {
                    tvValve1.setText(nodeName);
                    tvRuntime1.setText(CommonMethods.getTimeFormat(runTime));
                    tvWaterFlow1.setText(nodeValue);
                    view1.setVisibility(View.VISIBLE);
                    llValve1.setVisibility(View.VISIBLE);
                    // This check overwrites the name set a few lines above, so it alone decides
                    // the row label.
                    if (nodeName.equals("")) {
                        tvValve1.setText("Valve");
                    } else {
                        tvValve1.setText(nodeName);
                    }

                } else if (i == 1) {
                    tvValve2.setText(nodeName);
                    tvRuntime2.setText(CommonMethods.getTimeFormat(runTime));
                    tvWaterFlow2.setText(nodeValue);
                    view2.setVisibility(View.VISIBLE);
                    llValve2.setVisibility(View.VISIBLE);
                    if (nodeName.equals("")) {
                        tvValve2.setText("Valve");
                    } else {
                        tvValve2.setText(nodeName);
                    }
                } else if (i == 2) {
                    tvRuntime3.setText(CommonMethods.getTimeFormat(runTime));
                    tvWaterFlow3.setText(nodeValue);
                    view3.setVisibility(View.VISIBLE);
                    llValve3.setVisibility(View.VISIBLE);
                    if (nodeName.equals("")) {
                        tvValve3.setText("Valve");
                    } else {
                        tvValve3.setText(nodeName);
                    }
                } else if (i == 3) {
                    tvRuntime4.setText(CommonMethods.getTimeFormat(runTime));
                    tvWaterFlow4.setText(nodeValue);
                    view4.setVisibility(View.VISIBLE);
                    llValve4.setVisibility(View.VISIBLE);
                    if (nodeName.equals("")) {
                        tvValve4.setText("Valve");
                    } else {
                        tvValve4.setText(nodeName);
                    }
                }

            }

            //Moisture Sensors List Sets

                for (int i = 0; i < jsonArrayM.length(); i++) {
                    // Moisture sensors use the shared sensor block and its title; only the first
                    // two entries are shown, with Moisture 1 or Moisture 2 as fallback names.
                    llSensorView.setVisibility(View.VISIBLE);
                    tvNodeView.setVisibility(View.GONE);
                    JSONObject jsonObject = jsonArrayM.getJSONObject(i);
                    String nodeMin = jsonObject.getString("nodeMin");
                    String nodeMax = jsonObject.getString("nodeMax");
                    String nodeName = jsonObject.getString("nodeName");
                    tvSensorType.setText("MOISTURE SENSOR");
                    if (i == 0) {
                        if (nodeName.equals("")) {
                            tvSensor1.setText("Moisture 1");
                        } else {
                            tvSensor1.setText(nodeName);
                        }
                        tvMin1.setText(nodeMin);
                        tvMax1.setText(nodeMax);
                    } else if (i == 1) {
                        if (nodeName.equals("")) {
                            tvSensor2.setText("Moisture 2");
                        } else {
                            tvSensor2.setText(nodeName);
                        }
                        tvMin2.setText(nodeMin);
                        tvMax2.setText(nodeMax);
                    }
                }


            //Level sensor List Sets
            if(jsonArrayM.length()==0)
            {
                // Level sensors fill the same block only when there are no moisture sensors, so a
                // zone with both kinds shows only moisture.
                for (int i = 0; i < jsonArrayL.length(); i++) {
                    llSensorView.setVisibility(View.VISIBLE);
                    tvNodeView.setVisibility(View.GONE);
                    JSONObject jsonObject = jsonArrayL.getJSONObject(i);
                    String nodeMin = jsonObject.getString("nodeMin");
                    String nodeMax = jsonObject.getString("nodeMax");
                    String nodeName = jsonObject.getString("nodeName");
                    tvSensorType.setText("LEVEL SENSOR");
                    if (i == 0) {
                        if (nodeName.equals("")) {
                            tvSensor1.setText("Level 1");
                        } else {
                            tvSensor1.setText(nodeName);
                        }
                        tvMin1.setText(nodeMin);
                        tvMax1.setText(nodeMax);
                    } else if (i == 1) {
                        if (nodeName.equals("")) {
                            tvSensor2.setText("Level 2");
                        } else {
                            tvSensor2.setText(nodeName);
                        }
                        tvMin2.setText(nodeMin);
                        tvMax2.setText(nodeMax);
                    }

                }
            }

            // Each non-empty loop above hides the empty message; this branch covers the case where
            // none ran, hiding both blocks and showing that message.
            if(jsonArray.length()==0 && jsonArrayM.length()==0 && jsonArrayL.length()==0)
            {
                llValveView.setVisibility(View.GONE);
                llSensorView.setVisibility(View.GONE);
                tvNodeView.setVisibility(View.VISIBLE);
            }

        }
        catch (JSONException e)
        {

        }

    }

    /**
     * Routes each response by the API_TYPE that the sending task set in onPreExecute; any other
     * value is ignored.
     */
    @Override
    public void callbackReturn(String response) {
        switch (API_TYPE) {
            case API_PROGRAMS:
                getPrograms(response);
                break;
            case API_NODES:
                getNodeList(response);
                break;
            case API_VALVES:
                getValveList(response);
                break;
        }
    }

    /**
     * Dismisses the dialog that ProgramList left open, then on code 200 reads currentProgramId,
     * currentProgram and nodeList from data and rebuilds the node list.
     */
    private void getNodeList(String response) {
        nodeStatusArrayList.clear();
        progressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // mStartApplication supplies the JSON key names for the code, message and data fields
            // read from all three responses.
            int resultCode = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            // Any code other than 200 shows the server's message; the 502 branch behaves the same
            // as the others.
            if (resultCode == 200) {
                String jsonData = jsonObject.getString(mStartApplication.data);
                JSONObject mDataJsonObject = new JSONObject(jsonData);
                // These become the default program for the next valve request and the text the
                // zone switch shows first.
                currentProgramId = mDataJsonObject.getString("currentProgramId");
                currentProgram = mDataJsonObject.getString("currentProgram");
                // nodeList is read as a string and parsed again, because getString turns a nested
                // array value into its JSON text.
                JSONArray mJsonArray = new JSONArray(mDataJsonObject.getString("nodeList"));
                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject object = mJsonArray.getJSONObject(i);
                    int nodeId = object.getInt("nodeId");
                    String nodeName = object.getString("nodeName");
                    String nodeType = object.getString("nodeType");
                    String zoneNumber = object.getString("zoneNumber");
                    String nodeColour = object.getString("nodeColour");
                    String nodeValue = object.getString("nodeValue");
                    String nodeSerialNumber = object.getString("nodeSerialNumber");
                    nodeStatusArrayList.add(new NodeStatus(nodeId, nodeColour, nodeType, nodeSerialNumber, zoneNumber, nodeName, nodeValue));
                }
                // Parse errors go to the catch without reaching this notify, and it then shows the
                // exception message.
                nodeGridAdapter.notifyDataSetChanged();

            } else if (resultCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Expects data to be an array of zones; each zone has Valves, Moisture sensors and Level
     * sensors arrays whose first element carries a nodeList, kept as a raw string that
     * showZoneDetails parses on tap.
     */
    private void getValveList(String response) {
        zoneStatusArrayList.clear();
        progressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int resultCode = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            if (resultCode == 200) {
                String jsonData = jsonObject.getString(mStartApplication.data);
                JSONArray mJsonArray = new JSONArray(jsonData);
                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject object = mJsonArray.getJSONObject(i);
                    String zoneNumber = object.getString("zoneNumber");
                    String zoneFlow = object.getString("zoneFlow");
                    String zoneDuration = object.getString("zoneDuration");
                    String zoneColour = object.getString("zoneColour");
                    JSONArray valvesArray = object.getJSONArray("Valves");
                    // Only element 0 is read; an empty array makes getJSONObject throw
                    // JSONException, which stops parsing and shows the exception message.
                    String valves = valvesArray.getJSONObject(0).getString("nodeList");

                    JSONArray moistureSensorsArray = object.getJSONArray("Moisture sensors");
                    String moistureSensors = moistureSensorsArray.getJSONObject(0).getString("nodeList");

                    JSONArray levelSensorsArray = object.getJSONArray("Level sensors");
                    String levelSensors = levelSensorsArray.getJSONObject(0).getString("nodeList");

                    zoneStatusArrayList.add(new ZoneStatus(zoneColour, zoneNumber, zoneDuration, zoneFlow, valves, moistureSensors, levelSensors ));
                }
                zoneGridAdapter.notifyDataSetChanged();

            } else if (resultCode == 502) {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Sends the valve request for currentProgramId; the response comes back through
     * callbackReturn, not onPostExecute.
     */
    private class ValveStatusAPI extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_VALVES;
            // This dialog is dismissed by getValveList when the response is parsed.
            progressDialog = ProgressUtil.showDialog(ValueStatus.this,getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Shared controllers are queried with shareUserId instead of user_id; any
            // controllerType other than OWN counts as shared, and a missing type defaults to OWN.
            String userId = PreferenceConnector.readString(ValueStatus.this, "user_id", "0");
            String controllerId = PreferenceConnector.readString(ValueStatus.this, "controllerId", "0");
            String controllerType = PreferenceConnector.readString(ValueStatus.this, "controllerType", "OWN");
            if(controllerType.equals("OWN")) {
                mServiceConnector.getValveList(userId, controllerId, currentProgramId);

            }
            else
            {
                String shareUserId = PreferenceConnector.readString(ValueStatus.this, "shareUserId", "0");
                mServiceConnector.getValveList(shareUserId, controllerId, currentProgramId);
            }

            return null;
        }
    }


    /**
     * Builds a fresh programArrayList from the response and, on code 200 while online, chains to
     * the node request; on every other path it dismisses the loading dialog itself.
     */
    private void getPrograms(String response) {
        StartApplication mStartApplication = new StartApplication();
        programArrayList = new ArrayList<Program>();
        try {
            JSONObject mJsonObject = new JSONObject(response);
            int resultCode = mJsonObject.getInt(mStartApplication.code);
            // The message value is unused, but the key must exist; a missing key throws and the
            // catch hides the grids.
            mJsonObject.getString(mStartApplication.message);
            if (resultCode == 200) {
                String data = mJsonObject.getString(mStartApplication.data);
                JSONArray mArray = new JSONArray(data);
                for (int i = 0; i < mArray.length(); i++) {

                    JSONObject jsonObject = mArray.getJSONObject(i);

                    // Entries without the program name key are skipped, but numbering uses the
                    // array index, so three entries where the second lacks a name give programs
                    // numbered 1 and 3. A missing program id key throws JSONException, which the
                    // inner catch does not handle, so the outer catch hides the views.
                    if (jsonObject.has(mStartApplication.programName)) {
                        try {
                            String programName = jsonObject.getString(mStartApplication.programName);
                            String programId = jsonObject.getString(mStartApplication.programId);
                            programArrayList.add(new Program((i + 1), programName, programId));
                        } catch (NullPointerException e) {

                        }
                    }
                }

                etProgram.setVisibility(View.VISIBLE);
                // With no named programs the field is still made visible but keeps its previous
                // text.
                if (!programArrayList.isEmpty()) {
                    etProgram.setText(programArrayList.get(0).getProgramName());
                }
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    // No new loading dialog is opened here; the one from ProgramList stays up
                    // until getNodeList dismisses it.
                    new NodesStatusAPI().execute();
                } else {
                    progressDialog.dismiss();
                    new AlertDialogView(ValueStatus.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
            } else if (resultCode == 502) {
                // Failure codes and parse errors hide the node grid, the zone block and the
                // program field, and show no message.
                progressDialog.dismiss();
                nodeRecyclerView.setVisibility(View.GONE);
                llZoneView.setVisibility(View.GONE);
                etProgram.setVisibility(View.GONE);

            } else {
                progressDialog.dismiss();
                nodeRecyclerView.setVisibility(View.GONE);
                llZoneView.setVisibility(View.GONE);
                etProgram.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            progressDialog.dismiss();
            nodeRecyclerView.setVisibility(View.GONE);
            llZoneView.setVisibility(View.GONE);
            etProgram.setVisibility(View.GONE);
        }
    }


    /**
     * Started only from getPrograms; it opens no dialog of its own and just sets API_TYPE so the
     * reply goes to getNodeList.
     */
    private class NodesStatusAPI extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_NODES;
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(ValueStatus.this, "user_id", "0");
            String controllerId = PreferenceConnector.readString(ValueStatus.this, "controllerId", "0");
            String controllerType = PreferenceConnector.readString(ValueStatus.this, "controllerType", "OWN");
            if(controllerType.equals("OWN")) {
                mServiceConnector.getNodesList(userId, controllerId);
            }

            else
            {
                // Same OWN versus shared choice of user id as in ValveStatusAPI.
                String shareUserId = PreferenceConnector.readString(ValueStatus.this, "shareUserId", "0");
                mServiceConnector.getNodesList(shareUserId, controllerId);
            }

            return null;
        }
    }


    /**
     * First request of the screen; its response reaches getPrograms, which starts the node
     * request.
     */
    private class ProgramList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_PROGRAMS;
            // getPrograms closes this dialog on its failure paths, and getNodeList closes it after
            // the chained node request.
            progressDialog = ProgressUtil.showDialog(ValueStatus.this,getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String userId = PreferenceConnector.readString(ValueStatus.this, "user_id", "0");
            String controllerId = PreferenceConnector.readString(ValueStatus.this, "controllerId", "0");
            String controllerType = PreferenceConnector.readString(ValueStatus.this, "controllerType", "OWN");
            if(controllerType.equals("OWN")) {
                mServiceConnector.getProgramList(userId, controllerId);

            }

            else
            {
                // Shared controllers list the programs of shareUserId rather than the signed-in
                // user.
                String shareUserId = PreferenceConnector.readString(ValueStatus.this, "shareUserId", "0");
                mServiceConnector.getProgramList(shareUserId, controllerId);
            }
            return null;
        }

    }


}
