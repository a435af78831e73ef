/*
 * Callback that receives the outcome of a PayPal purchase.
 */
package com.t4f.pay.paypal;

public interface PaypalPurchaseListener {
    void OnFinish(boolean isTest, String orderId, String platform, String platformJson);
}
