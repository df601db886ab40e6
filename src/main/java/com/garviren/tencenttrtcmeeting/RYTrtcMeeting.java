/*
 * Exposes a TRTC video meeting to a uni-app page as a native component. Each @UniJSMethod reads a
 * JSON options object, checks any keys it needs, then calls the shared TRTCMeeting instance or its
 * beauty manager and replies through the JS callback. Video is drawn in TXCloudVideoView children
 * of a RelativeLayout inflated by initComponentHostView; page rectangles in dip are turned into
 * pixel margins, and remote views are kept by user id. init must run first, because it creates
 * mMeeting, dataModel and the view map and sets isAuth, which many methods check before acting.
 * showFloatingWindow moves the local view and chosen remote views into a draggable overlay window
 * that snaps to a side edge; a tap or hideFloatingWindow moves them back.
 */
package com.garviren.tencenttrtcmeeting;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcmeeting.model.TRTCMeeting;
import com.garviren.tencenttrtcmeeting.model.TRTCMeetingCallback;
import com.garviren.tencenttrtcmeeting.model.TRTCMeetingDef;
import com.garviren.tencenttrtcmeeting.model.TRTCMeetingDelegate;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RYTrtcMeeting extends UniComponent {

    /**
     * Parent of all in-page video views, taken from R.layout.meeting; every add, remove and
     * restack of a video view goes through it.
     */
    private RelativeLayout mContainer;
    /**
     * Remote video views keyed by user id. startRemoteView fills it, stopRemoteView empties one
     * id, and the floating-window code looks views up here by id. It holds only the latest view
     * put in for each id.
     */
    private Map<String, TXCloudVideoView> mRemoteViewList;
    /**
     * Local camera view; startCameraPreview assigns a new one on each call, and the floating
     * window moves it in and out.
     */
    private TXCloudVideoView mLocalView;
    private RYMeetingListener mMeetingListener;
    /**
     * JS callback kept alive so the listener can deliver meeting events many times;
     * removeMeetingListener only acts when this is set.
     */
    private UniJSCallback mMeetingListenCallback;
    private TRTCMeeting mMeeting;
    /**
     * Singleton used to map JS-side numeric options to SDK constants and to build JSON user lists;
     * it becomes null after destroy.
     */
    private RYTrtcMeetingDataModel dataModel;
    /**
     * Directory prefix from init; startFileDumping joins it to a relative file path by plain
     * string concatenation.
     */
    private String docPath;
    /**
     * Set false in each init call and true only when isServerAuth and sdkAppId are both given and
     * the server check passes. It unlocks view updates, the floating window, screen capture,
     * beauty settings and login without a userSig.
     */
    private Boolean isAuth;
    private TXBeautyManager beautyManager;
    /**
     * True while the overlay window is attached; showFloatingWindow rejects a second call while it
     * is set.
     */
    private Boolean isFloating;
    /**
     * Root of the overlay, inflated from R.layout.floating_window; mFloatingContainer inside it
     * receives the moved views.
     */
    private View floatingViewLayout;
    /**
     * Overlay position and size in pixels. Dragging and the snap animation change x and y in place
     * and push them with updateViewLayout.
     */
    private WindowManager.LayoutParams mWindowLayoutParams;
    /**
     * User ids whose remote views were moved into the overlay, so the same views can be moved back
     * on hide or tap.
     */
    private ArrayList<String> remoteUserIdList;
    private WindowManager mWindowManager = null;
    private View mMainViewLayout;
    private RelativeLayout mFloatingContainer;
    /**
     * Display width in pixels, read when the overlay is shown; it decides which edge to snap to
     * and the right-edge target.
     */
    private int mScreenWidth;
    private int mWidth;
    /**
     * Set when a gesture travels 5 px or more. onTouch returns it, so a drag consumes the touch
     * and is not also taken as a tap.
     */
    private boolean mIsMove;
    /**
     * Last raw touch position, updated after each move event so the window shifts by the change
     * since the previous event only.
     */
    private int mTouchStartX;
    private int mTouchStartY;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    /**
     * Raw positions at finger down and finger up, compared to tell a drag from a tap.
     */
    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;

    public RYTrtcMeeting(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, basicComponentData);
    }

    /**
     * Inflates the component layout and finds mContainer. Every method that places a video view
     * depends on mContainer being found here.
     */
    @Override
    protected View initComponentHostView(Context context) {
        mMainViewLayout = View.inflate(getContext(), R.layout.meeting, null);
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    /**
     * Sets up the session state that every later method uses: permissions, server auth, the
     * meeting instance and the document path.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject opt, UniJSCallback callback) {

        // The permission request is asynchronous and its boolean result is not used, so init goes
        // on without waiting for the user's answer.
        checkPermission();

        // Reset on each call, so a later init without server auth turns the gated features off
        // again.
        isAuth = false;
        if (opt.getBooleanValue("isServerAuth") && opt.containsKey("sdkAppId")) {
            String pkgName = getContext().getPackageName();
            int sdkAppId = opt.getIntValue("sdkAppId");
            JSONObject param = new JSONObject();
            param.put("sdkAppId", sdkAppId);
            param.put("packageName", pkgName);
            param.put("module", "trtcmeeting");
            // The sdkAppId, package name and module name go to RYMeetingUtils.checkAuth together
            // with the auth path, and its boolean becomes isAuth.
            isAuth = RYMeetingUtils.getInstance().checkAuth("/app/trtcmeeting/auth", param);
        }
        this.dataModel = RYTrtcMeetingDataModel.getInstance();

        // New, empty collections on each init, so remote views registered before this call are no
        // longer tracked by id.
        this.mRemoteViewList = new HashMap<>();
        this.remoteUserIdList = new ArrayList<>();
        this.isFloating = false;
        // The meeting and beauty manager are created before docPath is checked. When docPath is
        // missing and an error is reported, later calls still have a meeting to use.
        this.mMeeting = TRTCMeeting.sharedInstance(getContext());
        this.beautyManager = mMeeting.getBeautyManager();
        if (!opt.containsKey("docPath")) {
            callbackParam(callback, "docPath参数为必填, 并且值必须为plus.io.convertLocalFileSystemURL('_doc')");
            return;
        }
        // Stored as given; startFileDumping later prefixes this string to relative file paths.
        this.docPath = opt.getString("docPath");
        this.dataModel.setPath(docPath);
        // Replies success only after docPath is stored, so a success reply means file dumping has
        // a base path.
        callbackSucc(callback);
    }

    /**
     * Wraps the JS callback in an RYMeetingListener and installs its delegate on mMeeting, so
     * meeting events reach the page. It replies {status:true} at once with invokeAndKeepAlive,
     * which keeps the callback usable for later events. init must have run, or mMeeting is null.
     */
    @UniJSMethod(uiThread = false)
    public void setMeetingListener(JSONObject opt, UniJSCallback callback) {
        mMeetingListenCallback = callback;
        this.mMeetingListener = new RYMeetingListener();
        this.mMeetingListener.setCallback(mMeetingListenCallback);
        TRTCMeetingDelegate listener = this.mMeetingListener.getListener();
        mMeeting.setDelegate(listener);
        JSONObject param = new JSONObject();
        param.put("status", true);
        mMeetingListenCallback.invokeAndKeepAlive(param);
    }

    /**
     * Detaches the delegate so events stop reaching the page. If setMeetingListener never ran, it
     * returns without invoking the callback at all.
     */
    @UniJSMethod(uiThread = false)
    public void removeMeetingListener(JSONObject opt, UniJSCallback callback) {
        if (null == mMeetingListenCallback) {
            return;
        }
        this.mMeeting.setDelegate(null);
        this.mMeetingListener = null;
        callbackSucc(callback);
    }

    /**
     * Runs on the UI thread because it changes window flags. It clears the keep-screen-on flag
     * that the preview, remote view and screen capture methods add, then destroys the shared
     * meeting. Afterwards mMeeting and dataModel are null, so init is needed before any other
     * method.
     */
    @UniJSMethod(uiThread = true)
    public void destroy(JSONObject opt, UniJSCallback callback) {
        Activity activity = (Activity) getContext();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TRTCMeeting.destroySharedInstance();
        mMeeting = null;
        dataModel = null;
        callbackSucc(callback);
    }

    /**
     * Needs sdkAppId and userId. The signature comes from userSig when given; otherwise, only when
     * isAuth is true, it is fetched from the server for this userId, using authPath or the default
     * path. The SDK reply maps to success on code 0 and to its own code and message otherwise.
     */
    @UniJSMethod(uiThread = false)
    public void login(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("sdkAppId") || !opt.containsKey("userId")) {
            callbackParam(callback, "sdkAppId和userId参数为必填");
            return;
        }
        int sdkAppId = opt.getIntValue("sdkAppId");
        String userId = opt.getString("userId");
        String userSig;
        if (opt.containsKey("userSig")) {
            userSig = opt.getString("userSig");
        } else {
            if (!isAuth) {
                callbackParam(callback, "userSig参数为必填");
                return;
            }
            String urlPath = opt.containsKey("authPath") ? opt.getString("authPath") : "/app/trtcmeeting/getusersig";
            userSig = RYMeetingUtils.getInstance().getUserSig(urlPath, userId);
        }
        mMeeting.login(sdkAppId, userId, userSig, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                // This pattern repeats in each SDK callback below: code 0 sends {status:true}, any
                // other code sends that code and message back unchanged.
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void logout(JSONObject opt, UniJSCallback callback) {
        mMeeting.logout(new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Needs at least one of userName and avatarUrl; whichever is missing is passed as null to the
     * SDK.
     */
    @UniJSMethod(uiThread = false)
    public void setSelfProfile(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userName") && !opt.containsKey("avatarUrl")) {
            callbackParam(callback, "userName和avatarUrl参数其中一个为必填");
            return;
        }
        String userName = opt.containsKey("userName") ? opt.getString("userName") : null;
        String avatarUrl = opt.containsKey("avatarUrl") ? opt.getString("avatarUrl") : null;
        mMeeting.setSelfProfile(userName, avatarUrl, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * roomId is read as an int; a non-numeric value fails in getIntValue instead of reaching the
     * SDK.
     */
    @UniJSMethod(uiThread = false)
    public void createMeeting(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("roomId")) {
            callbackParam(callback, "roomId参数为必填");
            return;
        }
        int roomId = opt.getIntValue("roomId");
        mMeeting.createMeeting(roomId, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Same roomId check and reply handling as createMeeting, but ends the room.
     */
    @UniJSMethod(uiThread = false)
    public void destroyMeeting(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("roomId")) {
            callbackParam(callback, "roomId参数为必填");
            return;
        }
        int roomId = opt.getIntValue("roomId");
        mMeeting.destroyMeeting(roomId, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Joins the room with the given int roomId; the reply comes from the SDK callback, not from
     * this call.
     */
    @UniJSMethod(uiThread = false)
    public void enterMeeting(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("roomId")) {
            callbackParam(callback, "roomId参数为必填");
            return;
        }
        int roomId = opt.getIntValue("roomId");
        mMeeting.enterMeeting(roomId, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Takes no options; the SDK callback result decides the reply.
     */
    @UniJSMethod(uiThread = false)
    public void leaveMeeting(JSONObject opt, UniJSCallback callback) {
        mMeeting.leaveMeeting(new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * On success the SDK user list is converted by dataModel.jsUserInfoList and returned under
     * userInfoList with status true.
     */
    @UniJSMethod(uiThread = false)
    public void getUserInfoList(JSONObject opt, UniJSCallback callback) {
        mMeeting.getUserInfoList(new TRTCMeetingCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list) {
                if (code == 0) {
                    JSONArray jsUserInfoList = dataModel.jsUserInfoList(list);
                    JSONObject param = new JSONObject();
                    param.put("status", true);
                    param.put("userInfoList", jsUserInfoList);
                    callback.invoke(param);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Uses the same list-shaped callback as getUserInfoList, so even one user comes back inside a
     * userInfoList array.
     */
    @UniJSMethod(uiThread = false)
    public void getUserInfo(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        mMeeting.getUserInfo(userId, new TRTCMeetingCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list) {
                if (code == 0) {
                    JSONArray jsUserInfoList = dataModel.jsUserInfoList(list);
                    JSONObject param = new JSONObject();
                    param.put("status", true);
                    param.put("userInfoList", jsUserInfoList);
                    callback.invoke(param);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Creates a view for one remote user and starts playback into it. The rect is in dip and
     * becomes pixel size and top-left margins; with densityDpi 480 the factor is 3, so x 10 and w
     * 120 become 30 px and 360 px.
     */
    @UniJSMethod(uiThread = true)
    public void startRemoteView(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId") || !opt.containsKey("rect")) {
            callbackParam(callback, "userId和rect参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        JSONObject rect = opt.getJSONObject("rect");
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Only left and top margins are set, so x and y place the view's top-left corner inside
        // mContainer.
        params.setMargins(x, y, 0, 0);
        TXCloudVideoView view = new TXCloudVideoView(getContext());
        // Registered in the map before the SDK call, so updateRemoteView and the floating window
        // can find it while playback is starting.
        this.mRemoteViewList.put(userId, view);
        this.mContainer.addView(view, params);
        Activity activity = (Activity) getContext();
        // Keeps the display awake while video is shown; destroy clears this flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mMeeting.startRemoteView(userId, view, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Moves, resizes or raises a view added earlier by startRemoteView; requires isAuth. A new
     * LayoutParams replaces the old one, so a rect must carry all four values, since getIntValue
     * reads a missing key as 0 (a missing w gives zero width).
     */
    @UniJSMethod(uiThread = true)
    public void updateRemoteView(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!opt.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return;
        }
        boolean isFront = false;
        String userId = opt.getString("userId");
        TXCloudVideoView videoView = this.mRemoteViewList.get(userId);
        if (opt.containsKey("rect")) {
            JSONObject rect = opt.getJSONObject("rect");
            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            videoView.setLayoutParams(params);
        }
        if (opt.containsKey("isFront")) {
            isFront = opt.getBooleanValue("isFront");
        }
        // bringToFront reorders the child inside mContainer; requestLayout and invalidate make the
        // container lay out and redraw with the new order.
        if (isFront) {
            videoView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }
        callbackSucc(callback);
    }

    /**
     * Removes the view from the container and the map before asking the SDK to stop, so the page
     * no longer shows it whatever the SDK replies.
     */
    @UniJSMethod(uiThread = true)
    public void stopRemoteView(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        TXCloudVideoView videoView = this.mRemoteViewList.get(userId);
        mContainer.removeView(videoView);
        this.mRemoteViewList.remove(userId);
        mMeeting.stopRemoteView(userId, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * The JS mode number is translated by dataModel.hyVideoFillMode into the SDK constant before
     * it is applied.
     */
    @UniJSMethod(uiThread = false)
    public void setRemoteViewFillMode(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId") || !opt.containsKey("mode")) {
            callbackParam(callback, "userId和mode参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        int mode = opt.getIntValue("mode");
        int hyMode = dataModel.hyVideoFillMode(mode);
        mMeeting.setRemoteViewFillMode(userId, hyMode);
        callbackSucc(callback);
    }

    /**
     * Rotation is translated by dataModel.hyVideoRotaion; both userId and rotation are needed.
     */
    @UniJSMethod(uiThread = false)
    public void setRemoteViewRotation(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId") || !opt.containsKey("rotation")) {
            callbackParam(callback, "userId和rotation参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        int rotation = opt.getIntValue("rotation");
        int hyRotaion = dataModel.hyVideoRotaion(rotation);
        mMeeting.setRemoteViewRotation(userId, hyRotaion);
        callbackSucc(callback);
    }

    /**
     * isMute defaults to false, so leaving it out unmutes the user.
     */
    @UniJSMethod(uiThread = false)
    public void muteRemoteAudio(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        Boolean isMute = false;
        if (opt.containsKey("isMute")) {
            isMute = opt.getBooleanValue("isMute");
        }
        mMeeting.muteRemoteAudio(userId, isMute);
        callbackSucc(callback);
    }

    /**
     * Same default as muteRemoteAudio: no isMute means the video stream is resumed.
     */
    @UniJSMethod(uiThread = false)
    public void muteRemoteVideoStream(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return;
        }
        String userId = opt.getString("userId");
        Boolean isMute = false;
        if (opt.containsKey("isMute")) {
            isMute = opt.getBooleanValue("isMute");
        }
        mMeeting.muteRemoteVideoStream(userId, isMute);
        callbackSucc(callback);
    }

    /**
     * Needs rect; isFront defaults to false and is passed to the SDK to choose the camera. Each
     * call makes a new local view and stores it in mLocalView, and that reference is what update,
     * stop and the floating window use.
     */
    @UniJSMethod(uiThread = true)
    public void startCameraPreview(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("rect")) {
            callbackParam(callback, "rect参数为必填");
            return;
        }
        Boolean isFront = false;
        if (opt.containsKey("isFront")) {
            isFront = opt.getBooleanValue("isFront");
        }
        JSONObject rect = opt.getJSONObject("rect");
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        this.mLocalView = new TXCloudVideoView(getContext());
        mContainer.addView(this.mLocalView, params);

        Activity activity = (Activity) getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mMeeting.startCameraPreview(isFront, mLocalView);
        callbackSucc(callback);
    }

    /**
     * Same rules as updateRemoteView, but for mLocalView; requires isAuth, and a rect replaces the
     * whole layout, with missing values read as 0.
     */
    @UniJSMethod(uiThread = true)
    public void updateLocalView(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (opt.containsKey("rect")) {
            JSONObject rect = opt.getJSONObject("rect");
            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            mLocalView.setLayoutParams(params);
        }
        boolean isFront = false;
        if (opt.containsKey("isFront")) {
            isFront = opt.getBooleanValue("isFront");
        }
        if (isFront) {
            mLocalView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }
        callbackSucc(callback);
    }

    /**
     * Removes the local view from the page and stops capture; mLocalView still refers to the
     * removed view afterwards.
     */
    @UniJSMethod(uiThread = true)
    public void stopCameraPreview(JSONObject opt, UniJSCallback callback) {
        mContainer.removeView(mLocalView);
        mMeeting.stopCameraPreview();
        callbackSucc(callback);
    }

    /**
     * Passes isFront straight to the SDK; when it is left out the value is false.
     */
    @UniJSMethod(uiThread = false)
    public void switchCamera(JSONObject opt, UniJSCallback callback) {
        Boolean isFront = false;
        if (opt.containsKey("isFront")) {
            isFront = opt.getBooleanValue("isFront");
        }
        mMeeting.switchCamera(isFront);
        callbackSucc(callback);
    }

    /**
     * The JS resolution number is mapped by dataModel.hyVideoResolution; fps and bitrate in the
     * next methods pass through unchanged.
     */
    @UniJSMethod(uiThread = false)
    public void setVideoResolution(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("resolution")) {
            callbackParam(callback, "resolution参数为必填");
            return;
        }
        int resolution = opt.getIntValue("resolution");
        int hyResolution = dataModel.hyVideoResolution(resolution);
        mMeeting.setVideoResolution(hyResolution);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVideoFps(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("fps")) {
            callbackParam(callback, "fps参数为必填");
            return;
        }
        int fps = opt.getIntValue("fps");
        mMeeting.setVideoFps(fps);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setVideoBitrate(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("bitrate")) {
            callbackParam(callback, "bitrate参数为必填");
            return;
        }
        int bitrate = opt.getIntValue("bitrate");
        mMeeting.setVideoBitrate(bitrate);
        callbackSucc(callback);
    }

    /**
     * Mirror type is mapped by dataModel.hyVideoMirrorType before it is applied.
     */
    @UniJSMethod(uiThread = false)
    public void setLocalViewMirror(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("type")) {
            callbackParam(callback, "type参数为必填");
            return;
        }
        int type = opt.getIntValue("type");
        int hyType = dataModel.hyVideoMirrorType(type);
        mMeeting.setLocalViewMirror(hyType);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void startMicrophone(JSONObject opt, UniJSCallback callback) {
        mMeeting.startMicrophone();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void stopMicrophone(JSONObject opt, UniJSCallback callback) {
        mMeeting.stopMicrophone();
        callbackSucc(callback);
    }

    /**
     * Quality is mapped by dataModel.hyAudioQuality before it reaches the SDK.
     */
    @UniJSMethod(uiThread = false)
    public void setAudioQuality(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("quality")) {
            callbackParam(callback, "quality参数为必填");
            return;
        }
        int quality = opt.getIntValue("quality");
        int hyQuality = dataModel.hyAudioQuality(quality);
        mMeeting.setAudioQuality(hyQuality);
        callbackSucc(callback);
    }

    /**
     * isMute defaults to false, so calling without it turns local audio back on.
     */
    @UniJSMethod(uiThread = false)
    public void muteLocalAudio(JSONObject opt, UniJSCallback callback) {
        Boolean isMute = false;
        if (opt.containsKey("isMute")) {
            isMute = opt.getBooleanValue("isMute");
        }
        mMeeting.muteLocalAudio(isMute);
        callbackSucc(callback);
    }

    /**
     * isSpeaker defaults to false when the key is missing.
     */
    @UniJSMethod(uiThread = false)
    public void setSpeaker(JSONObject opt, UniJSCallback callback) {
        Boolean isSpeaker = false;
        if (opt.containsKey("isSpeaker")) {
            isSpeaker = opt.getBooleanValue("isSpeaker");
        }
        mMeeting.setSpeaker(isSpeaker);
        callbackSucc(callback);
    }

    /**
     * Volume is passed unchanged to the SDK; this method does no range check.
     */
    @UniJSMethod(uiThread = false)
    public void setAudioCaptureVolume(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return;
        }
        int volume = opt.getIntValue("volume");
        mMeeting.setAudioCaptureVolume(volume);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setAudioPlayoutVolume(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return;
        }
        int volume = opt.getIntValue("volume");
        mMeeting.setAudioPlayoutVolume(volume);
        callbackSucc(callback);
    }

    /**
     * Records audio to docPath plus filePath: "/data/doc/" with "audio/call.wav" gives
     * "/data/doc/audio/call.wav". The parent folder is created with mkdirs when it does not exist
     * yet.
     */
    @UniJSMethod(uiThread = false)
    public void startFileDumping(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("filePath")) {
            callbackParam(callback, "filePath参数为必填");
            return;
        }
        String filePath = opt.getString("filePath");
        String savePath = this.docPath + filePath;
        File destDir = new File(savePath).getParentFile();
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        TRTCCloudDef.TRTCAudioRecordingParams params = new TRTCCloudDef.TRTCAudioRecordingParams();
        params.filePath = savePath;
        mMeeting.startFileDumping(params);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void stopFileDumping(JSONObject opt, UniJSCallback callback) {
        mMeeting.stopFileDumping();
        callbackSucc(callback);
    }

    /**
     * enable defaults to false, so calling without it turns evaluation off.
     */
    @UniJSMethod(uiThread = false)
    public void enableAudioEvaluation(JSONObject opt, UniJSCallback callback) {
        Boolean enable = false;
        if (opt.containsKey("enable")) {
            enable = opt.getBooleanValue("enable");
        }
        mMeeting.enableAudioEvaluation(enable);
        callbackSucc(callback);
    }

    /**
     * Starts screen sharing; requires isAuth. Encoder settings are built only when encParams has
     * videoResolution or videoBitrate; otherwise null is passed and the SDK uses its own settings.
     */
    @UniJSMethod(uiThread = true)
    public void startScreenCapture(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        TRTCCloudDef.TRTCVideoEncParam videoEncParam = null;
        TRTCCloudDef.TRTCScreenShareParams screenShareParams = null;
        if (opt.containsKey("encParams")) {
            JSONObject encParams = opt.getJSONObject("encParams");
            if (encParams.containsKey("videoResolution") || encParams.containsKey("videoBitrate")) {
                // Defaults: resMode 0, videoFps 15, minVideoBitrate 0; a missing videoResolution
                // or videoBitrate reads as 0. For {videoBitrate: 800}, the resolution is mapped
                // from 0, fps is 15 and the bitrate is 800.
                int videoResolution = encParams.getIntValue("videoResolution");
                int hyVideoResolution = dataModel.hyVideoResolution(videoResolution);
                int resolutionMode = encParams.containsKey("resMode") ? encParams.getIntValue("resMode") : 0;
                int hyResolutionMode = dataModel.hyVideoResolutionMode(resolutionMode);
                int videoFps = encParams.containsKey("videoFps") ? encParams.getIntValue("videoFps") : 15;
                int videoBitrate = encParams.getIntValue("videoBitrate");
                int minVideoBitrate = encParams.containsKey("minVideoBitrate") ? encParams.getIntValue("minVideoBitrate") : 0;
                boolean enableAdjustRes = encParams.getBooleanValue("enableAdjustRes");
                videoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
                videoEncParam.videoResolution = hyVideoResolution;
                videoEncParam.videoResolutionMode = hyResolutionMode;
                videoEncParam.videoFps = videoFps;
                videoEncParam.videoBitrate = videoBitrate;
                videoEncParam.minVideoBitrate = minVideoBitrate;
                videoEncParam.enableAdjustRes = enableAdjustRes;
            }
        }
        if (opt.containsKey("shareParams")) {
            screenShareParams = new TRTCCloudDef.TRTCScreenShareParams();
            opt.getJSONObject("shareParams");
        }
        // streamType defaults to 0 and is mapped by dataModel.hyVideoStreamType.
        int streamType = opt.containsKey("streamType") ? opt.getIntValue("streamType") : 0;
        int hyStreamType = dataModel.hyVideoStreamType(streamType);
        Activity activity = (Activity) getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mMeeting.startScreenCapture(hyStreamType, videoEncParam, screenShareParams);
        callbackSucc(callback);
    }

    /**
     * Stop, pause and resume of screen capture each require isAuth and reply success without
     * waiting for an SDK result.
     */
    @UniJSMethod(uiThread = true)
    public void stopScreenCapture(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        mMeeting.stopScreenCapture();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void pauseScreenCapture(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        mMeeting.pauseScreenCapture();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void resumeScreenCapture(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        mMeeting.resumeScreenCapture();
        callbackSucc(callback);
    }

    /**
     * Returns the SDK's broadcast URL under url, together with status true.
     */
    @UniJSMethod(uiThread = false)
    public void getLiveBroadcastingURL(JSONObject opt, UniJSCallback callback) {
        String url = mMeeting.getLiveBroadcastingURL();
        JSONObject param = new JSONObject();
        param.put("status", true);
        param.put("url", url);
        callback.invoke(param);
    }

    /**
     * Beauty methods act on the beauty manager taken from mMeeting in init and each require
     * isAuth. The style mode is mapped by dataModel.hyBeautyStyle, while levels pass through
     * unchanged.
     */
    @UniJSMethod(uiThread = false)
    public void setBeautyStyle(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!opt.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return;
        }
        int mode = opt.getIntValue("mode");
        int hyMode = dataModel.hyBeautyStyle(mode);
        this.beautyManager.setBeautyStyle(hyMode);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setBeautyLevel(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!opt.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return;
        }
        int level = opt.getIntValue("level");
        this.beautyManager.setBeautyLevel(level);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setWhitenessLevel(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!opt.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return;
        }
        int level = opt.getIntValue("level");
        this.beautyManager.setWhitenessLevel(level);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setRuddyLevel(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!opt.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return;
        }
        int level = opt.getIntValue("level");
        this.beautyManager.setRuddyLevel(level);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void enableSharpnessEnhancement(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        Boolean enable = false;
        if (opt.containsKey("enable")) {
            enable = opt.getBooleanValue("enable");
        }
        this.beautyManager.enableSharpnessEnhancement(enable);
        callbackSucc(callback);
    }

    /**
     * Without img, null is passed to the SDK. BitmapFactory.decodeFile also returns null when the
     * file cannot be decoded, so a bad path has the same effect.
     */
    @UniJSMethod(uiThread = false)
    public void setFilter(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        Bitmap bitmap = null;
        if (opt.containsKey("img")) {
            String imgPath = opt.getString("img");
            bitmap = BitmapFactory.decodeFile(imgPath);
        }
        this.beautyManager.setFilter(bitmap);
        callbackSucc(callback);
    }

    /**
     * strength is read as a float and passed unchanged.
     */
    @UniJSMethod(uiThread = false)
    public void setFilterStrength(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!opt.containsKey("strength")) {
            callbackParam(callback, "strength参数为必填");
            return;
        }
        float strength = opt.getFloatValue("strength");
        this.beautyManager.setFilterStrength(strength);
        callbackSucc(callback);
    }

    /**
     * The SDK callback parameter msg shadows the outer msg, so an error reply carries the SDK's
     * message.
     */
    @UniJSMethod(uiThread = false)
    public void sendRoomTextMsg(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("msg")) {
            callbackParam(callback, "msg参数为必填");
            return;
        }
        String msg = opt.getString("msg");
        mMeeting.sendRoomTextMsg(msg, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Needs both cmd and msg as strings; the reply comes from the SDK callback.
     */
    @UniJSMethod(uiThread = false)
    public void sendRoomCustomMsg(JSONObject opt, UniJSCallback callback) {
        if (!opt.containsKey("cmd") || !opt.containsKey("msg")) {
            callbackParam(callback, "cmd和msg参数为必填");
            return;
        }
        String cmd = opt.getString("cmd");
        String msg = opt.getString("msg");
        mMeeting.sendRoomCustomMsg(cmd, msg, new TRTCMeetingCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    callbackSucc(callback);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Moves the local view and the remote views listed in remoteUserIdList into a system overlay
     * window at rect. Requires isAuth and rect, and fails with code 911 when the overlay is
     * already shown.
     */
    @UniJSMethod(uiThread = true)
    public void showFloatingWindow(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!opt.containsKey("rect")) {
            callbackParam(callback, "rect参数为必填");
            return;
        }
        if (isFloating) {
            callbackFail(callback, "悬浮窗已显示");
            return;
        }
        JSONObject rect = opt.getJSONObject("rect");
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));

        // Set before the window is added, so a second call during this one is rejected.
        isFloating = true;
        // Uses the application context's WindowManager, so the overlay is not part of the
        // activity's window. TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before it are
        // overlay types that need the draw-over-other-apps permission.
        this.mWindowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowLayoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // With LEFT|TOP gravity, x and y are pixel offsets from the screen's top-left corner, in
        // the same units as the converted rect.
        mWindowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // FLAG_NOT_FOCUSABLE sends key input to the window behind the overlay.
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowLayoutParams.format = PixelFormat.TRANSPARENT;
        mWindowLayoutParams.x = x;
        mWindowLayoutParams.y = y;
        mWindowLayoutParams.width = w;
        mWindowLayoutParams.height = h;


        floatingViewLayout = View.inflate(getContext(), R.layout.floating_window, null);
        mFloatingContainer = floatingViewLayout.findViewById(R.id.container);

        // Cleared first, so only the ids given in this call are moved back later.
        this.remoteUserIdList.clear();
        if (opt.containsKey("remoteUserIdList")) {
            JSONArray userIdList = opt.getJSONArray("remoteUserIdList");
            for (int i = 0; i < userIdList.size(); i++) {
                String userId = userIdList.getString(i);
                this.remoteUserIdList.add(userId);
            }
            // Each view is removed from mContainer before it is added to the overlay, because a
            // view can have only one parent. addView without params keeps the view's
            // RelativeLayout params, so its rect margins apply inside the overlay too.
            for (int i = 0; i < remoteUserIdList.size(); i++) {
                String userId = remoteUserIdList.get(i);
                View remoteView = this.mRemoteViewList.get(userId);
                mContainer.removeView(remoteView);
                this.mFloatingContainer.addView(remoteView);
            }
        }
        // The local view moves last, so it is the top child in the floating container.
        mContainer.removeView(mLocalView);
        this.mFloatingContainer.addView(mLocalView);
        this.mWindowManager.addView(floatingViewLayout, mWindowLayoutParams);
        //记录屏幕宽度和窗口宽度
        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
        // Overlay width in pixels, used to compute the right-edge snap position.
        mWidth = w;

        // Finger down records the start points; each move shifts the window by the change since
        // the previous event. On release a travel of 5 px or more on either axis counts as a drag
        // and snaps the window to the left or right edge by the last move's x.
        floatingViewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsMove = false;
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        if (mWindowManager != null && mFloatingContainer != null) {
                            mWindowLayoutParams.x += mTouchCurrentX - mTouchStartX;
                            mWindowLayoutParams.y += mTouchCurrentY - mTouchStartY;
                            mWindowManager.updateViewLayout(floatingViewLayout, mWindowLayoutParams);
                        }

                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                        break;
                    case MotionEvent.ACTION_UP:
                        mStopX = (int) event.getRawX();
                        mStopY = (int) event.getRawY();
                        if (Math.abs(mStartX - mStopX) >= 5 || Math.abs(mStartY - mStopY) >= 5) {
                            mIsMove = true;
                            if (mFloatingContainer != null) {
                                mWidth = w;
                                // With a screen width of 1080 and a width of 300, a release after
                                // a last move at x 700 (more than 540) calls startScroll(700, 780,
                                // false), which moves toward the right edge.
                                if (mTouchCurrentX > (mScreenWidth / 2)) {
                                    startScroll(mStopX, mScreenWidth - mWidth, false);
                                } else {
                                    startScroll(mStopX, 0, true);
                                }
                            }
                        }
                        break;
                }
                // Returns false on finger down and after a tap, so the view still handles the tap
                // as a click; after a drag it returns true, the release is consumed and onClick
                // does not run.
                return mIsMove;
            }
        });

        // A tap on the overlay restores the page layout with the same steps as hideFloatingWindow,
        // but sends no reply to the page.
        floatingViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFloating = false;
                if (remoteUserIdList != null) {
                    for (int i = 0; i < remoteUserIdList.size(); i++) {
                        View remoteView = mRemoteViewList.get(remoteUserIdList.get(i));
                        mFloatingContainer.removeView(remoteView);
                        mContainer.addView(remoteView);
                    }
                }
                mFloatingContainer.removeView(mLocalView);
                mContainer.addView(mLocalView);
                mWindowManager.removeView(floatingViewLayout);
            }
        });

        callbackSucc(callback);
    }

    /**
     * Returns the overlay's views to mContainer in the same order they were moved: remote views,
     * then the local view, then the overlay is removed. When nothing is floating it replies
     * success without changing anything.
     */
    @UniJSMethod(uiThread = true)
    public void hideFloatingWindow(JSONObject opt, UniJSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!isFloating) {
            callbackSucc(callback);
            return;
        }
        isFloating = false;
        if (remoteUserIdList != null) {
            for (int i = 0; i < remoteUserIdList.size(); i++) {
                View remoteView = mRemoteViewList.get(remoteUserIdList.get(i));
                mFloatingContainer.removeView(remoteView);
                // Added again with their kept layout params, so each view returns to its earlier
                // rect but now sits above other children.
                mContainer.addView(remoteView);
            }
        }
        mFloatingContainer.removeView(mLocalView);
        mContainer.addView(mLocalView);
        mWindowManager.removeView(floatingViewLayout);
        callbackSucc(callback);
    }

    /**
     * Animates the overlay's x over 300 ms. The position comes from the animated fraction, not
     * from the animator's value: toward the left, x = start*(1-f), so start 200 at f 0.5 gives
     * 100. Toward the right, x = start + (screenWidth - start - width)*f; with start 700, screen
     * 1080 and width 300, f 0.5 gives 740.
     */
    private void startScroll(final int start, final int end, final boolean isLeft) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end).setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mWindowManager != null && floatingViewLayout != null) {
                    if (isLeft) {
                        mWindowLayoutParams.x = (int) (start * (1 - animation.getAnimatedFraction()));
                    } else {
                        mWindowLayoutParams.x = (int) (start + (mScreenWidth - start - mWidth) * animation.getAnimatedFraction());
                    }
                    // y is clamped on each frame before the layout is pushed, so the snap also
                    // keeps the window vertically on screen.
                    calculateHeight();
                    mWindowManager.updateViewLayout(floatingViewLayout, mWindowLayoutParams);
                }

            }
        });
        valueAnimator.start();
    }

    /**
     * 将悬浮窗的纵坐标限制在屏幕范围内
     */
    private void calculateHeight() {
        // Keeps y between 0 and screen height minus overlay height minus status bar height, the
        // last read from the system status_bar_height dimen. With a screen of 2340, a view of 600
        // and a status bar of 80, y stays within 0..1660.
        if (mWindowManager == null) {
            return;
        }

        int contentViewMeasuredHeight = floatingViewLayout.getHeight();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = getContext().getResources().getDimensionPixelSize(resourceId);

        if (mWindowLayoutParams.y < 0) {
            mWindowLayoutParams.y = 0;
        } else if (mWindowLayoutParams.y > screenHeight - contentViewMeasuredHeight - statusBarHeight) {
            mWindowLayoutParams.y = screenHeight - contentViewMeasuredHeight - statusBarHeight;
        }
    }

    /**
     * From Android M on, collects whichever of storage write, camera, audio and storage read are
     * not granted and requests them all in one call with request code 0x1000. It returns false
     * when it had to ask and true when everything is granted; below M it returns true.
     */
    private Boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions((Activity) getContext(), permissions.toArray(new String[0]), 0x1000);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Converts dip to pixels with the factor densityDpi/160 and truncates toward zero; at
     * densityDpi 440 the factor is 2.75, so 15 dip gives 41.25, which becomes 41.
     */
    public int dipToPix(int dip) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dip * density);
    }

    /**
     * Reply for a rejected request: an object with code and msg and no status field.
     */
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    /**
     * Uses code 110, the code used for missing parameters and for calls refused because isAuth is
     * false.
     */
    private void callbackParam(UniJSCallback callback, String msg) {
        callbackParam(callback, 110, msg);
    }

    /**
     * Reply with only a status field; the one-argument form below sends status true.
     */
    private void callbackSucc(UniJSCallback callback, Boolean isSucc) {
        JSONObject ret = new JSONObject();
        ret.put("status", isSucc);
        callback.invoke(ret);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true);
    }

    /**
     * Failure reply with the SDK's own code and message, in the same shape as callbackParam.
     */
    private void callbackFail(UniJSCallback callback, int code, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    /**
     * Uses code 911; in this component that code is sent when the floating window is already
     * shown.
     */
    private void callbackFail(UniJSCallback callback, String msg) {
        callbackFail(callback, 911, msg);
    }

}
