/*
 * Shows one server-generated report in a WebView for a chosen date range. onCreate binds the views
 * and fills both date fields with today's date, then reads ids from preferences and the intent and
 * maps the report title to a report type. Tapping a date field records which field is being edited
 * and opens a date picker, whose result onDateSet writes back; tapping generate checks the range
 * with CheckDates and loads a report URL built from the user, sub-user and controller ids, the two
 * dates and the type. Back first steps through the WebView's history before closing.
 */
package com.velrirel.drip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportsDetails extends AppBaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    WebView wvReport;
    TextView tvTittle;
    ImageView mBackIcon, ivGenerate;
    String controllerNumber;
    ProgressDialog mProgressDialog;
    String mTittle, mControllerId = "", mSubUserId = "", mUserId = "", mDate = "", mFromDate = "", mToDate = "", mReportType = "";
    EditText etFrom, etTo;
    Activity activity;
    LinearLayout generateRow;
    /**
     * FROM_OR_TO_DATE holds FROM_DATE or TO_DATE and tells onDateSet which field the next picked
     * date goes into.
     */
    public final int FROM_DATE = 1, TO_DATE = 2;
    int FROM_OR_TO_DATE = 1;
    SendSms smsObject;

    Calendar myCalendar = Calendar.getInstance();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_details);
        registerBaseActivityReceiver();
        // Must run before getIntentValues, which writes to etFrom, etTo, generateRow and wvReport
        // and may click ivGenerate.
        getWidgetConfiguration();
        getIntentValues();
    }

    private void getWidgetConfiguration() {
        wvReport = (WebView) findViewById(R.id.wv_report);
        tvTittle = (TextView) findViewById(R.id.tv_report_page_header_name);
        mBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        ivGenerate = (ImageView) findViewById(R.id.iv_generate);
        generateRow = (LinearLayout) findViewById(R.id.generate_row);
        etFrom = (EditText) findViewById(R.id.et_from);
        // Calendar.MONTH is zero-based, so January reads 0 and is written as 1; the raw
        // year/month/day string is then reformatted by CommonMethods.getDateForamt.
        String date = CommonMethods.getDateForamt(ReportsDetails.this, myCalendar.get(Calendar.YEAR) + "/" + (myCalendar.get(Calendar.MONTH) + 1) + "/" + myCalendar.get(Calendar.DAY_OF_MONTH));
        smsObject = new SendSms(ReportsDetails.this);
        etFrom.setText(date);

        etTo = (EditText) findViewById(R.id.et_to);
        etTo.setText(date);

        etFrom.setOnClickListener(this);
        etTo.setOnClickListener(this);

        mBackIcon.setOnClickListener(this);
        ivGenerate.setOnClickListener(this);
    }

    private void getIntentValues() {

        mUserId = PreferenceConnector.readString(getApplicationContext(), "user_id", "");
        controllerNumber = PreferenceConnector.readString(getApplicationContext(), "controllerSimNumber", "");
        Intent getIntent = getIntent();
        try {
            mControllerId = getIntent.getStringExtra("DeviceID");
            mTittle = getIntent.getStringExtra("ReportTittle");
            // The UserId extra becomes the sub-user id here; the account's user id comes from
            // preferences instead.
            mSubUserId = getIntent.getStringExtra("UserId");
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
            e.printStackTrace();
        }

        // A missing UserId extra becomes "0", so the URL still gets that path segment.
        if (mSubUserId == null) {
            mSubUserId = "0";
        }

        // mTittle must not be null, since a switch on a null String throws NullPointerException; a
        // title with no matching case leaves mReportType as the empty string.
        switch (mTittle) {
            case "Pump Runtime":
                mReportType = "pump";
                break;
            case "Zone Runtime":
                mReportType = "zoneruntime";
                break;
            case "Fertilizer Pump Runtime":
                mReportType = "fertpumpruntime";
                break;
            case "Green House Runtime":
                mReportType = "greenhouseruntime";
                break;
            case "Standalone Zone Runtime":
                mReportType = "standalone";
                break;
            // Mapped Nodes uses fixed dates, hides the date row and generates at once:
            // performClick runs onClick, whose listener was set in getWidgetConfiguration, finds
            // the fixed dates in order and calls getReportHTML.
            case "Mapped Nodes":
                mReportType = "mappednodes";
                mFromDate = "2014-04-01";
                mToDate = "2014-04-04";
                etFrom.setText(mFromDate);
                etTo.setText(mToDate);
                generateRow.setVisibility(View.GONE);
                controllerNumber.equals("");
                ivGenerate.performClick();
                break;
            case "Moisture Sample":
                mReportType = "moisture";
                break;
            case "Send and Receive Messages":
                mReportType = "sendrevmsg";
                break;
        }
        activity = this;
        wvReport.setBackgroundColor(0);
        tvTittle.setText(mTittle.toUpperCase());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    @Override
    protected void onStop() {
        // Stops SMS handling through SendSms each time the activity stops, not only when it is
        // destroyed.
        smsObject.stopSms(ReportsDetails.this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_my_devices_back_icon:
                goBack();
                break;
            case R.id.iv_generate:

                // The fields are compared against the literal words "From" and "To"; since
                // onCreate fills both with a date, these warnings fire only when a field holds
                // exactly that word.
                if (etFrom.getText().toString().equals("From")) {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.warning_from_date)).show();
                } else if (etTo.getText().toString().equals("To")) {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.warning_to_date)).show();
                } else if (CheckDates(etFrom.getText().toString().trim(), etTo.getText().toString().trim())) {
                    mFromDate = etFrom.getText().toString().trim();
                    mToDate = etTo.getText().toString().trim();
                    getReportHTML();
                } else {
                    // Reached both when the start date is after the end date and when either date
                    // fails to parse, because CheckDates returns false in both cases.
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.fromdateEmpty)).show();
                }
                break;
            case R.id.et_from:
                FROM_OR_TO_DATE = FROM_DATE;
                showCalendar();
                break;
            case R.id.et_to:
                FROM_OR_TO_DATE = TO_DATE;
                showCalendar();
                break;
        }
    }

    /**
     * Returns true when d1 falls on or before d2 as calendar days in yyyy-MM-dd form: equal dates
     * give true, a later d1 gives false, and unparseable text is caught and leaves false.
     * SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of failing.
     */
    public boolean CheckDates(String d1, String d2) {
        SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
        boolean b = false;
        try {
            if (dfDate_day.parse(d1).before(dfDate_day.parse(d2))) {
                b = true;//If start date is before end date
            } else if (dfDate_day.parse(d1).equals(dfDate_day.parse(d2))) {
                b = true;//If two dates are equal
            } else {
                b = false; //If start date is after the end date
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * loadingFinished and redirect track whether a page load is in progress and whether a new
     * navigation began during it, so the progress dialog closes only when the last page of a
     * redirect chain finishes.
     */
    boolean loadingFinished = true;
    boolean redirect = false;

    @SuppressLint("SetJavaScriptEnabled")
    private void getReportHTML() {
        mProgressDialog = ProgressUtil.showDialog(ReportsDetails.this, getString(R.string.loading_message));
        mProgressDialog.setCancelable(false);
        wvReport.setBackgroundColor(0);

        wvReport.getSettings().setJavaScriptEnabled(true);
        wvReport.getSettings().setLoadWithOverviewMode(true);
        wvReport.getSettings().setUseWideViewPort(true);
        wvReport.getSettings().setBuiltInZoomControls(true);
        wvReport.getSettings().setSupportZoom(true);
        wvReport.getSettings().setDisplayZoomControls(false);

        wvReport.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // A link followed while a page is still loading marks a redirect, so the next
                // onPageFinished, which belongs to the page being replaced, does not close the
                // dialog.
                if (!loadingFinished) {
                    redirect = true;
                }

                // Shown again for each navigation inside the WebView; the dialog itself is created
                // at the top of getReportHTML.
                mProgressDialog.show();

                loadingFinished = false;
                // Loading the URL here and returning true keeps the navigation inside this
                // WebView.
                view.loadUrl(urlNewString);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: page A starts, A redirects to B so redirect becomes true; A's finish
                // leaves loadingFinished false and resets redirect; B's start and finish then set
                // loadingFinished and dismiss the dialog.
                if (!redirect) {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    mProgressDialog.dismiss();
                } else {
                    redirect = false;
                }
            }
        });

        // Path segments follow reportUrl() in this order: user id, sub-user id, controller id,
        // from date, to date, report type; for Mapped Nodes the URL ends with its two fixed dates
        // and mappednodes.
        String reportURL = StartApplication.reportUrl() + mUserId + "/" + mSubUserId + "/" + mControllerId + "/" + mFromDate + "/" + mToDate + "/" + mReportType;
        wvReport.loadUrl(reportURL);
        Log.i("ReportUrl", reportURL);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so a picked month of 0 is written as 1 before getDateForamt
        // reformats the string.
        String date = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
        date = CommonMethods.getDateForamt(this, date);
        System.out.println(date);
        mDate = date;
        // Writes to whichever field was tapped last; FROM_OR_TO_DATE starts at 1, the FROM_DATE
        // value.
        switch (FROM_OR_TO_DATE) {
            case FROM_DATE:
                etFrom.setText(mDate);
                break;
            case TO_DATE:
                etTo.setText(mDate);
                break;
        }
    }

    private void showCalendar() {
        Calendar now = Calendar.getInstance();
        Calendar.getInstance();
        Calendar mCalendar1 = Calendar.getInstance();
        // Moves this calendar to the last day of the current month; that becomes the picker's
        // latest selectable date, so later days of this month can still be picked but later months
        // cannot.
        mCalendar1.set(Calendar.DATE, mCalendar1.getActualMaximum(Calendar.DAY_OF_MONTH));

        // The picker opens on today's date.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );

        dpd.setMaxDate(mCalendar1);
        dpd.setThemeDark(false);
        dpd.vibrate(true);
        // dismissOnPause closes the picker when the activity pauses.
        dpd.dismissOnPause(true);
        dpd.showYearPickerFirst(false);

        dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Shared by the header back icon and the system back key: the WebView's history is walked
     * first, and the activity closes only when there is no earlier page.
     */
    public void goBack() {
        if (wvReport.canGoBack()) {
            wvReport.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
