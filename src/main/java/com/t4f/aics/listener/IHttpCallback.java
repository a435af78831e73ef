/*
 * The result of an HTTP request to the customer-service server. It is called on a pool thread,
 * always with a bean: on failure one whose isSuccess is false and whose msg says why.
 */
package com.t4f.aics.listener;

import com.t4f.aics.bean.BaseBean;

public interface IHttpCallback {
    void onResult(BaseBean bean);
}
