/*
 * Wraps one shared TRTCCloud as a meeting API. login only stores the app id, user id and
 * signature, and enterRoom later hands them to the SDK. Remote participants are kept in
 * mUserInfoMap: getUser creates an entry the first time a user is seen, and the entry is dropped
 * when that user leaves or we exit. The local user is kept apart in mSelf. Names, avatars, the
 * owner flag, text, custom commands and the meeting-end notice travel as JSON objects on custom
 * command id CMD_ID, and onRecvCustomCmdMsg dispatches them by their "type" field. SDK events are
 * forwarded through notifyDelegate to the delegate, if one is set.
 */
package com.garviren.tencenttrtcmeeting.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * 多人视频会议: 进出 TRTC 房间, 维护成员列表; 资料、文本/自定义消息和会议结束通知通过房间内自定义消息收发.
 */
public class TRTCMeeting {

    /**
     * Channel for every message sent by sendRoomMsg; onRecvCustomCmdMsg drops commands that arrive
     * with any other id.
     */
    private static final int CMD_ID = 1;
    /**
     * Built lazily by sharedInstance. destroySharedInstance clears it and also destroys the SDK's
     * shared instance.
     */
    private static TRTCMeeting sInstance;

    private final Context mContext;
    private final TRTCCloud mTRTCCloud;
    /**
     * A single encoder parameter object is mutated and resent each time. So setVideoResolution,
     * setVideoFps and setVideoBitrate each also resend the values the other two stored earlier,
     * not only their own field.
     */
    private final TRTCCloudDef.TRTCVideoEncParam mVideoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
    /**
     * Holds remote participants only, keyed by user id. The local user lives in mSelf, and
     * getUserInfoList puts it first.
     */
    private final Map<String, TRTCMeetingDef.UserInfo> mUserInfoMap = new ConcurrentHashMap<>();
    private final TRTCMeetingDef.UserInfo mSelf = new TRTCMeetingDef.UserInfo();
    private TRTCMeetingDelegate mDelegate;
    /**
     * Result callback of the last enterRoom call. onEnterRoom takes it and clears it.
     */
    private TRTCMeetingCallback.ActionCallback mEnterCallback;
    private boolean mIsLogin;
    private int mSdkAppId;
    private String mUserSig;
    private int mRoomId;
    /**
     * Set by enterRoom (true for createMeeting) and cleared by exitRoom or a failed entry.
     * destroyMeeting checks it, and sendProfile sends it as isOwner.
     */
    private boolean mIsOwner;
    /**
     * Id of the remote user whose profile claimed isOwner. Only a destroy message from this user
     * ends the meeting locally.
     */
    private String mOwnerId;
    /**
     * Camera side last asked for, so switchCamera calls the SDK only when the requested side
     * differs.
     */
    private boolean mIsFrontCamera;
    /**
     * Used only when startMicrophone next runs; setAudioQuality does not change a microphone that
     * is already running.
     */
    private int mAudioQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;

    private TRTCMeeting(Context context) {
        mContext = context;
        // The listener is installed once on the SDK's shared instance, and every callback below
        // arrives through it.
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        mTRTCCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onError(int errCode, String errMsg, Bundle extraInfo) {
                notifyDelegate(delegate -> delegate.onError(errCode, errMsg));
            }

            @Override
            public void onEnterRoom(long result) {
                // The pending callback is read and cleared before reporting, so one entry result
                // answers it once.
                TRTCMeetingCallback.ActionCallback callback = mEnterCallback;
                mEnterCallback = null;
                // A positive result counts as success; anything else is passed through as the code
                // and also removes owner status, so destroyMeeting refuses. For example, result
                // 120 reports code 0, and result -3 reports code -3.
                mIsOwner = mIsOwner && result > 0;
                if (callback != null) {
                    callback.onCallback(result > 0 ? 0 : (int) result, result > 0 ? "进入会议成功" : "进入会议失败");
                }
            }

            @Override
            public void onRemoteUserEnterRoom(String userId) {
                // Adds the newcomer to the user list, then broadcasts our own name, avatar and
                // owner flag to the room.
                getUser(userId);
                sendProfile();
                notifyDelegate(delegate -> delegate.onUserEnterRoom(userId));
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                mUserInfoMap.remove(userId);
                notifyDelegate(delegate -> delegate.onUserLeaveRoom(userId));
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                // getUser creates the entry if this event arrives before, or without, an enter
                // event.
                getUser(userId).isVideoAvailable = available;
                notifyDelegate(delegate -> delegate.onUserVideoAvailable(userId, available));
            }

            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                getUser(userId).isAudioAvailable = available;
                notifyDelegate(delegate -> delegate.onUserAudioAvailable(userId, available));
            }

            @Override
            public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
                for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                    // A volume entry with a null or empty user id is reported under the local
                    // user's id.
                    String userId = info.userId == null || info.userId.isEmpty() ? mSelf.userId : info.userId;
                    notifyDelegate(delegate -> delegate.onUserVolumeUpdate(userId, info.volume));
                }
            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                if (cmdID != CMD_ID) {
                    return;
                }
                Object parsed;
                try {
                    // Invalid JSON is dropped silently. Valid JSON that is not an object, such as
                    // an array or a bare string, is dropped as well.
                    parsed = JSON.parse(new String(message, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    return;
                }
                if (!(parsed instanceof JSONObject)) {
                    return;
                }
                JSONObject msg = (JSONObject) parsed;
                // The sender gets a user entry for any well-formed message, even one of an unknown
                // type.
                TRTCMeetingDef.UserInfo user = getUser(userId);
                // A missing type becomes the text "null" through String.valueOf. That matches no
                // case, so such messages are ignored.
                switch (String.valueOf(msg.getString("type"))) {
                    case "profile":
                        user.userName = msg.getString("userName");
                        user.userAvatar = msg.getString("userAvatar");
                        // getBooleanValue reads a missing flag as false, so only an explicit true
                        // makes the sender the owner. A later claim replaces an earlier one.
                        if (msg.getBooleanValue("isOwner")) {
                            mOwnerId = userId;
                        }
                        break;
                    case "text":
                        notifyDelegate(delegate -> delegate.onRecvRoomTextMsg(msg.getString("msg"), user));
                        break;
                    case "custom":
                        notifyDelegate(delegate -> delegate.onRecvRoomCustomMsg(msg.getString("cmd"), msg.getString("msg"), user));
                        break;
                    case "destroy":
                        // A destroy from anyone else, or one that arrives before any owner
                        // profile, is ignored.
                        if (userId.equals(mOwnerId)) {
                            // Leaves first, then reports mRoomId, which exitRoom leaves unchanged.
                            exitRoom();
                            notifyDelegate(delegate -> delegate.onRoomDestroy(String.valueOf(mRoomId)));
                        }
                        break;
                }
            }

            @Override
            public void onScreenCaptureStarted() {
                notifyDelegate(TRTCMeetingDelegate::onScreenCaptureStarted);
            }

            @Override
            public void onScreenCapturePaused() {
                notifyDelegate(TRTCMeetingDelegate::onScreenCapturePaused);
            }

            @Override
            public void onScreenCaptureResumed() {
                notifyDelegate(TRTCMeetingDelegate::onScreenCaptureResumed);
            }

            @Override
            public void onScreenCaptureStopped(int reason) {
                notifyDelegate(delegate -> delegate.onScreenCaptureStopped(reason));
            }
        });
    }

    /**
     * Keeps the application context rather than the caller's context. Later calls return the same
     * instance whatever context they pass.
     */
    public static synchronized TRTCMeeting sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCMeeting(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * After this, the next sharedInstance call builds a fresh wrapper with empty state and a
     * listener on a new SDK instance.
     */
    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance = null;
            TRTCCloud.destroySharedInstance();
        }
    }

    public void setDelegate(TRTCMeetingDelegate delegate) {
        mDelegate = delegate;
    }

    public TXBeautyManager getBeautyManager() {
        return mTRTCCloud.getBeautyManager();
    }

    /**
     * Stores the credentials locally and always reports success. Nothing is checked until
     * enterRoom passes them to the SDK.
     */
    public void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        mSdkAppId = sdkAppId;
        mSelf.userId = userId;
        mUserSig = userSig;
        mIsLogin = true;
        callback.onCallback(0, "登录成功");
    }

    /**
     * Leaves any room first, then makes enterRoom refuse until login runs again.
     */
    public void logout(TRTCMeetingCallback.ActionCallback callback) {
        exitRoom();
        mIsLogin = false;
        callback.onCallback(0, "登出成功");
    }

    /**
     * A null argument keeps the earlier value, so the name and avatar can be changed one at a
     * time. The profile is broadcast at once, and its send result is not reported.
     */
    public void setSelfProfile(String userName, String avatarUrl, TRTCMeetingCallback.ActionCallback callback) {
        if (userName != null) {
            mSelf.userName = userName;
        }
        if (avatarUrl != null) {
            mSelf.userAvatar = avatarUrl;
        }
        sendProfile();
        callback.onCallback(0, "设置成功");
    }

    public void createMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        enterRoom(roomId, true, callback);
    }

    public void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        enterRoom(roomId, false, callback);
    }

    /**
     * Before login this fails at once with -1. Otherwise the callback is answered later by
     * onEnterRoom, not here.
     */
    private void enterRoom(int roomId, boolean isOwner, TRTCMeetingCallback.ActionCallback callback) {
        if (!mIsLogin) {
            callback.onCallback(-1, "请先登录");
            return;
        }
        mRoomId = roomId;
        // Owner status is provisional; onEnterRoom keeps it only for a positive result.
        mIsOwner = isOwner;
        mEnterCallback = callback;
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = mSelf.userId;
        params.userSig = mUserSig;
        params.roomId = roomId;
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    public void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Refuses anyone who did not create the current room, and also the creator when the id
        // names a different room.
        if (!mIsOwner || roomId != mRoomId) {
            callback.onCallback(-1, "只有会议创建者才能结束会议");
            return;
        }
        JSONObject msg = new JSONObject();
        msg.put("type", "destroy");
        // The destroy notice goes out before exitRoom, while we are still in the room. Its send
        // result is not reported.
        sendRoomMsg(msg, null);
        exitRoom();
        callback.onCallback(0, "会议已结束");
    }

    public void leaveMeeting(TRTCMeetingCallback.ActionCallback callback) {
        exitRoom();
        callback.onCallback(0, "已离开会议");
    }

    /**
     * Shared by leave, destroy, logout and a destroy received from the owner. It drops all remote
     * users and owner data, but keeps mRoomId and mSelf.
     */
    private void exitRoom() {
        mTRTCCloud.exitRoom();
        mUserInfoMap.clear();
        mIsOwner = false;
        mOwnerId = null;
    }

    public void getUserInfoList(TRTCMeetingCallback.UserListCallback callback) {
        List<TRTCMeetingDef.UserInfo> list = new ArrayList<>();
        // The local user always comes first, followed by the remote users in map order.
        list.add(mSelf);
        list.addAll(mUserInfoMap.values());
        callback.onCallback(0, "success", list);
    }

    public void getUserInfo(String userId, TRTCMeetingCallback.UserListCallback callback) {
        // Self is matched by id first, because the local user is kept outside mUserInfoMap.
        TRTCMeetingDef.UserInfo user = userId.equals(mSelf.userId) ? mSelf : mUserInfoMap.get(userId);
        if (user == null) {
            callback.onCallback(-1, "用户不存在", null);
            return;
        }
        callback.onCallback(0, "success", Collections.singletonList(user));
    }

    private TRTCMeetingDef.UserInfo getUser(String userId) {
        // Returns the existing entry, or inserts a new one that holds only the id.
        return mUserInfoMap.computeIfAbsent(userId, id -> {
            TRTCMeetingDef.UserInfo user = new TRTCMeetingDef.UserInfo();
            user.userId = id;
            return user;
        });
    }

    private void notifyDelegate(Consumer<TRTCMeetingDelegate> event) {
        // The field is read once, so the check and the call use the same delegate. Events are
        // dropped while no delegate is set.
        TRTCMeetingDelegate delegate = mDelegate;
        if (delegate != null) {
            event.accept(delegate);
        }
    }

    public void startRemoteView(String userId, TXCloudVideoView view, TRTCMeetingCallback.ActionCallback callback) {
        // Always uses the big stream, and reports success without checking the SDK.
        mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
        callback.onCallback(0, "success");
    }

    public void stopRemoteView(String userId, TRTCMeetingCallback.ActionCallback callback) {
        mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        callback.onCallback(0, "success");
    }

    public void setRemoteViewFillMode(String userId, int fillMode) {
        mTRTCCloud.setRemoteViewFillMode(userId, fillMode);
    }

    public void setRemoteViewRotation(String userId, int rotation) {
        mTRTCCloud.setRemoteViewRotation(userId, rotation);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        mTRTCCloud.muteRemoteAudio(userId, mute);
        // The SDK call is made in every case, but the mute flag is recorded only for users already
        // in the map.
        TRTCMeetingDef.UserInfo user = mUserInfoMap.get(userId);
        if (user != null) {
            user.isMuteAudio = mute;
        }
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        mTRTCCloud.muteRemoteVideoStream(userId, mute);
        TRTCMeetingDef.UserInfo user = mUserInfoMap.get(userId);
        if (user != null) {
            user.isMuteVideo = mute;
        }
    }

    public void startCameraPreview(boolean isFront, TXCloudVideoView view) {
        mIsFrontCamera = isFront;
        mTRTCCloud.startLocalPreview(isFront, view);
        // The flag is set as soon as the preview starts, not when the SDK confirms it.
        mSelf.isVideoAvailable = true;
    }

    public void stopCameraPreview() {
        mTRTCCloud.stopLocalPreview();
        mSelf.isVideoAvailable = false;
    }

    public void switchCamera(boolean isFront) {
        // TRTCCloud.switchCamera takes no side, so it is called only on a real change. For
        // example, asking for the front camera twice calls it at most once.
        if (isFront != mIsFrontCamera) {
            mIsFrontCamera = isFront;
            mTRTCCloud.switchCamera();
        }
    }

    public void setVideoResolution(int resolution) {
        mVideoEncParam.videoResolution = resolution;
        mTRTCCloud.setVideoEncoderParam(mVideoEncParam);
    }

    public void setVideoFps(int fps) {
        mVideoEncParam.videoFps = fps;
        mTRTCCloud.setVideoEncoderParam(mVideoEncParam);
    }

    public void setVideoBitrate(int bitrate) {
        mVideoEncParam.videoBitrate = bitrate;
        mTRTCCloud.setVideoEncoderParam(mVideoEncParam);
    }

    public void setLocalViewMirror(int type) {
        mTRTCCloud.setLocalViewMirror(type);
    }

    public void startMicrophone() {
        // Uses the quality stored by setAudioQuality, which defaults to
        // TRTC_AUDIO_QUALITY_DEFAULT.
        mTRTCCloud.startLocalAudio(mAudioQuality);
        mSelf.isAudioAvailable = true;
    }

    public void stopMicrophone() {
        mTRTCCloud.stopLocalAudio();
        mSelf.isAudioAvailable = false;
    }

    public void setAudioQuality(int quality) {
        mAudioQuality = quality;
    }

    public void muteLocalAudio(boolean mute) {
        mTRTCCloud.muteLocalAudio(mute);
        mSelf.isMuteAudio = mute;
    }

    public void setSpeaker(boolean useSpeaker) {
        mTRTCCloud.setAudioRoute(useSpeaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    public void setAudioCaptureVolume(int volume) {
        mTRTCCloud.setAudioCaptureVolume(volume);
    }

    public void setAudioPlayoutVolume(int volume) {
        mTRTCCloud.setAudioPlayoutVolume(volume);
    }

    public void startFileDumping(TRTCCloudDef.TRTCAudioRecordingParams params) {
        mTRTCCloud.startAudioRecording(params);
    }

    public void stopFileDumping() {
        mTRTCCloud.stopAudioRecording();
    }

    public void enableAudioEvaluation(boolean enable) {
        // Passes 300 to the SDK to turn volume reports on and 0 to turn them off; the reports
        // arrive in onUserVoiceVolume.
        mTRTCCloud.enableAudioVolumeEvaluation(enable ? 300 : 0);
    }

    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        mTRTCCloud.startScreenCapture(streamType, encParam, shareParams);
    }

    public void stopScreenCapture() {
        mTRTCCloud.stopScreenCapture();
    }

    public void pauseScreenCapture() {
        mTRTCCloud.pauseScreenCapture();
    }

    public void resumeScreenCapture() {
        mTRTCCloud.resumeScreenCapture();
    }

    /**
     * Builds the play address from the TRTC_PLAY_DOMAIN manifest meta-data, the app id, the room
     * id and our user id. For example, app 1400000001, room 5 and user alice give
     * /live/1400000001_5_alice_main.flv after the domain. If the package lookup fails, the domain
     * stays empty.
     */
    public String getLiveBroadcastingURL() {
        String domain = "";
        try {
            Bundle metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            domain = metaData.getString("TRTC_PLAY_DOMAIN");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "http://" + domain + "/live/" + mSdkAppId + "_" + mRoomId + "_" + mSelf.userId + "_main.flv";
    }

    public void sendRoomTextMsg(String message, TRTCMeetingCallback.ActionCallback callback) {
        JSONObject msg = new JSONObject();
        msg.put("type", "text");
        msg.put("msg", message);
        sendRoomMsg(msg, callback);
    }

    public void sendRoomCustomMsg(String cmd, String message, TRTCMeetingCallback.ActionCallback callback) {
        JSONObject msg = new JSONObject();
        msg.put("type", "custom");
        msg.put("cmd", cmd);
        msg.put("msg", message);
        sendRoomMsg(msg, callback);
    }

    /**
     * Sent without a callback, so a failed send outside a room goes unreported.
     */
    private void sendProfile() {
        JSONObject msg = new JSONObject();
        msg.put("type", "profile");
        msg.put("userName", mSelf.userName);
        msg.put("userAvatar", mSelf.userAvatar);
        msg.put("isOwner", mIsOwner);
        sendRoomMsg(msg, null);
    }

    private void sendRoomMsg(JSONObject msg, TRTCMeetingCallback.ActionCallback callback) {
        // The two true flags ask the SDK for reliable, ordered delivery. A false result becomes
        // code -1 with a message telling the caller to enter a meeting first.
        boolean sent = mTRTCCloud.sendCustomCmdMsg(CMD_ID, msg.toJSONString().getBytes(StandardCharsets.UTF_8), true, true);
        if (callback != null) {
            callback.onCallback(sent ? 0 : -1, sent ? "发送成功" : "发送失败, 请先进入会议");
        }
    }
}
