/*
 * A singleton that converts small JS index values into TRTC constants and builds the user maps
 * sent back to JS. Each hy* method passes its index and a fallback to pick, so a negative or
 * too-large value yields the fallback instead of throwing. RYMeetingListener uses jsUserInfo for
 * the UserInfo arguments of its events.
 */
package com.garviren.tencenttrtcmeeting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcmeeting.model.TRTCMeetingDef;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * JS 参数与 TRTC 常量之间的转换 (取值见 README), 以及返回给 JS 的用户信息.
 */
public class RYTrtcMeetingDataModel {

    /**
     * The position of each entry is the JS value that selects it: 0–3 are square, 4–11 are 4:3 and
     * 12–19 are 16:9. Reordering the array changes what existing JS values select.
     */
    private static final int[] VIDEO_RESOLUTIONS = {
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_120_120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_270_270, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_240_180,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_280_210, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_400_300, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_360,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_720,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_256_144,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080};

    private static RYTrtcMeetingDataModel sInstance;
    private String path;

    public static synchronized RYTrtcMeetingDataModel getInstance() {
        if (sInstance == null) {
            sInstance = new RYTrtcMeetingDataModel();
        }
        return sInstance;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * list must not be null; an empty list gives an empty array, and order is kept.
     */
    public JSONArray jsUserInfoList(List<TRTCMeetingDef.UserInfo> list) {
        JSONArray array = new JSONArray();
        for (TRTCMeetingDef.UserInfo userInfo : list) {
            array.add(jsUserInfo(userInfo));
        }
        return array;
    }

    /**
     * The key names are what JS sees; userAvatar is exposed as "avatarUrl".
     */
    public JSONObject jsUserInfo(TRTCMeetingDef.UserInfo userInfo) {
        JSONObject param = new JSONObject();
        param.put("userId", userInfo.userId);
        param.put("userName", userInfo.userName);
        param.put("avatarUrl", userInfo.userAvatar);
        param.put("isAudioAvailable", userInfo.isAudioAvailable);
        param.put("isVideoAvailable", userInfo.isVideoAvailable);
        param.put("isMuteAudio", userInfo.isMuteAudio);
        param.put("isMuteVideo", userInfo.isMuteVideo);
        return param;
    }

    /**
     * Returns values[index] when 0 <= index < values.length and defValue otherwise. Example:
     * pick(2, D, A, B) returns D, because only indices 0 and 1 exist.
     */
    private int pick(int index, int defValue, int... values) {
        return index >= 0 && index < values.length ? values[index] : defValue;
    }

    public int hyVideoFillMode(int mode) {
        // 0 gives FILL, 1 gives FIT, and any other value falls back to FILL.
        return pick(mode, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL,
                TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
    }

    public int hyVideoRotaion(int rotation) {
        // Degrees become an index: 0, 90, 180 and 270 map to 0–3. 45 is not a multiple of 90, so
        // it becomes -1 and gives ROTATION_0. 360 becomes 4 and -90 becomes -1, and both are out
        // of range, so they also give ROTATION_0.
        return pick(rotation % 90 == 0 ? rotation / 90 : -1, TRTCCloudDef.TRTC_VIDEO_ROTATION_0,
                TRTCCloudDef.TRTC_VIDEO_ROTATION_0, TRTCCloudDef.TRTC_VIDEO_ROTATION_90,
                TRTCCloudDef.TRTC_VIDEO_ROTATION_180, TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
    }

    public int hyVideoResolution(int resolution) {
        // A value out of 0–19 gives 640_360, which is the same as index 16.
        return pick(resolution, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, VIDEO_RESOLUTIONS);
    }

    public int hyVideoResolutionMode(int mode) {
        // 0 gives LANDSCAPE and 1 gives PORTRAIT; the fallback is PORTRAIT, the value at index 1,
        // not index 0.
        return pick(mode, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT,
                TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT);
    }

    public int hyVideoStreamType(int type) {
        // 0 gives BIG, 1 gives SMALL and 2 gives SUB; anything else gives BIG.
        return pick(type, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG,
                TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
    }

    public int hyVideoMirrorType(int type) {
        // 0 gives AUTO, 1 gives ENABLE and 2 gives DISABLE; anything else gives AUTO.
        return pick(type, TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO, TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO,
                TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE, TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE);
    }

    public int hyAudioQuality(int quality) {
        // 0 gives SPEECH, 1 gives DEFAULT and 2 gives MUSIC; the fallback DEFAULT is the value at
        // index 1.
        return pick(quality, TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT, TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH,
                TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT, TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC);
    }

    public int hyBeautyStyle(int style) {
        // 0 gives SMOOTH, 1 gives NATURE and 2 gives PITU; anything else gives SMOOTH.
        return pick(style, TRTCCloudDef.TRTC_BEAUTY_STYLE_SMOOTH, TRTCCloudDef.TRTC_BEAUTY_STYLE_SMOOTH,
                TRTCCloudDef.TRTC_BEAUTY_STYLE_NATURE, TRTCCloudDef.TRTC_BEAUTY_STYLE_PITU);
    }
}
