package com.tencent.tmgp.glzp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.seltedor.utils.ToolUtils;

import java.security.Security;

import org.junit.Test;

public class StartTest extends GlzpTestBase {
    @Test
    public void launchSetsUpTheGame() {
        assertSame(glzp, App.getInstance().getContext());
        assertSame(glzp, ToolUtils.getInstance().getMainActivity());
        assertEquals("0", Security.getProperty("networkaddress.cache.ttl"));
    }

    @Test
    public void deepLinkReachesLua() {
        ToolUtils.addOpenUrlCallback(7);
        glzp.setIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("comlkgameguilinzp://open?game=paohuzi&roomid=123456&extend=x")));
        ToolUtils.getInstance().getUri();
        assertEquals("{\"game\":\"paohuzi\",\"roomid\":\"123456\",\"extend\":\"x\"}", lastLua(7));
    }
}
