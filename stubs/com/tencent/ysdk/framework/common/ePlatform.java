// Stand-in for YSDK's sign-in platform enum: the three platforms the game offers, each with its
// number (0 is left for "no platform", as in an empty login record).
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    QQ(1),
    WX(2),
    Guest(3);

    private final int value;

    ePlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
