package com.melderio.eventship.service.api;

/**
 * 异步回调的统一接口
 */
public interface ResultCallback {

    /**
     * Called when deal with the request success.
     * Return the operate result object defined.
     *
     * @param resultObject  操作结果类型是Object
     */
    void onSuccess(Object resultObject);

    /**
     * Called when deal with the request error.
     * Return the processed error message text.
     *
     * @param resultMessage 操作结果类型是语句
     */
    void onFailure(String resultMessage);
}
