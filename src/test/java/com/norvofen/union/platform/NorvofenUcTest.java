/*
 * Tests NorvofenUc through NorvofenAdapter under Robolectric, using the shipped config, a plain
 * Activity and a fresh UnionServer for each test. Listener results are queued, and next() pumps
 * the main looper until one arrives and parses it. PropertyUtil's config and the UCGameSDK
 * singleton outlive a single test, so setConfig records every original value and tearDown restores
 * it, along with the SDK's two test flags. The codes checked are 100 and 101 for init, 110 and 111
 * for login, 140, 141 and 142 for pay, 150 for logout and 132 for staying at quit.
 */
package com.norvofen.union.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import com.norvofen.union.server.UnionServer;
import com.norvofen.union.util.PropertyUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs as a game joins them: the shipped config, an Activity, the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NorvofenUcTest {
  /**
   * A blocking queue, so results delivered on any thread can be polled from the test thread.
   */
  private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();
  /**
   * Each changed key mapped to its value before the test began.
   */
  private final Map<String, String> changedConfig = new HashMap<String, String>();
  private UnionServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    server = UnionServer.start();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
    // The SDK is one instance for the whole process, so a flag left set would change the next
    // test's login or pay.
    UCGameSDK.defaultSDK().answerPaidForTest(false);
    UCGameSDK.defaultSDK().closeLoginForTest(false);
    for (Map.Entry<String, String> e : changedConfig.entrySet()) {
      config().setProperty(e.getKey(), e.getValue());
    }
  }

  /** PropertyUtil keeps the config for the whole process; a test changes it there, restored after. */
  private void setConfig(String key, String value) throws Exception {
    // putIfAbsent keeps the first original, so a key set twice in one test is restored to its
    // value from before the test, not to the one in between.
    changedConfig.putIfAbsent(key, config().getProperty(key));
    config().setProperty(key, value);
  }

  private Properties config() throws Exception {
    // The result is discarded; the call is made only for its effect on the kept config before the
    // field is read.
    PropertyUtil.getConfig(activity, "access_platform", "");
    Field field = PropertyUtil.class.getDeclaredField("mConfigTxt");
    field.setAccessible(true);
    // The field's own Properties object is returned, so setProperty on it changes what the adapter
    // reads next.
    return (Properties) field.get(null);
  }

  /**
   * Waits up to 10 seconds; each round idles the main looper so posted work runs, then waits up to
   * 10 ms for a message. The return after fail() is never reached.
   */
  private JSONObject next() throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      String message = messages.poll(10, TimeUnit.MILLISECONDS);
      if (message != null) {
        return new JSONObject(message);
      }
    }
    fail("no message on the listener");
    return null;
  }

  private NorvofenAdapter initialised() throws Exception {
    NorvofenAdapter adapter = NorvofenAdapter.create(activity);
    adapter.init(activity, messages::add, false, true);
    // Every test that starts from here needs init to have answered 100 first.
    assertEquals(100, next().getInt("code"));
    return adapter;
  }

  private NorvofenAdapter loggedIn() throws Exception {
    NorvofenAdapter adapter = initialised();
    adapter.login();
    // A 110 means the SDK login and the server's platlogin both succeeded.
    assertEquals(110, next().getInt("code"));
    return adapter;
  }

  /**
   * Carries no LtReserve, so pay is tested here without that key.
   */
  private static Map<String, String> item(String moneyAmount) {
    Map<String, String> item = new HashMap<String, String>();
    item.put("MoneyAmount", moneyAmount);
    item.put("ProductName", "月卡");
    return item;
  }

  @Test
  public void createPicksTheAdapterOfTheConfig() throws Exception {
    // The shipped access_platform picks NorvofenUc, a missing key falls back to the default, and
    // an empty platform gives no adapter.
    assertTrue(NorvofenAdapter.create(activity) instanceof NorvofenUc);
    assertEquals("fallback", PropertyUtil.getConfig(activity, "no_such_key", "fallback"));
    setConfig("access_platform", "");
    assertNull(NorvofenAdapter.create(activity));
  }

  @Test
  public void initAnswers100() throws Exception {
    initialised();
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void initFailsOnZeroGameIdAndDebugShowsToast() throws Exception {
    // With a game id of 0, UCGameSDK.initSDK fails (it needs an id above 0), which gives 101. The
    // later login then meets an SDK that is not initialised, which answers -10 and so gives 111.
    setConfig("uc_gameid", "0");
    setConfig("norvofen_debug", "true");
    NorvofenAdapter adapter = NorvofenAdapter.create(activity);
    adapter.init(activity, messages::add, false, false);
    assertEquals(101, next().getInt("code"));
    assertEquals("LTSDK测试模式，上线前请修改", ShadowToast.getTextOfLatestToast());
    adapter.login();
    assertEquals(111, next().getInt("code"));
  }

  @Test
  public void loginAnswers110WithTheServersUser() throws Exception {
    NorvofenAdapter adapter = initialised();
    adapter.login();
    Dialog loading = ShadowDialog.getLatestDialog();
    // The loading dialog must be caught here, before next() idles the looper and the login
    // completes.
    assertTrue(loading instanceof ProgressDialog && loading.isShowing());
    JSONObject result = next();
    assertEquals(110, result.getInt("code"));
    JSONObject data = result.getJSONObject("data");
    assertEquals(1, data.getInt("status"));
    // The uid is the server's, a decimal number counted from 10001.
    assertTrue(data.getJSONObject("content").getString("uid").matches("\\d+"));
    assertEquals(1, data.getJSONObject("content").getInt("user_type"));
    // The server's platform_data is not passed on to the game.
    assertFalse(data.has("platform_data"));
    // The pool thread closes the dialog just after the message; wait for it, well before the timer.
    for (long deadline = System.currentTimeMillis() + 2000;
        loading.isShowing() && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(loading.isShowing());
    // A successful login also leaves the float button shown.
    assertTrue(UCGameSDK.defaultSDK().isFloatButtonShown());
  }

  @Test
  public void loginClosedByThePlayerOrRefusedByTheServerAnswers111() throws Exception {
    NorvofenAdapter adapter = initialised();
    // UCGameSDK.login answers -1 while the login is closed, which gives 111.
    UCGameSDK.defaultSDK().closeLoginForTest(true);
    adapter.login();
    assertEquals(111, next().getInt("code"));
    UCGameSDK.defaultSDK().closeLoginForTest(false);
    // The SDK login now succeeds, but the server request is refused on loopback, since stop()
    // leaves the proxy settings in place; that also gives 111.
    server.stop();
    adapter.login();
    assertEquals(111, next().getInt("code"));
  }

  @Test
  public void setCommonSubmitsTheRoleOncePerLogin() throws Exception {
    NorvofenAdapter adapter = loggedIn();
    Map<String, String> role = new HashMap<String, String>();
    role.put("RoleName", "青云");
    role.put("LtInstantId", "3");
    // RoleName is submitted as roleName and LtInstantId as zoneId.
    adapter.setCommon(role);
    JSONObject submitted = UCGameSDK.defaultSDK().getExtendData();
    assertEquals("青云", submitted.getString("roleName"));
    assertEquals("3", submitted.getString("zoneId"));
    role.put("RoleName", "白露");
    adapter.setCommon(role);
    // A second setCommon within the same login does not submit again, so the first name stays.
    assertEquals("青云", UCGameSDK.defaultSDK().getExtendData().getString("roleName"));
    // A new login allows one more submission, which the next setCommon makes with the changed
    // name.
    adapter.login();
    assertEquals(110, next().getInt("code"));
    adapter.setCommon(role);
    assertEquals("白露", UCGameSDK.defaultSDK().getExtendData().getString("roleName"));
  }

  @Test
  public void payReachesTheUnpaidBillingWithTheServersOrder() throws Exception {
    NorvofenAdapter adapter = loggedIn();
    // The server issues an order for the logged-in uid, and the SDK answers unpaid (-500), which
    // reaches the game as 142.
    adapter.pay(item("600"));
    JSONObject result = next();
    assertEquals(142, result.getInt("code"));
    assertEquals("充值取消", result.getString("info"));
  }

  @Test
  public void payConfirmsInYuanAndNeedsLogin() throws Exception {
    setConfig("norvofen_showpayconfirm", "true");
    NorvofenAdapter adapter = initialised();
    adapter.pay(item("1999"));
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // The amount 1999 is shown as ￥19.99 with the product name, so MoneyAmount is in hundredths of
    // a yuan.
    assertEquals("花费￥19.99元购买“月卡”？", shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    JSONObject result = next();
    // Confirming while not logged in is refused with 141 instead of reaching billing.
    assertEquals(141, result.getInt("code"));
    assertEquals("请先登录", result.getString("info"));
  }

  @Test
  public void payAnswers140WhenPaid() throws Exception {
    NorvofenAdapter adapter = loggedIn();
    // With this flag the SDK answers paid (0), which gives 140.
    UCGameSDK.defaultSDK().answerPaidForTest(true);
    adapter.pay(item("600"));
    assertEquals(140, next().getInt("code"));
  }

  @Test
  public void switchAccountLogsInAgain() throws Exception {
    NorvofenAdapter adapter = loggedIn();
    adapter.switchAccount();
    // Switching accounts runs a new login, which answers 110.
    assertEquals(110, next().getInt("code"));
  }

  @Test
  public void logoutAnswers150AndForgetsTheUser() throws Exception {
    NorvofenAdapter adapter = loggedIn();
    adapter.logout();
    assertEquals(150, next().getInt("code"));
    // The same pay that succeeds after login is refused with 141 once logged out, which shows the
    // user was forgotten.
    adapter.pay(item("600"));
    JSONObject result = next();
    assertEquals(141, result.getInt("code"));
    assertEquals("请先登录", result.getString("info"));
  }

  @Test
  public void quitStayingAnswers132() throws Exception {
    NorvofenAdapter adapter = initialised();
    adapter.quit();
    // The positive button is the stay choice, which answers -703 in UCGameSDK and reaches the game
    // as 132.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(132, next().getInt("code"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void onDestroyDropsTheFloatButtonAndTheInfo() throws Exception {
    NorvofenAdapter adapter = loggedIn();
    adapter.onDestroy();
    assertFalse(UCGameSDK.defaultSDK().isFloatButtonShown());
    // onDestroy both removes the float button and clears the adapter's info.
    assertNull(adapter.getNorvofenInfo());
  }

  @Test
  public void extensionOnlyLogs() throws Exception {
    NorvofenAdapter adapter = initialised();
    adapter.extension("share", "{}");
    // Idling first ensures that any posted result would already be queued before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(messages.isEmpty());
    assertTrue(ShadowLog.getLogsForTag(NorvofenAdapter.TAG).stream()
        .anyMatch(log -> log.msg.equals("执行拓展接口：share|{}")));
  }

  @Test
  public void listenerQuotesInfoAndDefaultsData() throws Exception {
    NorvofenAdapter adapter = initialised();
    // The quotes in info are escaped in the JSON, and both null and empty data become an empty
    // object, as the next call shows.
    adapter.listenerCallBack(160, "say \"hi\"", null);
    assertEquals("{\"code\":160,\"info\":\"say \\\"hi\\\"\",\"data\":{}}", messages.poll());
    adapter.listenerCallBack(161, "x", "");
    assertEquals("{\"code\":161,\"info\":\"x\",\"data\":{}}", messages.poll());
  }
}
