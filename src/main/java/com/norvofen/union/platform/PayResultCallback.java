/*
 * Maps a channel payment result to a listener code the same way clickPay does: 20 gives 140, 22
 * gives 142, 23 gives 143 and any other code 141, calling the adapter's protected listenerCallBack
 * through same-package access.
 */
package com.norvofen.union.platform;

import com.norvofen.union.common.DefaultCallback;

class PayResultCallback implements DefaultCallback {

  final NorvofenAdapter adapter;
  
  PayResultCallback(NorvofenAdapter adapter) {
    this.adapter = adapter;
  }
  
  @Override
  public void onCallback(int code, String info, Object data) {
    switch (code) {
      case 20: // 成功
        adapter.listenerCallBack(140, info, null);
        break;
      case 22: // 取消
        adapter.listenerCallBack(142, info, null);
        break;
      case 23:
        adapter.listenerCallBack(143, info, null);
        break;
      default: // 失败
        adapter.listenerCallBack(141, info, null);
        break;
    }
  }

}
