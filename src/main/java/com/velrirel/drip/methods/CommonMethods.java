package com.velrirel.drip.methods;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: keyboard handling, list heights inside scroll views, phone number
 * and IP checks, the number formats of controller commands, dates, colours and the voice-call mode.
 */
public class CommonMethods {

    /** A keyboard counts as open when it takes more than this many dp off the layout. */
    private static final float KEYBOARD_MIN_HEIGHT_DP = 200.0F;

    private static final Pattern IP_ADDRESS = Pattern.compile(
            "^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}"
                    + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");

    /**
     * Drops white space from typed or pasted text (mobile number and password fields).
     */
    public InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!Character.isWhitespace(c)) {
                    kept.append(c);
                }
            }
            // null keeps the source as it is.
            return kept.length() == end - start ? null : kept.toString();
        }
    };

    /**
     * Lower-case hex MD5 of the text; passwords go to the server in this form.
     */
    public static String md5Format(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the number is a valid phone number of the country with the given calling code
     * (digits, e.g. "91").
     */
    public boolean validateUsing_libphonenumber(String countryCode, String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String regionCode = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, regionCode);
            return phoneNumberUtil.isValidNumber(number);
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The name of the country at the given coordinates, or "" when it cannot be found.
     */
    public String getCountryName(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()
                    && addresses.get(0).getCountryName() != null) {
                return addresses.get(0).getCountryName();
            }
        } catch (IOException e) {
            // No geocoder service or no network: the country is unknown.
        }
        return "";
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Lets the window resize for the soft keyboard (so the open keyboard shows as a smaller
     * layout) and keeps it closed when the screen opens. Returns whether the keyboard is open now,
     * i.e. whether the root view is taller than the layout by more than 200 dp.
     */
    public boolean getKeyboardState(Activity activity, View rootLayout) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        float heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
        return heightDiff > dpToPx(activity, KEYBOARD_MIN_HEIGHT_DP);
    }

    /**
     * Closes the soft keyboard of the window that holds the view.
     */
    public void keyboardDisable(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Voice-call operation mode: the controller is commanded by a call to its SIM. Calls the
     * number directly with the CALL_PHONE permission, otherwise opens the dialer with it.
     */
    public void voiceCallOperationMode(Activity activity, String phoneNumber) {
        Uri number = Uri.parse("tel:" + phoneNumber);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(new Intent(Intent.ACTION_CALL, number));
        } else {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, number));
        }
    }

    /**
     * True for a dotted IPv4 address, each part 0-255.
     */
    public boolean ipAddressValidator(String ipAddress) {
        return IP_ADDRESS.matcher(ipAddress).matches();
    }

    /**
     * Left-pads the value with the filler up to the width, e.g. ("250", 5, "0") gives "00250".
     * A value already that wide is returned as it is.
     */
    public String addEmpty(String value, int width, String filler) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < width) {
            padded.insert(0, filler);
        }
        return padded.toString();
    }

    /**
     * The SMS limit (1-999) as the three digits the controller command takes, e.g. "5" gives "005".
     */
    public String addZoneFormat(String value) {
        return addEmpty(value, 3, "0");
    }

    /**
     * A two-digit command number, e.g. "7" gives "07".
     */
    public String addDigitFormat(String value) {
        return addEmpty(value, 2, "0");
    }

    /**
     * A node calibration value as the four digits the controller command takes, e.g. "35" gives
     * "0035".
     */
    public String addCalibrationFormat(String value) {
        return addEmpty(value, 4, "0");
    }

    /**
     * A run time in seconds as HH:MM:SS, e.g. "3725" gives "01:02:05".
     */
    public static String getTimeFormat(String seconds) {
        int total = Integer.parseInt(seconds.trim());
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60);
    }

    /**
     * A picked date "yyyy/M/d" (month 1-based) as "yyyy-MM-dd", the form the report screen compares
     * and sends. Text that is not such a date is returned unchanged.
     */
    public static String getDateForamt(Context context, String date) {
        SimpleDateFormat picked = new SimpleDateFormat("yyyy/M/d", Locale.US);
        SimpleDateFormat wanted = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return wanted.format(picked.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Sets a list's height to the total height of its rows, so that the whole list shows inside a
     * scroll view. For an ExpandableListView the rows are the groups and the children of the
     * expanded groups.
     */
    public static void setDynamicHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int widthSpec = getRowWidthSpec(listView);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            height += measureRow(adapter.getView(i, null, listView), widthSpec);
        }
        applyHeight(listView, height, adapter.getCount());
    }

    /**
     * setDynamicHeight for the controller list of the sub-user forms.
     */
    public static void setDynamicHeightSubUser(ListView listView) {
        setDynamicHeight(listView);
    }

    /**
     * setDynamicHeight measured through the list's ExpandableListAdapter: every group, plus the
     * children of the groups that are expanded. Used after the adapter is filtered and set again.
     */
    public void setDynamicHeightExpandable(ExpandableListView listView) {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        int widthSpec = getRowWidthSpec(listView);
        int height = 0;
        int rows = 0;
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            boolean expanded = listView.isGroupExpanded(group);
            height += measureRow(adapter.getGroupView(group, expanded, null, listView), widthSpec);
            rows++;
            if (expanded) {
                int childCount = adapter.getChildrenCount(group);
                for (int child = 0; child < childCount; child++) {
                    height += measureRow(adapter.getChildView(group, child,
                            child == childCount - 1, null, listView), widthSpec);
                    rows++;
                }
            }
        }
        applyHeight(listView, height, rows);
    }

    /**
     * Rows are measured at the list's width once it is laid out; before that they take their
     * natural width.
     */
    private static int getRowWidthSpec(ListView listView) {
        if (listView.getWidth() > 0) {
            return View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static int measureRow(View row, int widthSpec) {
        // Rows inflated without a parent have no layout params, which some layouts need to measure.
        if (row.getLayoutParams() == null) {
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return row.getMeasuredHeight();
    }

    private static void applyHeight(ListView listView, int rowsHeight, int rowCount) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = rowsHeight + listView.getDividerHeight() * Math.max(rowCount - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
