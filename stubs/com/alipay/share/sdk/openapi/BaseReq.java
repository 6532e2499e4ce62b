// Stand-in for the Alipay share SDK's request base: what is asked of Alipay, under a transaction id.
package com.alipay.share.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
