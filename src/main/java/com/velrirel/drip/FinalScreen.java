/*
 * Hosts a single settings fragment in the R.id.fl_settings container, chosen from a JSON string
 * passed in the "data" intent extra. onCreate inflates the layout, binds the back icon and helper
 * objects, then parses the extra to read a template type, a menu setting id and a menu item label.
 * The template type picks the fragment class, and for templates 2, 39 and 53 the menu setting id
 * narrows the choice. Every fragment gets the same argument bundle of data, pro_id and pro_name.
 * Template 21 opens the Standalone activity and closes this one. A base-activity receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.fragment.CCTVConfiguration;
import com.velrirel.drip.fragment.SettingsCommonCalibration;
import com.velrirel.drip.fragment.ViewType1;
import com.velrirel.drip.fragment.ViewType10;
import com.velrirel.drip.fragment.ViewType11;
import com.velrirel.drip.fragment.ViewType12;
import com.velrirel.drip.fragment.ViewType13;
import com.velrirel.drip.fragment.ViewType14;
import com.velrirel.drip.fragment.ViewType15;
import com.velrirel.drip.fragment.ViewType16;
import com.velrirel.drip.fragment.ViewType17;
import com.velrirel.drip.fragment.ViewType18;
import com.velrirel.drip.fragment.ViewType19;
import com.velrirel.drip.fragment.ViewType2;
import com.velrirel.drip.fragment.ViewType20;
import com.velrirel.drip.fragment.ViewType21;
import com.velrirel.drip.fragment.ViewType22;
import com.velrirel.drip.fragment.ViewType23;
import com.velrirel.drip.fragment.ViewType24;
import com.velrirel.drip.fragment.ViewType25;
import com.velrirel.drip.fragment.ViewType27;
import com.velrirel.drip.fragment.ViewType28;
import com.velrirel.drip.fragment.ViewType29;
import com.velrirel.drip.fragment.ViewType3;
import com.velrirel.drip.fragment.ViewType30;
import com.velrirel.drip.fragment.ViewType31;
import com.velrirel.drip.fragment.ViewType32;
import com.velrirel.drip.fragment.ViewType33;
import com.velrirel.drip.fragment.ViewType34;
import com.velrirel.drip.fragment.ViewType35;
import com.velrirel.drip.fragment.ViewType36;
import com.velrirel.drip.fragment.ViewType37;
import com.velrirel.drip.fragment.ViewType38;
import com.velrirel.drip.fragment.ViewType39;
import com.velrirel.drip.fragment.ViewType4;
import com.velrirel.drip.fragment.ViewType40;
import com.velrirel.drip.fragment.ViewType41;
import com.velrirel.drip.fragment.ViewType5;
import com.velrirel.drip.fragment.ViewType6;
import com.velrirel.drip.fragment.ViewType7;
import com.velrirel.drip.fragment.ViewType8;
import com.velrirel.drip.fragment.ViewType9;
import com.velrirel.drip.fragment.ViewTypeCommonValveScan;
import com.velrirel.drip.fragment.ViewTypeDayCoutRTCTimer;
import com.velrirel.drip.fragment.ViewTypeDelaySetting;
import com.velrirel.drip.fragment.ViewTypeDripLastZone;
import com.velrirel.drip.fragment.ViewTypeFetilizerScan;
import com.velrirel.drip.fragment.ViewTypeLatLong;
import com.velrirel.drip.fragment.ViewTypeMaintainPHValue;
import com.velrirel.drip.fragment.ViewTypeProgramCycleSelection;
import com.velrirel.drip.fragment.ViewTypeProgramSelect;
import com.velrirel.drip.fragment.ViewTypeWIFIConfiguration;
import com.velrirel.drip.fragment.ZoneSetListNew;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the back icon's clicks land in onClick below. It keeps no
 * fragment reference after the transaction commits; the fragment manager owns whatever is shown in
 * fl_settings.
 */
public class FinalScreen extends AppBaseActivity implements View.OnClickListener {

    /**
     * The back arrow. It is the only view wired to onClick, so it is the only id the click switch
     * handles.
     */
    ImageView ivBackIcon;
    TextView tvHeading;
    /**
     * Filled in by getIntentData. proId and proName come from intent extras, not from the JSON, so
     * either may be null when the caller leaves the extra out. They are used in the heading and
     * passed on to the fragment.
     */
    String menuItem, proId, proName;

    /**
     * mStartApplication is used here only to supply the JSON key names read in getIntentData.
     * mCommonMethods supplies keyboardDisable for the back action.
     */
    StartApplication mStartApplication;
    CommonMethods mCommonMethods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getWidgetConfiguration, because findViewById can only find views once
        // the layout has been inflated.
        setContentView(R.layout.activity_final_screen);

        // Order matters: getIntentData writes to tvHeading and reads keys from mStartApplication,
        // and both are assigned in getWidgetConfiguration. Swapping these two calls would
        // dereference null fields.
        getWidgetConfiguration();
        getIntentData();
        // Paired with unRegisterBaseActivityReceiver in onDestroy. If either call is removed, the
        // registration and unregistration fall out of step.
        registerBaseActivityReceiver();
    }

    //Method to get the widget configuration
    private void getWidgetConfiguration() {
        // The cast relies on the layout declaring iv_back_icon as an ImageView. A different view
        // type there would throw ClassCastException when the screen opens.
        ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
        ivBackIcon.setOnClickListener(this);
        tvHeading = (TextView) findViewById(R.id.tv_heading);

        // Both helpers are created here, before getIntentData runs, which reads JSON keys from
        // mStartApplication.
        mStartApplication = new StartApplication();
        mCommonMethods = new CommonMethods();
    }

    //Method to get the intent data of selected menu
    private void getIntentData() {

        // Expected to be a JSON object string holding the template type, menu setting id and menu
        // item. A malformed string makes the JSONObject constructor below throw JSONException,
        // which the catch at the end handles, and then no fragment is shown.
        String data = getIntent().getStringExtra("data");

        Bundle bundle = new Bundle();
        // A single transaction is opened before parsing and committed only inside a matching
        // switch case. If parsing fails, if template 21 is taken, or if no case matches, it is
        // never committed and fl_settings stays empty.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        try {

            JSONObject jsonObject = new JSONObject(data);

            // getString throws JSONException when a key is missing, and that exception is caught
            // below. Integer.valueOf throws NumberFormatException on non-numeric text, and the
            // catch below does not handle that type. Example: {templateType:"53",
            // menuSettingId:"14"} gives templateType 53 and menuSettingId 14, which later selects
            // ViewType17.
            int templateType = Integer.valueOf(jsonObject.getString(mStartApplication.templateType));
            int menuSettingId = Integer.valueOf(jsonObject.getString(mStartApplication.menuSettingId));
            menuItem = String.valueOf(jsonObject.getString(mStartApplication.menuItem));
            // These are read from the intent itself, separately from the JSON in "data". When the
            // extra is absent, the value is null, and string concatenation in the heading renders
            // it as the text "null".
            proId = FinalScreen.this.getIntent().getStringExtra("pro_id");
            proName = FinalScreen.this.getIntent().getStringExtra("pro_name");

            // Only these five exact, case-sensitive labels get the program prefix. For example,
            // menuItem "Flow Mode" with proId "3" shows "P3 - FLOW MODE", while "flow mode" or any
            // other label is shown upper-cased without a prefix.
            if (menuItem.equals("Timer Mode")) {
                tvHeading.setText("P" + proId + " - " + menuItem.toUpperCase());
            } else if (menuItem.equals("Flow Mode")) {
                tvHeading.setText("P" + proId + " - " + menuItem.toUpperCase());
            } else if (menuItem.equals("Moisture Mode")) {
                tvHeading.setText("P" + proId + " - " + menuItem.toUpperCase());
            } else if (menuItem.equals("Level Mode")) {
                tvHeading.setText("P" + proId + " - " + menuItem.toUpperCase());
            } else if (menuItem.equals("Sensor Rate")) {
                tvHeading.setText("P" + proId + " - " + menuItem.toUpperCase());
            } else {
                tvHeading.setText(menuItem.toUpperCase());
            }

            // These banner lines bracket the single log line naming the chosen fragment, so each
            // screen opening can be picked out in the log.
            Log.i("SCREEN", "\n");
            Log.i("SCREEN", "---------------------------------------------------------------");
            Log.i("SCREEN", "---------------------------------------------------------------");
            Log.i("SCREEN", "---------------------------------------------------------------");

            // The JSON is re-serialised with toString rather than passing the original string, so
            // key order or spacing may differ from what the caller sent. The same bundle instance
            // is given to whichever fragment is created.
            bundle.putString("data", jsonObject.toString());
            bundle.putString("pro_id", proId);
            bundle.putString("pro_name", proName);

            // Each case creates a new fragment, attaches the bundle, replaces the contents of
            // fl_settings and commits. Values with no case, such as 11, 16, 25, 33, 48 and 54,
            // match nothing, so the heading is set but the container stays empty.
            switch (templateType) {

                // Template numbers do not line up with fragment class numbers: template 1 maps to
                // ViewType7. Check this table, not the names, when adding or changing a mapping.
                case 1:
                    Log.i("SCREEN", "ViewType7");
                    Fragment fragViewType7 = new ViewType7();
                    fragViewType7.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType7);
                    transaction.commit();

                    break;

                case 2:

                    // Template 2 is split by menu setting id. Only id 330 opens CCTVConfiguration,
                    // and every other id under template 2 opens ViewType6.
                    if (menuSettingId == 330) {

                        Log.i("SCREEN", "CCTVConfiguration");
                        Fragment fragCCTVConfiguration = new CCTVConfiguration();
                        fragCCTVConfiguration.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragCCTVConfiguration);
                        transaction.commit();

                    } else {
                        Log.i("SCREEN", "ViewType6");
                        Fragment fragViewType6 = new ViewType6();
                        fragViewType6.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragViewType6);
                        transaction.commit();
                    }

                    break;

                case 3:
                    Log.i("SCREEN", "ViewType8");
                    Fragment fragViewType8 = new ViewType8();
                    fragViewType8.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType8);
                    transaction.commit();
                    break;

                case 4:
                    Log.i("SCREEN", "ViewType32");
                    Fragment fragViewType32 = new ViewType32();
                    fragViewType32.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType32);
                    transaction.commit();
                    break;

                case 5:
                    Log.i("SCREEN", "ViewType33");
                    Fragment fragViewType33 = new ViewType33();
                    fragViewType33.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType33);
                    transaction.commit();
                    break;

                case 6:
                    Log.i("SCREEN", "ViewType34");
                    Fragment fragViewType34 = new ViewType34();
                    fragViewType34.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType34);
                    transaction.commit();
                    break;

                // Templates 7 and 8 open the same ViewType36. Any difference between them has to
                // come from the "data" argument.
                case 7:
                    Log.i("SCREEN", "ViewType36");
                    Fragment fragViewType36_ = new ViewType36();
                    fragViewType36_.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType36_);
                    transaction.commit();
                    break;

                case 8:
                    Log.i("SCREEN", "ViewType36");
                    Fragment fragViewType36 = new ViewType36();
                    fragViewType36.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType36);
                    transaction.commit();
                    break;

                case 9:
                    Log.i("SCREEN", "ViewType35");
                    Fragment fragViewType35 = new ViewType35();
                    fragViewType35.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType35);
                    transaction.commit();
                    break;

                case 10:
                    Log.i("SCREEN", "ViewType37");
                    Fragment fragViewType37 = new ViewType37();
                    fragViewType37.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType37);
                    transaction.commit();
                    break;

                case 12:
                    Log.i("SCREEN", "ViewType40");
                    Fragment fragViewType40 = new ViewType40();
                    fragViewType40.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType40);
                    transaction.commit();
                    break;

                case 13:
                    Log.i("SCREEN", "ViewType39");
                    Fragment fragViewType39 = new ViewType39();
                    fragViewType39.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType39);
                    transaction.commit();
                    break;

                case 14:
                    Log.i("SCREEN", "ViewType9");
                    Fragment fragViewType9 = new ViewType9();
                    fragViewType9.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType9);
                    transaction.commit();
                    break;

                // Template 15 shares ViewType2 with template 42, and template 19 shares ViewType1
                // with template 27. Changing one of these fragment classes affects both templates
                // that map to it.
                case 15:
                    Log.i("SCREEN", "ViewType2");
                    Fragment fragViewType2 = new ViewType2();
                    fragViewType2.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType2);
                    transaction.commit();
                    break;

                case 17:
                    Log.i("SCREEN", "ViewType5");
                    Fragment fragViewType5 = new ViewType5();
                    fragViewType5.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType5);
                    transaction.commit();
                    break;

                case 18:
                    Log.i("SCREEN", "ViewType3");
                    Fragment fragViewType3 = new ViewType3();
                    fragViewType3.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType3);
                    transaction.commit();
                    break;

                case 19:
                    Log.i("SCREEN", "ViewType1");
                    Fragment fragViewType1 = new ViewType1();
                    fragViewType1.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType1);
                    transaction.commit();

                    break;

                case 20:
                    Log.i("SCREEN", "ViewType4");
                    Fragment fragViewType4 = new ViewType4();
                    fragViewType4.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType4);
                    transaction.commit();
                    break;

                case 21:
                    // The standalone setting has its own screen, which loads this setting itself.
                    Log.i("SCREEN", "Standalone");
                    // The Intent carries no extras, so none of the bundle values reach Standalone.
                    // The transaction opened above is never committed on this path.
                    startActivity(new Intent(this, Standalone.class));
                    // Removes this screen from the back stack, so going back from Standalone
                    // returns to whatever launched FinalScreen rather than to an empty settings
                    // screen.
                    finish();
                    break;

                case 22:
                    Log.i("SCREEN", "ZoneSetListNew");
                    Fragment fragZoneSetList = new ZoneSetListNew();
                    fragZoneSetList.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragZoneSetList);
                    transaction.commit();
                    break;

                case 23:
                    Log.i("SCREEN", "ZoneSetListNew");
                    // Templates 22 and 23 both open ZoneSetListNew. Any difference has to come from
                    // the "data" argument.
                    Fragment fragZoneSetList_ = new ZoneSetListNew();
                    fragZoneSetList_.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragZoneSetList_);
                    transaction.commit();
                    break;

                case 24:
                    Log.i("SCREEN", "ViewType15");
                    Fragment fragViewType15 = new ViewType15();
                    fragViewType15.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType15);
                    transaction.commit();
                    break;

                case 26:
                    Log.i("SCREEN", "ViewTypeFetilizerScan");
                    Fragment fragViewTypeFetilizerScan = new ViewTypeFetilizerScan();
                    fragViewTypeFetilizerScan.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeFetilizerScan);
                    transaction.commit();
                    break;

                case 27:
                    Log.i("SCREEN", "ViewType1");
                    Fragment fragViewType1_ = new ViewType1();
                    fragViewType1_.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType1_);
                    transaction.commit();
                    break;

                case 28:
                    Log.i("SCREEN", "ViewTypeDripLastZone");
                    Fragment fragViewTypeDripLastZone = new ViewTypeDripLastZone();
                    fragViewTypeDripLastZone.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeDripLastZone);
                    transaction.commit();
                    break;

                case 29:
                    Log.i("SCREEN", "ViewTypeDelaySetting");
                    Fragment fragViewTypeDelaySetting = new ViewTypeDelaySetting();
                    fragViewTypeDelaySetting.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeDelaySetting);
                    transaction.commit();
                    break;

                case 30:
                    Log.i("SCREEN", "ViewTypeProgramCycleSelection");
                    Fragment fragViewTypeProgramCycleSelection = new ViewTypeProgramCycleSelection();
                    fragViewTypeProgramCycleSelection.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeProgramCycleSelection);
                    transaction.commit();
                    break;

                case 31:
                    Log.i("SCREEN", "ViewTypeMaintainPHValue");
                    Fragment fragViewTypeMaintainPHValue = new ViewTypeMaintainPHValue();
                    fragViewTypeMaintainPHValue.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeMaintainPHValue);
                    transaction.commit();
                    break;

                case 32:
                    Log.i("SCREEN", "ViewTypeProgramSelect");
                    Fragment fragViewTypeProgramSelect = new ViewTypeProgramSelect();
                    fragViewTypeProgramSelect.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeProgramSelect);
                    transaction.commit();
                    break;

                case 34:
                    Log.i("SCREEN", "ViewType12");
                    Fragment fragViewType12 = new ViewType12();
                    fragViewType12.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType12);
                    transaction.commit();
                    break;

                case 35:
                    Log.i("SCREEN", "ViewType16");
                    Fragment fragViewType16 = new ViewType16();
                    fragViewType16.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType16);
                    transaction.commit();
                    break;

                case 36:
                    Log.i("SCREEN", "ViewType20");
                    Fragment fragViewType20 = new ViewType20();
                    fragViewType20.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType20);
                    transaction.commit();
                    break;

                case 37:
                    Log.i("SCREEN", "ViewType19");
                    Fragment fragViewType19 = new ViewType19();
                    fragViewType19.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType19);
                    transaction.commit();
                    break;

                case 38:
                    Log.i("SCREEN", "ViewType21");
                    Fragment fragViewType21 = new ViewType21();
                    fragViewType21.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType21);
                    transaction.commit();
                    break;

                case 39:

                    // Template 39 is split by menu setting id. Id 25 opens ViewType22, and every
                    // other id under this template opens ViewType41.
                    if (menuSettingId == 25) {
                        Log.i("SCREEN", "ViewType22");
                        Fragment fragViewType22 = new ViewType22();
                        fragViewType22.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragViewType22);
                        transaction.commit();
                    } else {
                        Log.i("SCREEN", "ViewType41");
                        Fragment fragViewType41 = new ViewType41();
                        fragViewType41.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragViewType41);
                        transaction.commit();
                    }

                    break;

                case 40:
                    Log.i("SCREEN", "ViewType23");
                    Fragment fragViewType23 = new ViewType23();
                    fragViewType23.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType23);
                    transaction.commit();
                    break;

                case 41:
                    Log.i("SCREEN", "ViewType18");
                    Fragment fragViewType18 = new ViewType18();
                    fragViewType18.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType18);
                    transaction.commit();
                    break;

                case 42:
                    Log.i("SCREEN", "ViewType2");
                    Fragment fragViewType2_ = new ViewType2();
                    fragViewType2_.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType2_);
                    transaction.commit();
                    break;

                case 43:
                    Log.i("SCREEN", "ViewType24");
                    Fragment fragViewType24 = new ViewType24();
                    fragViewType24.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType24);
                    transaction.commit();
                    break;

                case 44:
                    Log.i("SCREEN", "ViewType30");
                    Fragment fragViewType30 = new ViewType30();
                    fragViewType30.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType30);
                    transaction.commit();
                    break;

                case 45:
                    Log.i("SCREEN", "ViewType27");
                    Fragment fragViewType27 = new ViewType27();
                    fragViewType27.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType27);
                    transaction.commit();
                    break;

                case 46:
                    Log.i("SCREEN", "ViewType29");
                    Fragment fragViewType29 = new ViewType29();
                    fragViewType29.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType29);
                    transaction.commit();
                    break;

                case 47:
                    Log.i("SCREEN", "ViewType31");
                    Fragment fragViewType31 = new ViewType31();
                    fragViewType31.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType31);
                    transaction.commit();
                    break;

                case 49:
                    Log.i("SCREEN", "ViewType10");
                    Fragment fragViewType10 = new ViewType10();
                    fragViewType10.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType10);
                    transaction.commit();
                    break;

                case 50:
                    Log.i("SCREEN", "ViewType28");
                    Fragment fragViewType28 = new ViewType28();
                    fragViewType28.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType28);
                    transaction.commit();
                    break;

                case 51:
                    Log.i("SCREEN", "ViewType38");
                    Fragment fragViewType38 = new ViewType38();
                    fragViewType38.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType38);
                    transaction.commit();
                    break;

                case 52:
                    Log.i("SCREEN", "SettingsCommonCalibration");
                    Fragment fragSettingsCommonCalibration = new SettingsCommonCalibration();
                    fragSettingsCommonCalibration.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragSettingsCommonCalibration);
                    transaction.commit();
                    break;

                case 53:

                    // Template 53 has a four-way choice, checked in order: id 97 opens
                    // ViewTypeCommonValveScan, 14 opens ViewType17, 13 opens ViewType25, and any
                    // other id falls back to ViewType11. For example, template 53 with id 13 shows
                    // ViewType25.
                    if (menuSettingId == 97) {

                        Log.i("SCREEN", "ViewTypeCommonValveScan");
                        Fragment fragCommonValveScan = new ViewTypeCommonValveScan();
                        fragCommonValveScan.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragCommonValveScan);
                        transaction.commit();

                    } else if (menuSettingId == 14) {
                        Log.i("SCREEN", "ViewType17");
                        Fragment fragViewType17 = new ViewType17();
                        fragViewType17.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragViewType17);
                        transaction.commit();
                    } else if (menuSettingId == 13) {
                        Log.i("SCREEN", "ViewType25");
                        Fragment fragViewType25 = new ViewType25();
                        fragViewType25.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragViewType25);
                        transaction.commit();
                    } else {
                        Log.i("SCREEN", "ViewType11");
                        Fragment fragViewType11 = new ViewType11();
                        fragViewType11.setArguments(bundle);
                        transaction.replace(R.id.fl_settings, fragViewType11);
                        transaction.commit();
                    }

                    break;

                case 55:
                    Log.i("SCREEN", "ViewTypeDayCoutRTCTimer");
                    Fragment fragViewTypeDayCoutRTCTimer = new ViewTypeDayCoutRTCTimer();
                    fragViewTypeDayCoutRTCTimer.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeDayCoutRTCTimer);
                    transaction.commit();
                    break;

                case 56:
                    Log.i("SCREEN", "ViewType14");
                    Fragment fragViewType14 = new ViewType14();
                    fragViewType14.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType14);
                    transaction.commit();
                    break;

                case 57:
                    Log.i("SCREEN", "ViewType13");
                    Fragment fragViewType13 = new ViewType13();
                    fragViewType13.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewType13);
                    transaction.commit();
                    break;

                case 58:
                    Log.i("SCREEN", "ViewTypeLatLong");
                    Fragment fragViewTypeLatLong = new ViewTypeLatLong();
                    fragViewTypeLatLong.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeLatLong);
                    transaction.commit();
                    break;

                // 100 is far outside the other template numbers, but it is matched like any other
                // case and opens the Wi-Fi configuration fragment.
                case 100:
                    Log.i("SCREEN", "ViewTypeWIFIConfiguration");
                    Fragment fragViewTypeWIFIConfiguration = new ViewTypeWIFIConfiguration();
                    fragViewTypeWIFIConfiguration.setArguments(bundle);
                    transaction.replace(R.id.fl_settings, fragViewTypeWIFIConfiguration);
                    transaction.commit();
                    break;

            }

            // The closing banner is logged whether or not a case matched. It is skipped only when
            // an exception leaves the try block.
            Log.i("SCREEN", "---------------------------------------------------------------");
            Log.i("SCREEN", "---------------------------------------------------------------");
            Log.i("SCREEN", "---------------------------------------------------------------");

        } catch (JSONException e) {
            // Only JSON errors reach here: a malformed string or a missing key. The error is
            // logged and the screen stays open. If the failure came before the heading was set,
            // the heading keeps its layout default, and in every case fl_settings stays empty.
            Log.i("JSONException", e.getMessage());
        }

    }

    @Override
    public void onClick(View v) {

        // Only the back icon is registered with this listener, so the switch has just one case.
        // Any other view passed in is ignored.
        switch (v.getId()) {

            case R.id.iv_back_icon:

                try {

                    // Hides the soft keyboard using the clicked view before the screen closes, so
                    // the keyboard is not left showing. If this call throws one of the two caught
                    // exceptions, finish is skipped and the screen stays open, with only a log
                    // line.
                    mCommonMethods.keyboardDisable(this, v);

                    finish();

                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", e.getMessage());
                } catch (NullPointerException e) {
                    Log.e("NullPointerException", e.getMessage());
                }

                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, and it undoes the registration made at the end of
        // onCreate. It runs once per activity instance, matching the single registration.
        unRegisterBaseActivityReceiver();
    }
}
