/*
 * Told the number of unread customer-service messages; the host sets it in ConstantUtil.
 */
package com.t4f.aics.listener;

public interface IUnreadMessageCountListener {
    void onResult(int count);
}
