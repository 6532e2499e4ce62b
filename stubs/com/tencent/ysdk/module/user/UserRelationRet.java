// Stand-in for YSDK's user-info query result: whether the query found a signed-in user.
package com.tencent.ysdk.module.user;

public class UserRelationRet {
    private final int flag;
    private final String msg;
    private final int platform;
    private final String openId;

    public UserRelationRet(int flag, String msg, int platform, String openId) {
        this.flag = flag;
        this.msg = msg;
        this.platform = platform;
        this.openId = openId;
    }

    @Override
    public String toString() {
        return "UserRelationRet{flag=" + flag + ", msg=" + msg + ", platform=" + platform
                + ", open_id=" + openId + "}";
    }
}
