/*
 * Connects the host's NorvofenAdapter steps to the UC game SDK and a backend over HTTP. init
 * registers a logout listener and starts the SDK with ids read from config. platformLogin then
 * gets an SDK session id, and ltuserLogin trades it at the backend for a backend user id.
 * createLtOrder gets a backend order id, which platformPay hands to the SDK with the amount. The
 * fields mSid, mLtUserId, mLtOrderId and mGameId carry state between steps, so the calls must run
 * in that order; float-button helpers re-post themselves to the main thread when called from
 * elsewhere.
 */
package com.norvofen.union.platform;

import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.fxlib.util.FJHttp;
import com.fxlib.util.android.FAApk;
import com.fxlib.util.android.FADevice;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NorvofenUc extends NorvofenAdapter {
    /**
     * Backend endpoint that ltuserLogin posts the SDK session id to.
     */
    private final static String NORVOFEN_LOGIN_URL = "https://netuser.example/user/platlogin";
    /**
     * Backend endpoint that createLtOrder posts to for a new order id.
     */
    private final static String NORVOFEN_ORDER_URL = "https://netuser.example/order/allplat";
    /**
     * Given to the SDK as the payment notify URL in platformPay.
     */
    private final static String NORVOFEN_CALLBACK_URL = "https://netuser.example/charge_uc/notify";

    /**
     * Set only after a successful SDK login; ltuserLogin refuses to run while it is null.
     */
    private String mSid;

    /**
     * Backend user id; null means no backend login, and createLtOrder refuses to run then. The
     * logout listener, switchAccount and logout all clear it.
     */
    private String mLtUserId;
    /**
     * Platform uid taken from the backend login response; it is only logged.
     */
    private String mUcid;
    /**
     * Written by createLtOrder and read by platformPay, so an order must be created before paying.
     */
    private String mLtOrderId;

    /**
     * Both ids come from config in init and default to 0; ltuserLogin rejects a game id of 0.
     */
    private int mCpId = 0;
    private int mGameId = 0;

    /**
     * Becomes true only when the SDK init callback reports code 0; platformLogin checks it.
     */
    private boolean isInitSuccess;

    /**
     * Lets setCommon report the zone and role once per backend login; ltuserLogin resets it.
     */
    private boolean hasSetCommon = false;

    @Override
    protected void init(final DefaultCallback callback) {
        try {
            // The listener is registered before initSDK. Status -10 reruns init with the same
            // callback, -11 starts login(), and 0 clears the backend user id and removes the float
            // button.
            UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {

                @Override
                public void callback(int statuscode, String msg) {
                    if (statuscode == -10) {
                        init(callback);
                    }

                    if (statuscode == -11) {
                        login();
                    }

                    if (statuscode == 0) {
                        mLtUserId = null;
                        ucSdkDestoryFloatButton();
                    }

                }
            });
        } catch (UCCallbackListenerNullException e) {
            // A failure to register is only logged, and init goes on to start the SDK.
            e.printStackTrace();
        }

        // These parses are outside any try, so a non-numeric config value throws
        // NumberFormatException to the caller before the SDK is started.
        mCpId = Integer.parseInt(PropertyUtil.getConfig(getAppContext(), "uc_cpid", "0"));
        mGameId = Integer.parseInt(PropertyUtil.getConfig(getAppContext(), "uc_gameid", "0"));

        try {
            /**
             * SDK初始化时必须设置的相关游戏参数
             */
            GameParamInfo gpi = new GameParamInfo();
            gpi.setCpId(mCpId);
            gpi.setGameId(mGameId);
            // The server id is always 0 here.
            gpi.setServerId(0);

            gpi.setFeatureSwitch(new FeatureSwitch(true, false));

            // isLandScape() decides the SDK orientation, which is set before initSDK.
            UCOrientation orientation = isLandScape() ? UCOrientation.LANDSCAPE : UCOrientation.PORTRAIT;
            UCGameSDK.defaultSDK().setOrientation(orientation);

            /**
             * 是否使用悬浮按钮方式启动sdk登录界面
             */
            UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);

            // The result arrives later in this listener: code 0 sets isInitSuccess and reports 10,
            // and any other code reports 11.
            UCGameSDK.defaultSDK().initSDK(getActivity(), UCLogLevel.DEBUG, false, gpi, new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {
                    switch (code) {
                        case 0:
                            isInitSuccess = true;
                            callback.onCallback(10, "初始化成功", null);
                            break;
                        default:
                            callback.onCallback(11, "初始化失败", null);
                            break;
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void platformLogin(final DefaultCallback callback) {
        if (isInitSuccess) {
            try {
                // On code 0 it reads the session id, creates and then shows the float button, and
                // reports 10. Code -10 reports the not-initialized message, and all other codes
                // report a login failure.
                UCGameSDK.defaultSDK().login(getActivity(), new UCCallbackListener<String>() {

                    @Override
                    public void callback(int code, String msg) {

                        if (code == 0) {
                            mSid = UCGameSDK.defaultSDK().getSid();
                            ucSdkCreateFloatButton();
                            ucSdkShowFloatButton();
                            callback.onCallback(10, "登录成功", null);
                        }
                        else if (code == -10) {
                            callback.onCallback(11, "未初始化", null);
                        }
                        else {
                            callback.onCallback(11, "登录失败", null);
                        }
                    }
                });
            }
            catch (Exception e) {
                // Covers exceptions thrown by the login call itself, not by the listener.
                e.printStackTrace();
                callback.onCallback(11, "登录失败", null);
            }
        }
        else {
            callback.onCallback(11, "未初始化", null);
        }
    }

    @Override
    protected void ltuserLogin(final DefaultCallback callback) {
        // Needs both a session id and a non-zero game id; otherwise it asks the caller to log in
        // first.
        if (mSid != null && mGameId != 0) {
            try {
                // plat_data is sent as a JSON string nested inside the form fields.
                JSONObject platData = new JSONObject();
                platData.put("version", "1");
                platData.put("game_id", mGameId);
                platData.put("sid", mSid);

                HashMap<String, String> request = new HashMap<String, String>();
                request.put("app_id", getLtAppId());
                request.put("channel_id", getLtChannelId());
                request.put("uuid", FADevice.getUUID(getAppContext()));
                request.put("plat_type", getAccessPlatform());
                request.put("plat_data", platData.toString());

                String userData = FJHttp.request(NORVOFEN_LOGIN_URL, request, "post");

                // A body that is not JSON, or a missing status, content or platform_data key,
                // throws here and ends up in the catch block.
                JSONObject userJson = new JSONObject(userData);

                int status = userJson.getInt("status");

                // Only status 1 counts as success.
                switch (status) {
                    case 1:
                        mLtUserId = userJson.getJSONObject("content").getString("uid");
                        mUcid = userJson.getJSONObject("platform_data").getString("platform_uid");
                        // platform_data is removed before userJson goes to the callback, so
                        // callers see the backend content but not the platform uid.
                        userJson.remove("platform_data");

                        Log.d(TAG, "星河用户ID: " + mLtUserId);
                        Log.d(TAG, "UC用户ID: " + mUcid);

                        // Reset so that the next setCommon reports the role again for this new
                        // login.
                        hasSetCommon = false;

                        callback.onCallback(10, "登录成功", userJson);
                        break;
                    default:
                        callback.onCallback(11, "登录失败", null);
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                callback.onCallback(11, "登录失败，Exception: " + e.getMessage(), null);
            }
        }
        else {
            callback.onCallback(11, "请先登录", null);
        }
    }

    @Override
    public void setCommon(Map<String, String> common) {
        // The super call runs on every call; the SDK reporting below runs only on the first call
        // after a backend login.
        super.setCommon(common);

        if (!hasSetCommon) {
            hasSetCommon = true;

            // Passes the instance alias as the zone, followed by role id and role name.
            UCGameSDK.defaultSDK().notifyZone(getNorvofenInfo().get("LtInstantAlias"),
                    getNorvofenInfo().get("RoleId"), getNorvofenInfo().get("RoleName"));

            try {
                // LtInstantId is sent as zoneId and LtInstantAlias as zoneName, next to the role
                // fields.
                JSONObject jsonExData = new JSONObject();
                jsonExData.put("roleId", getNorvofenInfo().get("RoleId"));
                jsonExData.put("roleName", getNorvofenInfo().get("RoleName"));
                jsonExData.put("roleLevel", getNorvofenInfo().get("RoleLevel"));
                jsonExData.put("zoneId", getNorvofenInfo().get("LtInstantId"));
                jsonExData.put("zoneName", getNorvofenInfo().get("LtInstantAlias"));

                UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);

                Log.d(TAG, "提交游戏扩展数据：" + jsonExData.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void switchAccount() {
        // A logout exception is swallowed, so the user id is still cleared and login restarts
        // either way.
        try {
            UCGameSDK.defaultSDK().logout();
        }
        catch (UCCallbackListenerNullException e) {}

        mLtUserId = null;

        login();
    }

    @Override
    protected void logout(DefaultCallback callback) {
        try {
            // If logout throws, mLtUserId is kept and super.logout is skipped, so the callback is
            // never invoked.
            UCGameSDK.defaultSDK().logout();
            mLtUserId = null;
            super.logout(callback);
        }
        catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void quit(final DefaultCallback callback) {
        // Off the main thread, the exit dialog is re-posted to the UI thread through the
        // no-argument quit().
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    quit();
                }
            });
        }
        else {
            // Code -703 reports 32. Code -702 removes the float button, reports 30, finishes the
            // activity and ends the process with System.exit(0). Any other code produces no
            // callback.
            UCGameSDK.defaultSDK().exitSDK(getActivity(), new UCCallbackListener<String>() {
                @Override
                public void callback(int code, String msg) {
                    if(-703 == code){
                        callback.onCallback(32, "退出取消", null);
                    }else if(-702 == code){
                        ucSdkDestoryFloatButton();
                        callback.onCallback(30, "退出成功", null);
                        getActivity().finish();
                        System.exit(0);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The float button is removed before the adapter's own teardown.
        UCGameSDK.defaultSDK().destoryFloatButton(getActivity());
        super.onDestroy();
    }

    @Override
    protected void createLtOrder(final DefaultCallback callback) {
        // createLtOrder needs a prior ltuserLogin, because that is where mLtUserId is set.
        if (mLtUserId == null) {
            callback.onCallback(11, "请先登录", null);
        }
        else {
            try {
                JSONObject platData = new JSONObject();
                platData.put("version", "1");

                HashMap<String, String> request = new HashMap<String, String>();
                request.put("userid", mLtUserId);
                request.put("appId", getNorvofenInfo().get("LtAppId"));
                request.put("instantid", getNorvofenInfo().get("LtInstantId"));
                request.put("reserve", getNorvofenInfo().get("LtReserve"));
                request.put("plat_type", getAccessPlatform());
                request.put("plat_data", platData.toString());

                String rdata = FJHttp.request(NORVOFEN_ORDER_URL, request, "post");

                // A missing orderId throws into the catch block; an empty one falls into the
                // failure branch below.
                mLtOrderId = new JSONObject(rdata).getString("orderId");

                Log.d(TAG, "OrderId: " + mLtOrderId);

                if (mLtOrderId != null && mLtOrderId.length() > 0) {
                    callback.onCallback(10, "订单创建成功", null);
                }
                else {
                    callback.onCallback(11, "订单创建失败, orderid=0", null);
                }
            }
            catch (Exception e) {
                callback.onCallback(11, "订单创建失败，Exception: " + e.getMessage(), null);
            }
        }
    }

    @Override
    protected void platformPay(final DefaultCallback callback) {
        PaymentInfo pInfo = new PaymentInfo();
        // Custom info is the game id and order id joined by a comma; for example, game id 123 and
        // order "A9" give "123,A9".
        pInfo.setCustomInfo(mGameId + "," + mLtOrderId);
        pInfo.setTransactionNumCP(mLtOrderId);
        pInfo.setRoleId(getNorvofenInfo().get("RoleId"));
        pInfo.setRoleName(getNorvofenInfo().get("RoleName"));
        pInfo.setGrade(getNorvofenInfo().get("RoleLevel"));
        pInfo.setNotifyUrl(NORVOFEN_CALLBACK_URL);

        // MoneyAmount is divided by 100, so "650" becomes 6.5. A null or non-numeric value throws
        // before any try block.
        float money = Float.parseFloat(getNorvofenInfo().get("MoneyAmount")) / 100;

        // In debug mode the amount is always replaced with 0.1.
        if (isDebug()) {
            money = 0.1f;
        }

        pInfo.setAmount(money);

        try {
            // Status -10 maps to 21 with the not-initialized message, 0 to 20, -500 to 22, and
            // anything else to 21.
            UCGameSDK.defaultSDK().pay(getAppContext(), pInfo, new UCCallbackListener<OrderInfo>() {

                @Override
                public void callback(int statuscode, OrderInfo orderInfo) {
                    if (statuscode == -10) {
                        callback.onCallback(21, "未初始化", null);
                    }
                    else if (statuscode == 0) {
                        callback.onCallback(20, "充值成功", null);
                    }
                    else if (statuscode == -500){
                        callback.onCallback(22, "充值取消", null);
                    }
                    else {
                        callback.onCallback(21, "充值失败", null);
                    }
                }
            });
        }
        catch (UCCallbackListenerNullException e) {
            // Only the listener-null exception is caught here, and it is reported as a payment
            // failure with its message.
            callback.onCallback(21, "充值失败，" + e.getMessage(), null);
        }
    }

    /**
     * Off the UI thread, the method posts itself to the main handler and returns, so the SDK call
     * always runs on the UI thread. The SDK listener is empty, so the creation result is ignored.
     */
    private void ucSdkCreateFloatButton(){
        if(!FAApk.isUiThread()){
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ucSdkCreateFloatButton();
                }
            });
        }else{
            try {
                UCGameSDK.defaultSDK().createFloatButton(getActivity(), new UCCallbackListener<String>() {
                    @Override
                    public void callback(int statuscode, String data) {

                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same re-post pattern as ucSdkCreateFloatButton; platformLogin calls it right after
     * creation.
     */
    private void ucSdkShowFloatButton(){
        if(!FAApk.isUiThread()){
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ucSdkShowFloatButton();
                }
            });
        }else{
            try {
                /**
                 * 显示浮标的接口
                 * 参2，浮标显示的X坐标
                 * 参3，浮标显示的Y坐标
                 * 参4，是否靠边缘隐藏
                 */
                UCGameSDK.defaultSDK().showFloatButton(getActivity(), 100, 50, true);
            }catch (UCCallbackListenerNullException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same re-post pattern; it is called from the logout listener and from the exit
     * callback.
     */
    private void ucSdkDestoryFloatButton(){
        if(!FAApk.isUiThread()){
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ucSdkDestoryFloatButton();
                }
            });
        }else{
            UCGameSDK.defaultSDK().destoryFloatButton(getActivity());
        }
    }
}
