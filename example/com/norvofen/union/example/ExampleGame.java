/*
 * Runs a game's whole session against the adapter under Robolectric. onCreate creates and inits
 * the adapter, and every result that reaches onCallBack is printed and then posts next(). next()
 * uses step to make the following call: login, the role plus a first pay, a second pay,
 * switchAccount, logout, quit, then finish. play() starts a UnionServer and idles the main looper
 * until the activity is finishing, clicking the quit dialog's positive button once quitAsked is
 * set.
 */
package com.norvofen.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.norvofen.union.NorvofenListener;
import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.server.UnionServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game's side of the library, run under Robolectric (Android's host here): each call follows the
 * message of the one before it, and every message is printed. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

  public static class GameActivity extends Activity implements NorvofenListener {
    private NorvofenAdapter adapter;
    /**
     * Selects which case next() runs; it is read and then increased, so each result advances
     * exactly one step, and any value past 5 ends in finish().
     */
    private int step;
    /**
     * Package-private so play() can read it; it is set just before quit(), so only the exit dialog
     * gets clicked and no dialog shown earlier does.
     */
    boolean quitAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      adapter = NorvofenAdapter.create(this);
      // Its result arrives at onCallBack, which runs step 0 and so starts the chain.
      adapter.init(this, this, false, true);
    }

    @Override
    public void onCallBack(String result) {
      System.out.println(result);
      // Posted to the main looper so next() always runs on the main thread, whichever thread
      // delivered the result, and only after this callback has returned.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          next();
        }
      });
    }

    private void next() {
      switch (step++) {
        case 0:
          adapter.login();
          break;
        case 1:
          Map<String, String> role = new HashMap<String, String>();
          role.put("RoleId", "r1001");
          role.put("RoleName", "青云");
          role.put("RoleLevel", "12");
          role.put("LtInstantId", "3");
          role.put("LtInstantAlias", "三区");
          role.put("LtAppId", "1001");
          // The role is set before the first pay, which follows right after it.
          adapter.setCommon(role);
          adapter.pay(item("600", "60元宝", "gold60"));
          break;
        case 2:
          adapter.pay(item("3000", "月卡", "card30"));
          break;
        case 3:
          adapter.switchAccount();
          break;
        case 4:
          adapter.logout();
          break;
        case 5:
          quitAsked = true;
          adapter.quit();
          break;
        default:
          finish();
          break;
      }
    }

    /**
     * MoneyAmount is in hundredths of a yuan: the unit test shows 1999 confirmed as ￥19.99, so
     * "600" here is 6 yuan.
     */
    private static Map<String, String> item(String moneyAmount, String productName, String reserve) {
      Map<String, String> item = new HashMap<String, String>();
      item.put("MoneyAmount", moneyAmount);
      item.put("ProductName", productName);
      item.put("LtReserve", reserve);
      return item;
    }

    @Override
    protected void onDestroy() {
      // Lets the adapter drop what it holds before the Activity itself goes; the unit test shows
      // the float button and the info cleared.
      adapter.onDestroy();
      super.onDestroy();
    }
  }

  @Test
  public void play() throws Exception {
    UnionServer server = UnionServer.start();
    try {
      ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
      // Caps the run at 30 seconds, so a result that never arrives stalls the chain without
      // hanging the run.
      long deadline = System.currentTimeMillis() + 30000;
      while (!game.get().isFinishing() && System.currentTimeMillis() < deadline) {
        // Runs the posted next() calls and any other queued main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (game.get().quitAsked && dialog != null && dialog.isShowing()) {
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the player stays
        }
        // Pauses between rounds so the loop does not spin while it waits for a result.
        Thread.sleep(10);
      }
      // Drives the lifecycle to the end so that onDestroy, and with it adapter.onDestroy(), runs.
      game.pause().stop().destroy();
    } finally {
      // In finally, so the HTTPS server and its proxy close even when the run throws.
      server.stop();
    }
  }
}
