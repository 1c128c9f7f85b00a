package com.velrirel.drip.fragment;

/**
 * Chat of a customer or dealer with the admin, shown in the Dashboard: the thread screen of
 * ChatAdminChatUser with the admin as partner ("admin" is the partner id the server knows the
 * admin by), since the Dashboard's intent names no partner.
 */
public class ChatCustomer extends ChatAdminChatUser {

    public ChatCustomer() {
        mId = "admin";
    }
}
