/*
 * Declares the one method through which the game receives every result.
 */
package com.norvofen.union;

/**
 * 游戏实现的回调，每个结果是一个JSON字符串：{"code":N,"info":"…","data":{…}}
 */
public interface NorvofenListener {

  void onCallBack(String result);
}
