/*
 * Standalone form of the order callback in clickPay: order code 10 starts the adapter's
 * platformPay with a PayResultCallback, 11 and 12 report 141 and 142, and other codes send
 * nothing. Being in the same package lets it call the adapter's protected methods.
 */
package com.norvofen.union.platform;

import com.norvofen.union.common.DefaultCallback;

class PayOrderCallback implements DefaultCallback {

  final NorvofenAdapter adapter;
  
  PayOrderCallback(NorvofenAdapter adapter) {
    this.adapter =adapter;
  }
  
  @Override
  public void onCallback(int code, String info, Object data) {
    switch (code) {
      case 10: // 成功
        // 成功，处理逻辑
        successHandler();
        break;
      case 11: // 失败
        adapter.listenerCallBack(141, info, null);
        break;
      case 12: // 取消
        adapter.listenerCallBack(142, info, null);
        break;
    }
  }

  private void successHandler() {
    // 调用渠道支付接口
    adapter.platformPay(new PayResultCallback(adapter));
  }
  
}
