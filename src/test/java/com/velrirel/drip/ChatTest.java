/*
 * Tests the admin and customer chat screens against the backend. For the admin, a dealer picked in
 * `ChatAdmin` opens a `ChatAdminCustomer` thread whose rows show a date header only on the first
 * message of each day; a reply is then stored with the dealer as receiver. For the customer, a
 * message goes to the admin, an empty message is refused, and server or offline errors are
 * surfaced as messages. The helpers attach a fragment to a bare activity, build a single row, type
 * and send a message, and open an admin thread as user "3".
 */
package com.velrirel.drip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.fragment.ChatAdmin;
import com.velrirel.drip.fragment.ChatCustomer;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends BackendTestCase {

    /**
     * `commitNow` makes the fragment's view available as soon as this returns.
     */
    private FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /**
     * Each call builds a fresh row with a null convertView, so the row reflects the adapter's data
     * at that position rather than a recycled view.
     */
    private static TextView text(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static void send(View screen, String message) {
        ((EditText) screen.findViewById(R.id.et_message)).setText(message);
        screen.findViewById(R.id.send_message).performClick();
    }

    private ChatAdminCustomer adminChatWith(String id, String name) {
        // The user id is written before the activity is built, because setup runs the activity's
        // creation with whatever is stored.
        PreferenceConnector.writeString(context, "user_id", "3");
        Intent intent = new Intent(context, ChatAdminCustomer.class).putExtra("Name", name).putExtra("Id", id);
        return Robolectric.buildActivity(ChatAdminCustomer.class, intent).setup().get();
    }

    @Test
    public void adminOpensADealerWithAnUnreadMarkReadsTheThreadByDayAndReplies() throws Exception {
        PreferenceConnector.writeString(context, "user_id", "3");
        Dashboard host = openDashboard(3).get();
        ChatAdmin chatAdmin = (ChatAdmin) openFromDrawer(host, R.id.nav_chat);
        ListView dealers = chatAdmin.getView().findViewById(R.id.lv_view_group);
        waitFor(() -> dealers.getAdapter() != null);
        assertEquals("Dealer Agro", text(dealers, 1, R.id.tv_dealer_name).getText().toString());
        // Row 1 shows an unread count of "1", while row 0 hides its badge because it has no unread
        // messages.
        assertEquals("1", text(dealers, 1, R.id.tv_unread).getText().toString());
        assertEquals(View.GONE, text(dealers, 0, R.id.tv_unread).getVisibility());

        // Robolectric records the started intent without launching it, so the test builds the chat
        // activity from that intent itself.
        dealers.performItemClick(null, 1, 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatAdminCustomer.class.getName(), started.getComponent().getClassName());
        ChatAdminCustomer chat = Robolectric.buildActivity(ChatAdminCustomer.class, started).setup().get();
        ListView thread = chat.findViewById(R.id.lv_message);
        waitFor(() -> thread.getAdapter() != null);
        // Rows 0 and 1 fall on the same day, so only row 0 shows the date; row 2 starts a new day
        // and shows its own.
        assertEquals(3, thread.getAdapter().getCount());
        assertEquals("14-12-2026", text(thread, 0, R.id.tv_chat_date).getText().toString());
        assertEquals(View.GONE, text(thread, 1, R.id.tv_chat_date).getVisibility());
        assertEquals("15-12-2026", text(thread, 2, R.id.tv_chat_date).getText().toString());

        send(chat.getWindow().getDecorView(), "Good, see you Monday");
        // The sent message is appended as the fourth row, after the three loaded ones.
        waitFor(() -> thread.getAdapter().getCount() == 4);
        assertEquals("Good, see you Monday", text(thread, 3, R.id.tv_chat_message).getText().toString());
        // The stored record is found by its text, and its receiver fields must name the dealer
        // opened from row 1.
        JSONObject stored = backend.findOne("chat", "message", "Good, see you Monday");
        assertEquals("2", stored.getString("receiverId"));
        assertEquals("Dealer Agro", stored.getString("receiverName"));
    }

    @Test
    public void customerSendsAMessageToTheAdmin() throws Exception {
        ChatCustomer chat = new ChatCustomer();
        host(chat);
        ListView thread = chat.getView().findViewById(R.id.lv_message);
        waitFor(() -> thread.getAdapter() != null);
        // The customer's thread starts with no messages.
        assertEquals(0, thread.getAdapter().getCount());

        send(chat.getView(), "Valve 2 leaks");
        waitFor(() -> thread.getAdapter().getCount() == 1);
        assertEquals("Valve 2 leaks", text(thread, 0, R.id.tv_chat_message).getText().toString());
        // The customer's message is addressed to receiver "3", the admin user id used in the admin
        // tests.
        assertEquals("3", backend.findOne("chat", "message", "Valve 2 leaks").getString("receiverId"));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        ChatCustomer chat = new ChatCustomer();
        host(chat);
        ListView thread = chat.getView().findViewById(R.id.lv_message);
        waitFor(() -> thread.getAdapter() != null);

        send(chat.getView(), "");
        assertEquals(context.getString(R.string.chat_message_empty), waitForMessage());
        // The stored chat count stays at the three records already present, so nothing was sent.
        assertEquals(3, backend.find("chat").length());
    }

    @Test
    public void threadTheServerRefusesShowsItsMessage() {
        adminChatWith("99", "Nobody");

        // Id "99" is unknown to the backend, and the server's refusal text is shown as the
        // message.
        assertEquals("User not found", waitForMessage());
    }

    @Test
    public void offlineThreadShowsTheNetworkError() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network puts the screen into its offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        adminChatWith("2", "Dealer Agro");

        assertEquals(context.getString(R.string.networkConnectionError), waitForMessage());
    }
}
