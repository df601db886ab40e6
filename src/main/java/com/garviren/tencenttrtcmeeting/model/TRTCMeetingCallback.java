/*
 * Declares the two shapes of result callback: a code with a message, and, for user queries, the
 * same plus a list of UserInfo.
 */
package com.garviren.tencenttrtcmeeting.model;

import java.util.List;

public class TRTCMeetingCallback {

    public interface ActionCallback {
        void onCallback(int code, String msg);
    }

    public interface UserListCallback {
        void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list);
    }
}
