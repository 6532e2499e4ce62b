// Stand-in for YSDK's anti-addiction notice: what limit applies and what to show the player.
package com.tencent.ysdk.module.antiaddiction.model;

public class AntiAddictRet {
    public int ret;
    public String type;
    public String title;
    public String content;
    public String url;
    public int modal;
    public String ruleFamily;
}
