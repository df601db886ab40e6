/*
 * Drives the uni-app meeting component end to end through MeetingHost.call. It runs against a
 * local TRTCRoomServer and SdkTokenServer, started once on free ports and published as the
 * trtc.server and ry.server system properties. Each test gets a fresh Activity and component,
 * initialised with a temporary docPath and with the meeting listener set. Keep-alive events
 * collect in mEvents, while call returns one-shot results. Tests check status, code and msg,
 * settings recorded by TRTCCloud, the component's views, and what a Peer sees after joining a room
 * over a raw socket. tearDown drops the TRTCMeeting singleton between tests.
 */
package com.garviren.tencenttrtcmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcmeeting.model.TRTCMeeting;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCRoomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import sdktoken.SdkTokenServer;

/**
 * Robolectric supplies the Activity, views and window that the component needs.
 */
@RunWith(RobolectricTestRunner.class)
public class RYTrtcMeetingTest {

    /**
     * Message expected from each job that server authorisation gates once the token server turns
     * the app away.
     */
    private static final String REFUSED = "您未注册sdktoken平台应用, 请先开通";
    /**
     * Valid login used by most tests: app id, user alice and a signature.
     */
    private static final String LOGIN = "login {\"sdkAppId\":1400000001,\"userId\":\"alice\",\"userSig\":\"sig\"}";

    @Rule
    public TemporaryFolder mDoc = new TemporaryFolder();
    /**
     * Keep-alive events from every call, in arrival order; take consumes them.
     */
    private final BlockingQueue<JSONObject> mEvents = new LinkedBlockingQueue<>();
    private Activity mActivity;
    private UniComponent mComponent;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 picks a free port, and the chosen ports are then published for the component and
        // for Peer.
        TRTCRoomServer roomServer = new TRTCRoomServer(0);
        roomServer.start();
        System.setProperty("trtc.server", "localhost:" + roomServer.getPort());
        System.setProperty("ry.server", "http://localhost:" + SdkTokenServer.start(0).getAddress().getPort());
    }

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mComponent = MeetingHost.createComponent(mActivity);
        // Each test starts initialised and listening. take waits for the listener's status event
        // before the test body runs.
        ok("init {\"docPath\":\"" + mDoc.getRoot() + "\"}");
        call("setMeetingListener {}");
        take(mEvents, "status", "true");
    }

    @After
    public void tearDown() {
        // Without this, the shared TRTCMeeting would carry its login and room state into the next
        // test.
        TRTCMeeting.destroySharedInstance();
    }

    /**
     * Returns the first one-shot result, or null if the method answered only through keep-alive
     * events or not at all.
     */
    private JSONObject call(String line) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        MeetingHost.call(mComponent, line, new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                results.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                mEvents.add((JSONObject) data);
            }
        });
        return results.isEmpty() ? null : results.get(0);
    }

    private void ok(String line) throws Exception {
        // status must equal the Boolean true.
        assertEquals(line, true, call(line).get("status"));
    }

    private int code(String line) throws Exception {
        // getIntValue gives 0 when code is missing.
        return call(line).getIntValue("code");
    }

    /**
     * Items that don't match are consumed and lost. The method fails once no item arrives within 5
     * seconds of the previous one. Values are compared as strings, so a boolean true matches
     * "true".
     */
    private static JSONObject take(BlockingQueue<JSONObject> queue, String key, String value) throws InterruptedException {
        for (JSONObject item; (item = queue.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (value.equals(item.getString(key))) {
                return item;
            }
        }
        fail("no " + key + "=" + value);
        return null;
    }

    private JSONObject user(String userId) throws Exception {
        // Expects the lookup to succeed; a failed lookup carries no userInfoList.
        return call("getUserInfo {\"userId\":\"" + userId + "\"}").getJSONArray("userInfoList").getJSONObject(0);
    }

    private static Map<String, Object> settings() {
        // Reads back what the shared TRTCCloud recorded, such as encoder parameters, audio route
        // and per-user views.
        return TRTCCloud.sharedInstance(null).settings;
    }

    /** The other participant of a meeting, speaking to the room server directly. */
    private static class Peer {
        /**
         * Lines from the room server. Room messages are replaced by their decoded payload, so
         * tests can match on type.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        final Socket socket;
        final PrintWriter out;

        Peer(String userId, int roomId) throws Exception {
            String[] server = System.getProperty("trtc.server").split(":");
            socket = new Socket(server[0], Integer.parseInt(server[1]));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Bob joins before the component enters, so the component sees him as a remote user
            // when it arrives.
            out.println("{\"op\":\"join\",\"roomId\":" + roomId + ",\"userId\":\"" + userId + "\"}");
            new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        JSONObject msg = JSON.parseObject(line);
                        // fastjson writes the byte[] payload as text, and getBytes turns it back
                        // into bytes. Lines without data, such as joined or enter, are kept as
                        // they are.
                        received.add(msg.containsKey("data") ? JSON.parseObject(new String(msg.getBytes("data"), StandardCharsets.UTF_8)) : msg);
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // The constructor blocks until the server confirms the join.
            take(received, "op", "joined");
        }

        void sendRoomMsg(String json) {
            JSONObject msg = new JSONObject();
            msg.put("op", "cmd");
            // Id 1 matches TRTCMeeting's CMD_ID, so the component treats these as room messages.
            msg.put("cmdId", 1);
            msg.put("data", json.getBytes(StandardCharsets.UTF_8));
            out.println(msg.toJSONString());
        }
    }

    @Test
    public void startInflatesContainerAndInitNeedsDocPath() throws Exception {
        assertTrue(mComponent.getHostView().findViewById(R.id.container) instanceof RelativeLayout);
        // init without docPath is refused with code 110.
        assertEquals(110, code("init {}"));
    }

    @Test
    public void refusedLicenceKeepsEveryGatedJobClosed() throws Exception {
        // With isServerAuth set, the token server refuses this app, so login fails with 110 and
        // every gated job answers with REFUSED.
        ok("init {\"docPath\":\"" + mDoc.getRoot() + "\",\"isServerAuth\":true,\"sdkAppId\":1400000001}");
        assertEquals(110, code("login {\"sdkAppId\":1400000001,\"userId\":\"alice\"}"));
        for (String job : new String[]{"updateRemoteView", "updateLocalView", "startScreenCapture", "stopScreenCapture",
                "pauseScreenCapture", "resumeScreenCapture", "setBeautyStyle", "setBeautyLevel", "setWhitenessLevel",
                "setRuddyLevel", "enableSharpnessEnhancement", "setFilter", "setFilterStrength", "showFloatingWindow",
                "hideFloatingWindow"}) {
            assertEquals(job, REFUSED, call(job + " {}").getString("msg"));
        }
    }

    @Test
    public void removedListenerGetsNoMoreEvents() throws Exception {
        ok("removeMeetingListener {}");
        ok("enableAudioEvaluation {\"enable\":true}");
        assertNull(mEvents.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void meetingNeedsLoginAndLogoutEndsIt() throws Exception {
        // Before login, createMeeting gets TRTCMeeting's -1. A login without sdkAppId fails with
        // 110.
        assertEquals(-1, code("createMeeting {\"roomId\":1}"));
        assertEquals(110, code("login {\"userId\":\"alice\",\"userSig\":\"sig\"}"));
        ok(LOGIN);
        ok("createMeeting {\"roomId\":1}");
        ok("logout {}");
        // Logout clears the login, so entering again returns -1.
        assertEquals(-1, code("enterMeeting {\"roomId\":1}"));
    }

    @Test
    public void selfProfileAndStateShowInUserInfo() throws Exception {
        ok(LOGIN);
        // A profile call with neither field is refused. A later avatar-only call keeps the earlier
        // name.
        assertEquals(110, code("setSelfProfile {}"));
        ok("setSelfProfile {\"userName\":\"Alice\",\"avatarUrl\":\"http://a/alice.png\"}");
        ok("setSelfProfile {\"avatarUrl\":\"http://a/alice2.png\"}");
        ok("startMicrophone {}");
        ok("muteLocalAudio {\"isMute\":true}");
        // The local user is first in the list.
        JSONObject self = call("getUserInfoList {}").getJSONArray("userInfoList").getJSONObject(0);
        assertEquals("Alice", self.getString("userName"));
        assertEquals("http://a/alice2.png", self.getString("avatarUrl"));
        assertTrue(self.getBooleanValue("isAudioAvailable") && self.getBooleanValue("isMuteAudio"));
        // No camera preview was started, so video stays unavailable.
        assertFalse(self.getBooleanValue("isVideoAvailable"));
        assertEquals(-1, code("getUserInfo {\"userId\":\"nobody\"}"));
    }

    @Test
    public void onlyTheCreatorDestroysItsMeeting() throws Exception {
        ok(LOGIN);
        ok("enterMeeting {\"roomId\":2}");
        // Entering someone's meeting does not make you its owner.
        assertEquals(-1, code("destroyMeeting {\"roomId\":2}"));
        ok("leaveMeeting {}");
        ok("createMeeting {\"roomId\":3}");
        // The creator still cannot destroy a room other than the current one.
        assertEquals(-1, code("destroyMeeting {\"roomId\":2}"));
        ok("destroyMeeting {\"roomId\":3}");
        // After destroy the component is out of the room, so sending fails with -1.
        assertEquals(-1, code("sendRoomTextMsg {\"msg\":\"after\"}"));
    }

    @Test
    public void enterMeetingWithoutRoomServerFails() throws Exception {
        String server = System.getProperty("trtc.server");
        // Without trtc.server the room cannot be reached, so entry returns a negative code and an
        // onError event follows. finally restores the property for later tests.
        System.clearProperty("trtc.server");
        try {
            ok(LOGIN);
            assertTrue(code("enterMeeting {\"roomId\":4}") < 0);
            take(mEvents, "type", "onError");
        } finally {
            System.setProperty("trtc.server", server);
        }
    }

    @Test
    public void cameraTakesViewAndEncoderSettings() throws Exception {
        ok("startCameraPreview {\"isFront\":true,\"rect\":{\"x\":0,\"y\":0,\"w\":90,\"h\":160}}");
        RelativeLayout container = mComponent.getHostView().findViewById(R.id.container);
        assertTrue(container.getChildAt(0) instanceof TXCloudVideoView);
        ok("switchCamera {\"isFront\":false}");
        ok("setVideoResolution {\"resolution\":18}");
        ok("setVideoFps {\"fps\":20}");
        ok("setVideoBitrate {\"bitrate\":1200}");
        ok("setLocalViewMirror {\"type\":2}");
        // All three encoder values are present in one object, because TRTCMeeting mutates and
        // resends the same instance.
        TRTCCloudDef.TRTCVideoEncParam param = (TRTCCloudDef.TRTCVideoEncParam) settings().get("videoEncParam");
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720, param.videoResolution);
        assertEquals(20, param.videoFps);
        assertEquals(1200, param.videoBitrate);
        assertEquals(false, settings().get("frontCamera"));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE, settings().get("mirror"));
        // setVideoFps without fps is refused with 110.
        assertEquals(110, code("setVideoFps {}"));
        ok("stopCameraPreview {}");
        // Stopping the preview removes the video view from the container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void microphoneUsesQualityAndSoundSettings() throws Exception {
        ok("setAudioQuality {\"quality\":2}");
        ok("startMicrophone {}");
        ok("setSpeaker {\"isSpeaker\":false}");
        ok("setAudioCaptureVolume {\"volume\":80}");
        ok("setAudioPlayoutVolume {\"volume\":60}");
        assertEquals(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC, settings().get("audioQuality"));
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, settings().get("audioRoute"));
        assertEquals(80, settings().get("captureVolume"));
        assertEquals(60, settings().get("playoutVolume"));
        // getUserInfo matches the local user by the id set at login, so login must come before the
        // lookup of alice.
        ok(LOGIN);
        ok("stopMicrophone {}");
        assertFalse(user("alice").getBooleanValue("isAudioAvailable"));
    }

    @Test
    public void fileDumpingWritesUnderDocPath() throws Exception {
        // filePath is required. A leading slash is resolved under docPath, not the filesystem
        // root.
        assertEquals(110, code("startFileDumping {}"));
        ok("startFileDumping {\"filePath\":\"/rec/a.aac\"}");
        assertTrue(new File(mDoc.getRoot(), "rec/a.aac").isFile());
        ok("stopFileDumping {}");
        assertNull(settings().get("recording"));
    }

    @Test
    public void audioEvaluationReportsOwnVolumeUntilDisabled() throws Exception {
        ok(LOGIN);
        ok("enableAudioEvaluation {\"enable\":true}");
        JSONObject event = take(mEvents, "type", "onUserVolumeUpdate");
        // The local user's volume is reported under the logged-in id alice, with volume 0.
        assertEquals("alice", event.getString("userId"));
        assertEquals(0, event.getIntValue("volume"));
        ok("enableAudioEvaluation {\"enable\":false}");
        // Waits for reports already in flight before clearing, so only an event sent after
        // disabling would be caught.
        Thread.sleep(500);
        mEvents.clear();
        assertNull(mEvents.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void liveUrlNamesAppRoomAndUser() throws Exception {
        ok(LOGIN);
        ok("createMeeting {\"roomId\":5}");
        // The app id, room id and user id come from login and createMeeting; the domain comes from
        // the manifest meta-data.
        assertEquals("http://live.example.com/live/1400000001_5_alice_main.flv", call("getLiveBroadcastingURL {}").getString("url"));
    }

    @Test
    public void destroyClearsMeetingAndScreenFlag() throws Exception {
        ok(LOGIN);
        ok("startRemoteView {\"userId\":\"bob\",\"rect\":{\"x\":0,\"y\":0,\"w\":90,\"h\":160}}");
        ok("destroy {}");
        // destroy also clears the keep-screen-on window flag.
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ok("init {\"docPath\":\"" + mDoc.getRoot() + "\"}");
        // Even after re-init, the meeting needs a new login, so createMeeting returns -1.
        assertEquals(-1, code("createMeeting {\"roomId\":6}"));
    }

    @Test
    public void participantsSeeEachOtherArriveWithProfilesAndLeave() throws Exception {
        Peer bob = new Peer("bob", 7);
        ok(LOGIN);
        ok("setSelfProfile {\"userName\":\"Alice\",\"avatarUrl\":\"http://a/alice.png\"}");
        ok("startCameraPreview {\"rect\":{\"x\":0,\"y\":0,\"w\":90,\"h\":160}}");
        ok("enterMeeting {\"roomId\":7}");
        assertEquals("bob", take(mEvents, "type", "onUserEnterRoom").getString("userId"));
        // Bob sees alice enter, her video on from the earlier preview, and the profile she sends
        // on entry.
        assertEquals("alice", take(bob.received, "op", "enter").getString("userId"));
        assertTrue(take(bob.received, "op", "video").getBooleanValue("available"));
        assertEquals("Alice", take(bob.received, "type", "profile").getString("userName"));
        // Bob's profile is sent before his audio change, so once onUserAudioAvailable arrives his
        // name and avatar are expected to be in place.
        bob.sendRoomMsg("{\"type\":\"profile\",\"userName\":\"Bob\",\"userAvatar\":\"http://a/bob.png\"}");
        bob.out.println("{\"op\":\"audio\",\"available\":true}");
        take(mEvents, "type", "onUserAudioAvailable");
        JSONObject other = user("bob");
        assertEquals("Bob", other.getString("userName"));
        assertEquals("http://a/bob.png", other.getString("avatarUrl"));
        assertTrue(other.getBooleanValue("isAudioAvailable"));
        // Closing the socket makes bob leave, and the list goes back to alice alone.
        bob.socket.close();
        assertEquals("bob", take(mEvents, "type", "onUserLeaveRoom").getString("userId"));
        assertEquals(1, call("getUserInfoList {}").getJSONArray("userInfoList").size());
    }

    @Test
    public void remoteViewAndAudioOfAnotherParticipant() throws Exception {
        Peer bob = new Peer("bob", 8);
        ok(LOGIN);
        ok("enterMeeting {\"roomId\":8}");
        take(mEvents, "type", "onUserEnterRoom");
        ok("startRemoteView {\"userId\":\"bob\",\"rect\":{\"x\":0,\"y\":0,\"w\":90,\"h\":160}}");
        ok("setRemoteViewFillMode {\"userId\":\"bob\",\"mode\":1}");
        ok("setRemoteViewRotation {\"userId\":\"bob\",\"rotation\":270}");
        ok("muteRemoteAudio {\"userId\":\"bob\",\"isMute\":true}");
        ok("muteRemoteVideoStream {\"userId\":\"bob\",\"isMute\":true}");
        // Per-user settings are keyed as name:userId.
        assertTrue(settings().get("remoteView:bob") instanceof TXCloudVideoView);
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT, settings().get("fillMode:bob"));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_ROTATION_270, settings().get("rotation:bob"));
        JSONObject other = user("bob");
        // The mute flags land on bob's entry because he is already known from his enter event.
        assertTrue(other.getBooleanValue("isMuteAudio") && other.getBooleanValue("isMuteVideo"));
        ok("stopRemoteView {\"userId\":\"bob\"}");
        assertNull(settings().get("remoteView:bob"));
        bob.socket.close();
    }

    @Test
    public void roomMessagesCrossWithTheirSender() throws Exception {
        Peer bob = new Peer("bob", 9);
        ok(LOGIN);
        ok("createMeeting {\"roomId\":9}");
        // Non-ASCII text checks the UTF-8 round trip through the command bytes.
        ok("sendRoomTextMsg {\"msg\":\"你好\"}");
        ok("sendRoomCustomMsg {\"cmd\":\"raise\",\"msg\":\"hand\"}");
        assertEquals("你好", take(bob.received, "type", "text").getString("msg"));
        assertEquals("hand", take(bob.received, "type", "custom").getString("msg"));
        bob.sendRoomMsg("{\"type\":\"custom\",\"cmd\":\"mute\",\"msg\":\"all\"}");
        JSONObject event = take(mEvents, "type", "onRecvRoomCustomMsg");
        assertEquals("mute", event.getString("cmd"));
        assertEquals("all", event.getString("msg"));
        // The received event carries the sender's user info.
        assertEquals("bob", event.getJSONObject("userInfo").getString("userId"));
        ok("destroyMeeting {\"roomId\":9}");
        // The creator's destroyMeeting delivers the destroy notice to the others.
        take(bob.received, "type", "destroy");
        bob.socket.close();
    }

    @Test
    public void creatorEndingTheMeetingReachesOthers() throws Exception {
        Peer bob = new Peer("bob", 10);
        ok(LOGIN);
        ok("enterMeeting {\"roomId\":10}");
        // Invalid JSON, an object without a type, and a destroy from a non-owner are all ignored,
        // and the text sent after them still arrives.
        for (String msg : new String[]{"not json", "{}", "{\"type\":\"destroy\"}", "{\"type\":\"text\",\"msg\":\"hi\"}"}) {
            bob.sendRoomMsg(msg);
        }
        assertEquals("hi", take(mEvents, "type", "onRecvRoomTextMsg").getString("msg"));
        // Once bob declares himself owner, his destroy ends the meeting for alice and reports room
        // 10.
        bob.sendRoomMsg("{\"type\":\"profile\",\"isOwner\":true}");
        bob.sendRoomMsg("{\"type\":\"destroy\"}");
        assertEquals("10", take(mEvents, "type", "onRoomDestroy").getString("roomId"));
        // Alice has left the room, so sending fails.
        assertEquals(-1, code("sendRoomTextMsg {\"msg\":\"gone\"}"));
        bob.socket.close();
    }
}
