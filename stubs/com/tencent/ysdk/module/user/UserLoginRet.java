// Stand-in for YSDK's login result: who signed in, on which platform, with which tokens.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int flag = -1;
    public String msg = "";
    public int platform = 0;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";

    private String accessToken = "";
    private String payToken = "";
    private int loginType = 0;

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    public int getLoginType() {
        return loginType;
    }

    // Sets every part at once; YSDKApi uses it to build a result and to copy the login record.
    public void set(int flag, String msg, int platform, String openId, String accessToken,
                    String payToken, int loginType) {
        this.flag = flag;
        this.msg = msg;
        this.platform = platform;
        this.open_id = openId;
        this.accessToken = accessToken;
        this.payToken = payToken;
        this.loginType = loginType;
    }

    @Override
    public String toString() {
        return "UserLoginRet{flag=" + flag + ", msg=" + msg + ", platform=" + platform
                + ", open_id=" + open_id + ", pf=" + pf + ", pf_key=" + pf_key
                + ", loginType=" + loginType + "}";
    }
}
