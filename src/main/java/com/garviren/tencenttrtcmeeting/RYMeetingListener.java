/*
 * Turns each meeting event into one JSON message for the uni-app JS side. getListener returns a
 * delegate whose methods each pass an event name and alternating key/value arguments to send. send
 * converts any UserInfo value with RYTrtcMeetingDataModel.jsUserInfo and hands the result to the
 * stored callback. setCallback must run before the first event, because send calls mCallback
 * directly.
 */
package com.garviren.tencenttrtcmeeting;

import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcmeeting.model.TRTCMeetingDef;
import com.garviren.tencenttrtcmeeting.model.TRTCMeetingDelegate;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 把会议事件转成 {"type":"事件名", ...参数} 回调给 JS.
 */
public class RYMeetingListener {

    /**
     * Read at send time, so calling setCallback again also redirects events from delegates that
     * were handed out earlier.
     */
    private UniJSCallback mCallback;

    public void setCallback(UniJSCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Each call builds a new delegate, but every delegate reports through this object's send and
     * its one mCallback.
     */
    public TRTCMeetingDelegate getListener() {
        return new TRTCMeetingDelegate() {
            @Override
            public void onError(int code, String message) {
                send("onError", "code", code, "msg", message);
            }

            @Override
            public void onRoomDestroy(String roomId) {
                send("onRoomDestroy", "roomId", roomId);
            }

            @Override
            public void onUserEnterRoom(String userId) {
                send("onUserEnterRoom", "userId", userId);
            }

            @Override
            public void onUserLeaveRoom(String userId) {
                send("onUserLeaveRoom", "userId", userId);
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                send("onUserVideoAvailable", "userId", userId, "available", available);
            }

            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                send("onUserAudioAvailable", "userId", userId, "available", available);
            }

            @Override
            public void onUserVolumeUpdate(String userId, int volume) {
                send("onUserVolumeUpdate", "userId", userId, "volume", volume);
            }

            @Override
            public void onRecvRoomTextMsg(String message, TRTCMeetingDef.UserInfo userInfo) {
                // userInfo is passed here as the raw object; send replaces it with the JS map
                // built by jsUserInfo.
                send("onRecvRoomTextMsg", "msg", message, "userInfo", userInfo);
            }

            @Override
            public void onRecvRoomCustomMsg(String cmd, String message, TRTCMeetingDef.UserInfo userInfo) {
                send("onRecvRoomCustomMsg", "cmd", cmd, "msg", message, "userInfo", userInfo);
            }

            @Override
            public void onScreenCaptureStarted() {
                send("onScreenCaptureStarted");
            }

            @Override
            public void onScreenCapturePaused() {
                send("onScreenCapturePaused");
            }

            @Override
            public void onScreenCaptureResumed() {
                send("onScreenCaptureResumed");
            }

            @Override
            public void onScreenCaptureStopped(int reason) {
                send("onScreenCaptureStopped", "reason", reason);
            }
        };
    }

    /**
     * keyValues alternates a String key and its value, so its length must be even; an odd count
     * reads past the end at i + 1 and throws ArrayIndexOutOfBoundsException. Example:
     * send("onUserVolumeUpdate", "userId", "u1", "volume", 30) gives
     * {"type":"onUserVolumeUpdate","userId":"u1","volume":30}.
     */
    private void send(String type, Object... keyValues) {
        JSONObject param = new JSONObject();
        param.put("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // Only UserInfo values are converted; a null userInfo fails instanceof and is put as
            // null.
            if (value instanceof TRTCMeetingDef.UserInfo) {
                value = RYTrtcMeetingDataModel.getInstance().jsUserInfo((TRTCMeetingDef.UserInfo) value);
            }
            param.put((String) keyValues[i], value);
        }
        // invokeAndKeepAlive, unlike invoke, keeps the JS callback registered, so each later event
        // can reuse it.
        mCallback.invokeAndKeepAlive(param);
    }
}
