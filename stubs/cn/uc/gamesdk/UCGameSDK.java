/*
 * Stand-in for the UC platform's game SDK (a sign-in and billing service, not rebuilt here): it only lets
 * the adapter's code run. Billing answers unpaid unless a test's own call says otherwise.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

import org.json.JSONObject;

public class UCGameSDK {
    private static final UCGameSDK SDK = new UCGameSDK();

    private boolean initialized;
    private String sid;
    private boolean paidForTest;
    private boolean loginClosedForTest;
    private UCCallbackListener<String> logoutNotifyListener;

    private UCOrientation orientation;
    private UCLoginFaceType loginFaceType;
    private String zoneName;
    private String roleId;
    private String roleName;
    private String extendDataType;
    private JSONObject extendData;
    private Activity floatButtonActivity;
    private UCCallbackListener<String> floatButtonListener;
    private boolean floatButtonShown;
    private int floatButtonX;
    private int floatButtonY;
    private boolean floatButtonEdgeHidden;

    public static UCGameSDK defaultSDK() {
        return SDK;
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException();
        }
        logoutNotifyListener = listener;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    public void setLoginUISwitch(UCLoginFaceType loginFaceType) {
        this.loginFaceType = loginFaceType;
    }

    /** Answers 0 when the game id is positive, otherwise a negative code. */
    public void initSDK(Context context, UCLogLevel logLevel, boolean debugMode, GameParamInfo gameParams,
            UCCallbackListener<String> listener) {
        initialized = gameParams.getGameId() > 0;
        listener.callback(initialized ? 0 : -100, initialized ? "初始化成功" : "初始化失败");
    }

    /**
     * Answers -10 before a successful init, -1 when the player closed the login screen; otherwise starts a
     * new session and answers 0.
     */
    public void login(Activity activity, UCCallbackListener<String> listener) {
        if (!initialized) {
            listener.callback(-10, "未初始化");
            return;
        }
        if (loginClosedForTest) {
            listener.callback(-1, "登录界面已关闭");
            return;
        }
        sid = UUID.randomUUID().toString();
        listener.callback(0, "登录成功");
    }

    public String getSid() {
        return sid;
    }

    /** Ends the session and tells the logout listener 0. */
    public void logout() throws UCCallbackListenerNullException {
        if (logoutNotifyListener == null) {
            throw new UCCallbackListenerNullException();
        }
        sid = null;
        logoutNotifyListener.callback(0, "注销成功");
    }

    /** Answers -10 before init, otherwise unpaid (-500); paid (0) only after answerPaidForTest(true). */
    public void pay(Context context, PaymentInfo payment, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException();
        }
        if (!initialized) {
            listener.callback(-10, null);
        } else if (paidForTest) {
            listener.callback(0, new OrderInfo());
        } else {
            listener.callback(-500, null);
        }
    }

    /** For a test's own call only. */
    public void answerPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** For a test's own call only: the player closes the login screen instead of logging in. */
    public void closeLoginForTest(boolean closed) {
        loginClosedForTest = closed;
    }

    /** A dialog with two buttons: stay answers -703, leave answers -702. */
    public void exitSDK(Activity activity, final UCCallbackListener<String> listener) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.callback(-703, "继续游戏");
                    }
                })
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.callback(-702, "退出游戏");
                    }
                })
                .show();
    }

    public void notifyZone(String zoneName, String roleId, String roleName) {
        this.zoneName = zoneName;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public void submitExtendData(String type, JSONObject data) {
        extendDataType = type;
        extendData = data;
    }

    public JSONObject getExtendData() {
        return extendData;
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener) {
        floatButtonActivity = activity;
        floatButtonListener = listener;
    }

    public void showFloatButton(Activity activity, int x, int y, boolean edgeHidden)
            throws UCCallbackListenerNullException {
        floatButtonActivity = activity;
        floatButtonX = x;
        floatButtonY = y;
        floatButtonEdgeHidden = edgeHidden;
        floatButtonShown = true;
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonActivity = null;
        floatButtonListener = null;
        floatButtonShown = false;
    }

    public boolean isFloatButtonShown() {
        return floatButtonShown;
    }
}
