/*
 * A single-method callback carrying a numeric code, a message and any data object.
 */
package com.norvofen.union.common;

/**
 * 适配层内部回调
 */
public interface DefaultCallback {

  void onCallback(int code, String info, Object data);
}
