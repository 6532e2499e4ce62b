// Stand-in for the Alipay share SDK's answer: Alipay's code (0 done), its text and the request's
// transaction id.
package com.alipay.share.sdk.openapi;

public class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
