// Stand-in for Tencent's TRTC SDK (native code for phones, talking to Tencent's cloud): it keeps in
// `settings` the state it is given, writes the recording file it is asked for, reports volumes (0: no
// microphone here), and joins rooms through the stand-in room server at the system property trtc.server
// (host:port, see TRTCRoomServer). Only the members that this plug-in calls.
package com.tencent.trtc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TRTCCloud {

    private static TRTCCloud sInstance;

    public final Map<String, Object> settings = new HashMap<>();
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();
    private TRTCCloudListener mListener = new TRTCCloudListener() {};
    private Socket mSocket;
    private PrintWriter mOut;
    private Timer mVolumeTimer;
    private boolean mVideoOn;
    private boolean mAudioOn;
    private boolean mAudioMuted;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.exitRoom();
            sInstance.enableAudioVolumeEvaluation(0);
            sInstance = null;
        }
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    /**
     * Unlike the SDK's enterRoom, which returns at once and reports later through onEnterRoom,
     * this stub connects and waits for the server's first reply on the caller's thread. It also
     * ignores scene.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams param, int scene) {
        exitRoom();
        long start = System.currentTimeMillis();
        int error = param.sdkAppId == 0 ? -3317 : param.userId == null || param.userId.isEmpty() ? -3319 : 0;
        String message = "进房参数错误";
        BufferedReader in = null;
        if (error == 0) {
            try {
                String[] server = System.getProperty("trtc.server", "").split(":");
                Socket socket = new Socket(server[0], Integer.parseInt(server[1]));
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    mSocket = socket;
                    mOut = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                }
                send("join", "roomId", param.roomId, "userId", param.userId);
                if (in.readLine() == null) {
                    throw new IOException("房间服务已关闭");
                }
                if (mVideoOn) {
                    send("video", "available", true);
                }
                if (mAudioOn && !mAudioMuted) {
                    send("audio", "available", true);
                }
            } catch (Exception e) {
                exitRoom();
                error = -3301;
                message = "进房失败: " + e;
            }
        }
        if (error != 0) {
            mListener.onError(error, message, null);
            mListener.onEnterRoom(error);
            return;
        }
        mListener.onEnterRoom(Math.max(1, System.currentTimeMillis() - start));
        Socket socket = mSocket;
        BufferedReader reader = in;
        new Thread(() -> receive(socket, reader)).start();
    }

    public synchronized void exitRoom() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
        mSocket = null;
        mOut = null;
    }

    private void receive(Socket socket, BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null && socket == mSocket; ) {
                JSONObject msg = JSON.parseObject(line);
                String userId = msg.getString("userId");
                boolean available = msg.getBooleanValue("available");
                switch (msg.getString("op")) {
                    case "enter":
                        mListener.onRemoteUserEnterRoom(userId);
                        break;
                    case "leave":
                        mListener.onRemoteUserLeaveRoom(userId, 0);
                        break;
                    case "video":
                        mListener.onUserVideoAvailable(userId, available);
                        break;
                    case "audio":
                        mListener.onUserAudioAvailable(userId, available);
                        break;
                    case "cmd":
                        // sendCustomCmdMsg never sends seq, so it arrives here as 0, whereas the
                        // SDK numbers each sender's messages.
                        mListener.onRecvCustomCmdMsg(userId, msg.getIntValue("cmdId"), msg.getIntValue("seq"), msg.getBytes("data"));
                        break;
                }
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized boolean send(String op, Object... keyValues) {
        if (mOut == null) {
            return false;
        }
        JSONObject msg = new JSONObject();
        msg.put("op", op);
        for (int i = 0; i < keyValues.length; i += 2) {
            msg.put((String) keyValues[i], keyValues[i + 1]);
        }
        mOut.println(msg.toJSONString());
        return true;
    }

    /**
     * reliable and ordered are ignored; every message goes over the one socket in order, whatever
     * they ask.
     */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        return send("cmd", "cmdId", cmdID, "data", data);
    }

    /**
     * Only records the camera choice and the view; unlike the SDK, it opens no camera and draws
     * nothing in view.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        settings.put("frontCamera", frontCamera);
        settings.put("localView", view);
        mVideoOn = true;
        send("video", "available", true);
    }

    public void stopLocalPreview() {
        settings.remove("localView");
        mVideoOn = false;
        send("video", "available", false);
    }

    public void switchCamera() {
        settings.put("frontCamera", !Boolean.TRUE.equals(settings.get("frontCamera")));
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        settings.put("videoEncParam", param);
    }

    public void setLocalViewMirror(int mirrorType) {
        settings.put("mirror", mirrorType);
    }

    public void startLocalAudio(int quality) {
        settings.put("audioQuality", quality);
        mAudioOn = true;
        send("audio", "available", !mAudioMuted);
    }

    public void stopLocalAudio() {
        mAudioOn = false;
        send("audio", "available", false);
    }

    public void muteLocalAudio(boolean mute) {
        mAudioMuted = mute;
        send("audio", "available", mAudioOn && !mute);
    }

    public void setAudioRoute(int route) {
        settings.put("audioRoute", route);
    }

    public void setAudioCaptureVolume(int volume) {
        settings.put("captureVolume", volume);
    }

    public void setAudioPlayoutVolume(int volume) {
        settings.put("playoutVolume", volume);
    }

    /**
     * Only stores the view for each user and ignores streamType; no remote video is drawn.
     */
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        settings.put("remoteView:" + userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        settings.remove("remoteView:" + userId);
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        settings.put("fillMode:" + userId, mode);
    }

    public void setRemoteViewRotation(String userId, int rotation) {
        settings.put("rotation:" + userId, rotation);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        settings.put("muteAudio:" + userId, mute);
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        settings.put("muteVideo:" + userId, mute);
    }

    public int startAudioRecording(TRTCCloudDef.TRTCAudioRecordingParams params) {
        try {
            new File(params.filePath).createNewFile();
        } catch (IOException e) {
            return -1;
        }
        settings.put("recording", params.filePath);
        return 0;
    }

    public void stopAudioRecording() {
        settings.remove("recording");
    }

    public synchronized void enableAudioVolumeEvaluation(int intervalMs) {
        if (mVolumeTimer != null) {
            mVolumeTimer.cancel();
            mVolumeTimer = null;
        }
        if (intervalMs > 0) {
            mVolumeTimer = new Timer(true);
            mVolumeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
                    volumes.add(new TRTCCloudDef.TRTCVolumeInfo());
                    mListener.onUserVoiceVolume(volumes, 0);
                }
            }, intervalMs, intervalMs);
        }
    }

    /**
     * Calls onScreenCaptureStarted at once and ignores streamType and shareParams, whereas the SDK
     * reports the start only after capture has begun.
     */
    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        settings.put("screenEncParam", encParam);
        mListener.onScreenCaptureStarted();
    }

    public void stopScreenCapture() {
        mListener.onScreenCaptureStopped(0);
    }

    public void pauseScreenCapture() {
        mListener.onScreenCapturePaused();
    }

    public void resumeScreenCapture() {
        mListener.onScreenCaptureResumed();
    }
}
