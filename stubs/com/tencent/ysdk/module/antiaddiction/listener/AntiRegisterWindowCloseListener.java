// Stand-in for YSDK's listener told when the anti-addiction sign-up window closes.
package com.tencent.ysdk.module.antiaddiction.listener;

public interface AntiRegisterWindowCloseListener {
    void onWindowClose();
}
