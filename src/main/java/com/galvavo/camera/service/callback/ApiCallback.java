/*
 * Result callback where only onError and onSuccess must be implemented; the other two default to
 * no-ops.
 */
package com.galvavo.camera.service.callback;

/**
 * API 回调接口
 */
public interface ApiCallback<T> {
    void onError(String error);

    default void onStart() {
    }

    void onSuccess(T result);

    // 完成回调
    default void onComplete() {
    }
}
