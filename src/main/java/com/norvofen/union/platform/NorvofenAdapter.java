/*
 * Base adapter that connects a game to one channel SDK: create picks the concrete subclass from
 * config, and the public init, login, pay, quit, extension and logout methods call protected hooks
 * that a subclass implements. Each hook's result code is translated into a listener code and sent
 * as a JSON string through listenerCallBack. Login chains platformLogin, then ltuserLogin on a
 * pooled thread, then antiAddictionQuery. Payment chains createLtOrder on a pooled thread, then
 * platformPay, reading fields that setCommon and pay collect in one shared map. Until init runs,
 * the activity, context, listener and config fields are null, and no codes reach the listener.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.fxlib.util.FJThread;
import com.fxlib.util.android.FAApk;
import com.norvofen.union.NorvofenListener;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK适配器抽象类
 */
public abstract class NorvofenAdapter {

  /**
   * Builds the adapter named by the access_platform config by capitalising its first letter and
   * loading com.norvofen.union.platform.Norvofen plus that name, so "foo" loads NorvofenFoo. Returns null
   * if the config is empty or the class cannot be found, cast or created without arguments.
   */
  public static NorvofenAdapter create(Context ctx) {
    String accessPlatform = PropertyUtil.getConfig(ctx, "access_platform", "");
    Log.d(TAG, "access_platform: " + accessPlatform);
    // The check also keeps substring(0, 1) from throwing on an empty name.
    if (!"".equals(accessPlatform)) {
      try {
        accessPlatform = accessPlatform.substring(0, 1).toUpperCase(Locale.getDefault()) + accessPlatform.substring(1);
        Class<?> c = Class.forName("com.norvofen.union.platform.Norvofen" + accessPlatform);
        return (NorvofenAdapter) c.newInstance();
      } catch (Exception e) {
        Log.e(TAG, "Exception: " + e.getMessage());
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * 初始化
   */
  protected abstract void init(DefaultCallback callback);

  /**
   * 渠道登录
   */
  protected abstract void platformLogin(DefaultCallback callback);

  /**
   * 切换账号
   */
  public abstract void switchAccount();

  /**
   * 在登录成功后，用于处理访问SDK服务器登录接口
   */
  protected abstract void ltuserLogin(DefaultCallback callback);
  
  /**
   * 查询防沉迷用户状态
   */
  protected void antiAddictionQuery(final DefaultCallback callback) {
    // The default reports code 1, so unless a subclass overrides this, every logged-in user gets
    // user_type 1 in antiAddictionHandler.
    callback.onCallback(1, "成年用户", null);
  }

  /**
   * 用户实名认证
   */
  protected void realNameRegister() {
    // The default only logs; antiAddictionHandler calls this for any query code other than 1 or 2.
    Log.d(TAG, "用户实名认证");
  }

  /**
   * 创建订单
   */
  protected abstract void createLtOrder(DefaultCallback callback);

  /**
   * 渠道支付
   */
  protected abstract void platformPay(DefaultCallback callback);

  protected static final String TAG = "NorvofenAdapter";

  /**
   * 平台类型
   */
  private String mAccessPlatform;
  /**
   * AppID
   */
  private String mLtAppId;
  /**
   * CHannelID
   */
  private String mLtChannelId;

  /**
   * 上下文、游戏核心Activity
   */
  private Activity mActivity;

  /**
   * 上下文、游戏整体的
   */
  private Context mAppContext;

  /**
   * 适配层回调
   */
  private NorvofenListener mListener;

  /**
   * Sdk是否全屏
   */
  private boolean isFullScreen = false;

  /**
   * Sdk是否横屏
   */
  private boolean isLandScape = false;

  /**
   * 调试模式
   */
  private boolean isDebug;
  
  /**
   * 登录过程等待进度条
   */
  private ProgressDialog mLoginDialog;

  /**
   * 支付信息
   */
  private Map<String, String> mPayInfo = new HashMap<String, String>();

  /**
   * 初始化
   */
  public final void init(final Activity act, final NorvofenListener listener, final boolean isFullScreen,
      final boolean isLandScape) {
    // Re-posts the whole call to the main thread and returns, so the body below only runs on the
    // UI thread that the debug toast needs.
    if (!FAApk.isUiThread()) {
      FAApk.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          init(act, listener, isFullScreen, isLandScape);
        }
      });
      return;
    }
    // These fields are assigned only here, so the getters return null and listenerCallBack drops
    // every code until init has run.
    mActivity = act;
    mAppContext = mActivity.getApplicationContext();
    mListener = listener;
    this.isFullScreen = isFullScreen;
    this.isLandScape = isLandScape;

    mAccessPlatform = PropertyUtil.getConfig(getAppContext(), "access_platform", "");
    mLtAppId = PropertyUtil.getConfig(getAppContext(), "lt_appid", "");
    mLtChannelId = PropertyUtil.getConfig(getAppContext(), "lt_channelid", "");
    // Only the exact lowercase string "true" enables debug mode, whereas the login-spinner flag
    // below is compared case-insensitively.
    isDebug = PropertyUtil.getConfig(getAppContext(), "norvofen_debug", "false").equals("true");
    if (isDebug) {
      printToast("LTSDK测试模式，上线前请修改", Toast.LENGTH_LONG);
    }

    // Hook result 10 becomes listener code 100; any other code, failures and cancels alike,
    // becomes 101.
    init(new DefaultCallback() {
      @Override
      public void onCallback(int code, String info, Object data) {
        switch (code) {
          case 10: // 成功
            listenerCallBack(100, info, null);
            break;
          default: // 失败
            listenerCallBack(101, info, null);
            break;
        }
      }
    });
  }

  /**
   * 登录
   */
  public final void login() {
    if (!FAApk.isUiThread()) {
      FAApk.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          login();
        }
      });
      return;
    }
    // A dialog left from an earlier login is closed and dropped first, so repeated calls do not
    // stack two spinners.
    if (mLoginDialog != null && mLoginDialog.isShowing()) {
      mLoginDialog.dismiss();
    }
    mLoginDialog = null;
    // The spinner is on by default; only a config value other than "true", in any letter case,
    // turns it off.
    if ("true".equalsIgnoreCase(PropertyUtil.getConfig(getAppContext(), "norvofen_showloginloading", "true"))) {
      mLoginDialog = new ProgressDialog(getActivity());
      mLoginDialog.setMessage("正在处理...");
      mLoginDialog.setCancelable(false);
      mLoginDialog.show();
      // 10秒后自动关闭等待进度条
      final ProgressDialog loginDialog = mLoginDialog;
      final Timer timer = new Timer();
      // Closes this login's dialog after 10 seconds even if login is still running, then ends its
      // thread. This also covers callback codes that never reach a dismiss.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          timer.cancel();
          if (loginDialog.isShowing()) {
            loginDialog.dismiss();
          }
        }
      }, 10 * 1000);
    }
    platformLogin(new DefaultCallback() {

      @Override
      public void onCallback(int code, String info, Object data) {
        Log.d(TAG, "渠道登录结果: code=" + code + ", info=" + info);
        // Channel code 10 continues to the server login, 12 becomes 112 and anything else 111; the
        // last two close the spinner because the chain stops there.
        switch (code) {
          case 10: // 成功
            // 成功，处理逻辑
            successHandler();
            break;
          case 12: // 取消
            listenerCallBack(112, info, null);
            if(mLoginDialog != null && mLoginDialog.isShowing()) {
              mLoginDialog.dismiss();
            }
            break;
          default: // 失败
            listenerCallBack(111, info, null);
            if(mLoginDialog != null && mLoginDialog.isShowing()) {
              mLoginDialog.dismiss();
            }
            break;
        }
      }

      /**
       * 登录成功后的处理
       */
      private void successHandler() {
        // 由于此方法通常会在主线程上执行，处理登录成功后的逻辑尽可能不阻塞主线程，避免ANR
        FJThread.getCachedPool().execute(new Runnable() {
          @Override
          public void run() {
            ltuserLogin(new DefaultCallback() {

              @Override
              public void onCallback(int code, String info, Object data) {
                Log.d(TAG, "ltuser_login: code=" + code + ", info=" + info);
                // Code 10 goes on to the anti-addiction query with the server data, and 11 and 12
                // report 111 and 112; any other code sends nothing and does not close the spinner.
                switch(code) {
                  case 10:
                    antiAddictionHandler(data);
                    break;
                  case 11:
                    listenerCallBack(111, info, null);
                    if(mLoginDialog != null && mLoginDialog.isShowing()) {
                      mLoginDialog.dismiss();
                    }
                    break;
                  case 12: // 取消
                    listenerCallBack(112, info, null);
                    if(mLoginDialog != null && mLoginDialog.isShowing()) {
                      mLoginDialog.dismiss();
                    }
                    break;
                  default:
                    break;
                }
              }
            });
          }
        });
      }
      
      /**
       * 防沉迷处理
       */
      private void antiAddictionHandler(final Object userdata) {
        antiAddictionQuery(new DefaultCallback() {
          @Override
          public void onCallback(int code, String info, Object antiAddictionData) {
            int user_type;
            // Query code 1 or 2 passes through as user_type; any other code is stored as 3 and
            // also starts real-name registration. For example, the default query gives 1, so
            // content.user_type becomes 1.
            switch(code) {
              case 1:
                user_type = 1;
                break;
              case 2:
                user_type = 2;
                break;
              default:
                user_type = 3;
                // 其他状态需要进行实名制验证
                realNameRegister();
                break;
            }
            try {
              // userdata must be the JSONObject that ltuserLogin passed with code 10 and must hold
              // a "content" object; a missing "content" throws JSONException, and the login is
              // reported as failed with 111.
              JSONObject info_json = (JSONObject)userdata;
              JSONObject info_content = info_json.getJSONObject("content");
              info_content.put("user_type", user_type);
              // user_type is written into the same object, so the listener gets the server data
              // plus that field as the data member of the 110 result.
              listenerCallBack(110, "登录成功", info_json.toString());
            } catch (JSONException e) {
              Log.e(TAG, "登录失败：" + e.getMessage());
              listenerCallBack(111, "登录失败", null);
            }
            // The spinner is closed after success and failure alike, which ends the login chain.
            if(mLoginDialog != null && mLoginDialog.isShowing()) {
              mLoginDialog.dismiss();
            }
          }
        });
        
      }
    });
  }

  /**
   * 设置公共信息
   */
  public void setCommon(Map<String, String> common) {
    // Common and per-payment fields share one map, so a key set here stays for every later payment
    // until pay or another setCommon overwrites it.
    mPayInfo.putAll(common);
    Log.d(TAG, "NorvofenInfo: " + mPayInfo.toString());
  }
  
  /**
   * 支付
   */
  public final void pay(final Map<String, String> payInfo) {
    // The confirmation dialog must be built on the UI thread, hence the re-post and return.
    if (!FAApk.isUiThread()) {
      FAApk.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          pay(payInfo);
        }
      });
      return;
    }
    // Fields from this call overwrite earlier ones of the same name and remain after the payment;
    // createLtOrder and platformPay read them through getNorvofenInfo.
    mPayInfo.putAll(payInfo);
    Log.d(TAG, "NorvofenInfo: " + mPayInfo.toString());
    // The confirmation dialog appears only when the config is exactly "true"; otherwise payment
    // starts at once.
    if ("true".equals(PropertyUtil.getConfig(getAppContext(), "norvofen_showpayconfirm", "false"))) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setCancelable(false);
      builder.setTitle("提示");
      // MoneyAmount is in cents and must be a numeric string: "650" gives 6.5, printed as 6.50.
      double valueDouble = Double.parseDouble(mPayInfo.get("MoneyAmount")) / 100.00;
      DecimalFormat formater = new DecimalFormat("0.00");
      String value = formater.format(valueDouble);
      String productName = mPayInfo.get("ProductName");
      builder.setMessage("花费￥" + value + "元购买“" + productName + "”？");
      builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          clickPay();
        }
      });
      // Cancelling only closes the dialog; no payment code reaches the listener.
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });
      builder.show();
    } else {
      clickPay();
    }

  }
  
  /**
   * 支付点击流程
   */
  protected void clickPay() {
    // Order creation runs on a pooled thread so the subclass may block on network work;
    // platformPay then runs on whatever thread createLtOrder calls back on.
    FJThread.getCachedPool().execute(new Runnable() {
      @Override
      public void run() {
        createLtOrder(new DefaultCallback() {
          @Override
          public void onCallback(int code, String info, Object data) {
            // Order result 10 starts the channel payment, 11 reports 141 and 12 reports 142; any
            // other code sends nothing.
            switch (code) {
              case 10: // 成功
                // 成功，处理逻辑
                successHandler();
                break;
              case 11: // 失败
                listenerCallBack(141, info, null);
                break;
              case 12: // 取消
                listenerCallBack(142, info, null);
                break;
            }
          }

          private void successHandler() {
            // 调用渠道支付接口
            platformPay(new DefaultCallback() {
              @Override
              public void onCallback(int code, String info, Object data) {
                // Payment results use 20-series codes: 20 becomes 140, 22 becomes 142, 23 becomes
                // 143, and every other code becomes 141.
                switch (code) {
                  case 20: // 成功
                    listenerCallBack(140, info, null);
                    break;
                  case 22: // 取消
                    listenerCallBack(142, info, null);
                    break;
                  case 23:
                    listenerCallBack(143, info, null);
                    break;
                  default: // 失败
                    listenerCallBack(141, info, null);
                    break;
                }
              }
            });
          }
        });

      }
    });
  }

  /**
   * 退出
   */
  public final void quit() {
    quit(new DefaultCallback() {
      @Override
      public void onCallback(int code, String info, Object data) {
        // 30 becomes 130, 32 becomes 132, 33 becomes 133 and anything else 131; with the default
        // quit hook the listener always gets 133.
        switch (code) {
          case 30: // 继续游戏
            listenerCallBack(130, info, null);
            break;
          case 32: // 退出游戏
            listenerCallBack(132, info, null);
            break;
          case 33: // 默认，由游戏自行处理退出
            listenerCallBack(133, info, null);
            break;
          default: // 失败
            listenerCallBack(131, info, null);
            break;
        }
      }
    });
  }

  /**
   * 退出。应避免阻塞主线程
   * 若用到悬浮框，应当在callback中实现继续游戏（30）和退出游戏（32）的逻辑，以及更多（33）的业务逻辑，由SDK自动回调游戏相应方法
   */
  protected void quit(final DefaultCallback callback) {
    // 游戏内退出
    callback.onCallback(33, "自定义退出", null);
  }

  /**
   * 显示工具条
   */
  public void showToolbar() {

  }

  /**
   * 隐藏工具条
   */
  public void hideToolbar() {

  }

  public void onResume(Activity act) {
  }

  public void onPause() {
  }

  public void onStart() {
  }

  public void onRestart() {
  }

  public void onStop() {
  }

  public void onNewIntent(Intent intent) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onDestroy() {
    // After this call getNorvofenInfo() returns null.
    if (mPayInfo != null) {
      mPayInfo.clear();
      mPayInfo = null;
    }
  }

  /**
   * 平台账号切换，通知上一层
   */
  protected final void platformAccountSwitch(String content) {
    Log.d(TAG, "platformAccountSwitch()");
    // Channel account switches are reported with code 120, the content as info text and empty
    // data.
    listenerCallBack(120, content, null);
  }

  // 常用方法
  protected final void printToast(String toast) {
    printToast(toast, Toast.LENGTH_LONG);
  }

  /**
   * 打印吐司
   * 
   * @param duration 设置时常
   */
  protected final void printToast(final String toast, final int duration) {
    // Nothing is shown before init sets the activity, or for a null or empty message.
    if (mActivity != null && toast != null && !"".equals(toast)) {
      if (!FAApk.isUiThread()) {
        FAApk.getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            printToast(toast, duration);
          }
        });
        return;
      }
      Toast.makeText(mActivity, toast, duration).show();
    }
  }

  /**
   * 回调上一层处理
   */
  protected void listenerCallBack(int callbackCode, String localMessage,
      String serverMessage) {
    if (mListener != null) {
      // Null or empty data becomes {}, and any other data is appended verbatim, so serverMessage
      // must already be JSON text; a null info is sent as the string "null". Example: code 112
      // with info "cancel" and no data sends {"code":112,"info":"cancel","data":{}}.
      if (serverMessage == null || serverMessage.equals("")) {
        serverMessage = "{}";
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("{");
      buffer.append("\"code\":").append(callbackCode);
      buffer.append(",").append("\"info\":").append(JSONObject.quote(String.valueOf(localMessage)));
      buffer.append(",").append("\"data\":").append(serverMessage);
      buffer.append("}");
      // The listener is called on the calling thread; no switch to the UI thread happens here.
      mListener.onCallBack(buffer.toString());
    }
  }

  /**
   * 拓展接口
   */
  public final void extension(final String action, final String args) {
    extension(action, args, new DefaultCallback() {
      @Override
      public void onCallback(int code, String info, Object data) {
        // The cast means data must be a String or null; 10, 11 and 12 become 160, 161 and 162, and
        // other codes send nothing. The default hook below never calls back, so nothing reaches
        // the listener unless a subclass overrides it.
        switch (code) {
          case 10: // 成功
            listenerCallBack(160, info, (String) data);
            break;
          case 11: // 失败
            listenerCallBack(161, info, (String) data);
            break;
          case 12: // 取消
            listenerCallBack(162, info, (String) data);
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * 拓展接口，需要实现回调
   * 
   * @param action 执行参数
   * @param args 参数
   */
  protected void extension(final String action, final String args, final DefaultCallback callback) {
    Log.i(TAG, "执行拓展接口：" + action + "|" + args);
    // 此处仅用于辅助调试，正确做法是覆写此方法以实现拓展功能
  }

  /**
   * 用户注销
   */
  public final void logout() {
    logout(new DefaultCallback() {
      @Override
      public void onCallback(int code, String info, Object data) {
        // 10 becomes 150 and 11 becomes 151; the default hook reports 10, so logout sends 150
        // unless it is overridden.
        switch (code) {
          case 10:
            listenerCallBack(150, info, null);
            break;
          case 11:
            listenerCallBack(151, info, null);
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * 用户注销
   */
  protected void logout(final DefaultCallback callback) {
    callback.onCallback(10, "注销成功", null);
  }

  protected Activity getActivity() {
    return mActivity;
  }

  protected Context getAppContext() {
    return mAppContext;
  }

  protected boolean isFullScreen() {
    return isFullScreen;
  }

  protected boolean isLandScape() {
    return isLandScape;
  }

  /**
   * Returns the live shared map rather than a copy, so changes made through it carry into later
   * payments.
   */
  protected Map<String, String> getNorvofenInfo() {
    return mPayInfo;
  }
  
  protected String getAccessPlatform() {
    return mAccessPlatform;
  }

  protected String getLtAppId() {
    return mLtAppId;
  }

  protected String getLtChannelId() {
    return mLtChannelId;
  }
  
  public boolean isDebug() {
    return isDebug;
  }

}
