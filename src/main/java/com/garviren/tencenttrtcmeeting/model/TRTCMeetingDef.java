/*
 * Holds the data for one meeting participant; RYTrtcMeetingDataModel.jsUserInfo copies these
 * fields into the JS map and renames userAvatar to avatarUrl.
 */
package com.garviren.tencenttrtcmeeting.model;

public class TRTCMeetingDef {

    public static class UserInfo {
        public String userId;
        public String userName;
        public String userAvatar;
        public boolean isAudioAvailable;
        public boolean isVideoAvailable;
        public boolean isMuteAudio;
        public boolean isMuteVideo;
    }
}
