/*
 * Listener fired when a service reply reports an invalid session.
 */
package com.garratec.http;

//当会话失效时的事件
public interface OnSessionInvalid {
    void OnInvalid();
}
