/*
 * Lists the meeting events. RYMeetingListener.getListener implements each method by forwarding the
 * event name and its arguments to JS, so a method added here needs a matching override there.
 */
package com.garviren.tencenttrtcmeeting.model;

public interface TRTCMeetingDelegate {

    void onError(int code, String message);

    void onRoomDestroy(String roomId);

    void onUserEnterRoom(String userId);

    void onUserLeaveRoom(String userId);

    void onUserVideoAvailable(String userId, boolean available);

    void onUserAudioAvailable(String userId, boolean available);

    void onUserVolumeUpdate(String userId, int volume);

    void onRecvRoomTextMsg(String message, TRTCMeetingDef.UserInfo userInfo);

    void onRecvRoomCustomMsg(String cmd, String message, TRTCMeetingDef.UserInfo userInfo);

    void onScreenCaptureStarted();

    void onScreenCapturePaused();

    void onScreenCaptureResumed();

    void onScreenCaptureStopped(int reason);
}
