/*
 * Tests the report screens for controller 1. The Report list opens ReportsDetails, the material
 * date pickers set a from and a to date, and the generate icon loads a backend report URL into the
 * WebView. The test fetches that URL over HTTP to check that the page lists records inside the
 * range and leaves out the others. If from comes after to, the screen refuses with a message and
 * loads nothing.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends BackendTestCase {

    /** Opens the report of the given row of the report list for controller 1, as its report icon does. */
    private ReportsDetails openReport(int row) {
        // DeviceID "1" picks controller 1, whose report list must have 8 rows.
        Report report = Robolectric.buildActivity(Report.class, new Intent(context, Report.class).putExtra("DeviceID", "1")).setup().get();
        ListView list = report.findViewById(R.id.lv_report);
        assertEquals(8, list.getAdapter().getCount());
        // Robolectric records the details screen as a started activity, so it is rebuilt from the
        // recorded intent.
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(report).getNextStartedActivity();
        return Robolectric.buildActivity(ReportsDetails.class, started).setup().get();
    }

    /** Taps a date field and picks the date (month zero-based) in the date picker it opens. */
    private static void pickDate(ReportsDetails details, int field, int year, int month, int day) {
        details.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The wdullaer picker is a platform fragment, so it is found through getFragmentManager by
        // its "Datepickerdialog" tag, not through the support manager.
        DatePickerDialog picker = (DatePickerDialog) details.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month is zero-based: the 10 passed by the tests becomes 11 in the loaded URL, as in
        // 2026-11-01.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String url) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream even if reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void generatedReportShowsTheServersRecordsOfTheRange() throws Exception {
        ReportsDetails details = openReport(0);
        pickDate(details, R.id.et_from, 2026, 10, 1);
        pickDate(details, R.id.et_to, 2026, 10, 5);
        details.findViewById(R.id.iv_generate).performClick();

        String url = shadowOf((WebView) details.findViewById(R.id.wv_report)).getLastLoadedUrl();
        // The range goes into the path as yyyy-MM-dd, and a report of row 0 ends in "pump".
        assertEquals(backend.getUrl() + "report/1/0/1/2026-11-01/2026-11-05/pump", url);
        String page = read(url);
        // A row dated 3 November lies in 1–5 November and must appear; its times 18:10 to 19:40
        // give the 01:30 shown. A row dated 20 November lies outside and must not.
        assertTrue(page, page.contains("<td>2026-11-03</td><td>18:10</td><td>19:40</td><td>01:30</td>"));
        assertFalse(page, page.contains("2026-11-20"));
    }

    @Test
    public void fromDateAfterToDateIsRefused() {
        ReportsDetails details = openReport(1);
        pickDate(details, R.id.et_from, 2026, 10, 5);
        pickDate(details, R.id.et_to, 2026, 10, 1);
        details.findViewById(R.id.iv_generate).performClick();

        // From the 5th to the 1st is refused with the fromdateEmpty message, and the null last URL
        // shows nothing was loaded.
        assertEquals(details.getString(R.string.fromdateEmpty), waitForMessage());
        assertNull(shadowOf((WebView) details.findViewById(R.id.wv_report)).getLastLoadedUrl());
    }
}
