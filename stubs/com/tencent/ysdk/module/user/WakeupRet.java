// Stand-in for YSDK's wake-up result (the game started from another app); only its flag is read.
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public int flag;
}
