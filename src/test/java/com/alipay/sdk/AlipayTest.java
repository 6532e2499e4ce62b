/*
 * Robolectric tests that call the Alipay pay and share entry points the way Lua does. They check
 * three things: the intent handed to the Alipay app, what each Lua callback id receives (through
 * GlzpTestBase's lastLua, lua and released), and the toast shown. Alipay's reply is played by
 * building ShareEntryActivity with errCode, errStr and transaction extras. Each test reads started
 * intents in the order the shares were made.
 */
package com.alipay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alipay.sdk.pay.AlipayUtils;
import com.alipay.sdk.share.AliShareUtils;
import com.tencent.tmgp.glzp.GlzpTestBase;
import com.tencent.tmgp.glzp.apshare.ShareEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AlipayTest extends GlzpTestBase {
    private void installAlipay() {
        // Registering the Alipay package makes it count as installed; without it the shares only
        // toast, as missingAlipayOrPhotoSendsNothing shows.
        shadowOf(glzp.getPackageManager()).addPackage("com.eg.android.AlipayGphone");
    }

    /** What the game last handed to the Alipay app. */
    private Bundle toAlipay() {
        // Idles first, so an intent started from queued work is there to read.
        idle();
        // getNextStartedActivity takes the oldest unread intent, so each toAlipay call uses up one
        // share.
        Intent i = shadowOf(glzp).getNextStartedActivity();
        // Action and package are joined so that one assertion shows both on a mismatch.
        assertEquals(Intent.ACTION_SEND + " com.eg.android.AlipayGphone", i.getAction() + " " + i.getPackage());
        return i.getExtras();
    }

    /** Alipay's answer, as it opens the share entry activity. */
    private void alipayAnswers(int errCode, String errStr, String transaction) {
        // transaction may be null here, which puts a null String extra.
        Intent answer = new Intent(glzp, ShareEntryActivity.class).putExtra("errCode", errCode)
                .putExtra("errStr", errStr).putExtra("transaction", transaction);
        // setup drives the activity through create, start and resume, and it must have finished
        // itself by then.
        assertTrue(Robolectric.buildActivity(ShareEntryActivity.class, answer).setup().get().isFinishing());
    }

    private File png() throws Exception {
        File f = new File(glzp.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 32x32 PNG, so thumbFile and filepath point at a real, decodable file.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // The served PayTask answers "5000" (重复请求) here without reaching any app or network: its
    // 3-second guard against repeated requests compares SystemClock.elapsedRealtime(), which
    // Robolectric starts near 0, with 0.
    @Test
    public void payReachesLua() throws Exception {
        AlipayUtils.pay("partner=\"2088\"&subject=\"房卡\"&total_fee=\"6\"", "a+b=", 70);
        // The answer does not come at once, so the test waits until callback 70 has one.
        assertTrue(waitFor(() -> lastLua(70) != null));
        // Lua gets only resultStatus in its JSON.
        assertEquals("{\"resultStatus\":\"5000\"}", lastLua(70));
        // The callback is released once the answer is sent.
        assertTrue(released(70));
        assertEquals("支付宝支付出错，错误代码：[5000]，请联系支付宝查询", ShadowToast.getTextOfLatestToast());

        // payV2 gives callback 71 the same status JSON.
        AlipayUtils.payV2("app_id=2021&biz_content=%7B%7D&sign=abc", 71);
        assertTrue(waitFor(() -> lastLua(71) != null));
        assertEquals("{\"resultStatus\":\"5000\"}", lastLua(71));
    }

    @Test
    public void shareReachesLua() {
        installAlipay();
        // The input key is spelled "wepageUrl", while the request carries "webpageUrl"; this test
        // pins that mapping.
        AliShareUtils.sendWebByUrl("{\"wepageUrl\":\"https://game.example/r\",\"title\":\"T\",\"desc\":\"D\","
                + "\"thumbUrl\":\"https://game.example/t.png\",\"scene\":1}", 80);
        Bundle req = toAlipay();
        assertEquals("https://game.example/r T D https://game.example/t.png 1", req.getString("webpageUrl") + " "
                + req.getString("title") + " " + req.getString("description") + " " + req.getString("thumbUrl")
                + " " + req.getInt("scene"));
        String tx = req.getString("transaction");
        // The transaction tag starts with the share kind, and Alipay's answer must carry it back.
        assertTrue(tx.startsWith("WebShare"));
        alipayAnswers(0, "ok", tx);
        // With a transaction, Lua gets all three fields, in this order.
        assertEquals("{\"errCode\":0,\"errStr\":\"ok\",\"transaction\":\"" + tx + "\"}", lastLua(80));
        assertTrue(released(80));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        AlipayUtils.sendText("{\"text\":\"来打牌\"}", 81);
        assertEquals("来打牌", toAlipay().getString("text"));
        alipayAnswers(-2, "cancel", null);
        // A null transaction is left out of the JSON.
        assertEquals("{\"errCode\":-2,\"errStr\":\"cancel\"}", lastLua(81));
        // Callback 80 still holds only its first answer, so the later reply reached only callback
        // 81.
        assertEquals(List.of("{\"errCode\":0,\"errStr\":\"ok\",\"transaction\":\"" + tx + "\"}"), lua(80));
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachShareKindReachesAlipay() throws Exception {
        installAlipay();
        String png = png().getPath();
        AlipayUtils.sendWebByData("{\"wepageUrl\":\"https://game.example/r\",\"thumbFile\":\"" + png + "\",\"scene\":2}", 82);
        Bundle req = toAlipay();
        // Scene 2 comes out as 0 in the request.
        assertEquals(0, req.getInt("scene"));
        // thumbData is read from the PNG file, so it is not empty.
        assertTrue(req.getByteArray("thumbData").length > 0);
        AliShareUtils.sendWebByData("{\"wepageUrl\":\"https://game.example/s\",\"thumbFile\":\"" + png + "\"}", 83);
        assertEquals("https://game.example/s", toAlipay().getString("webpageUrl"));
        AlipayUtils.sendWebByUrl("{\"wepageUrl\":\"https://game.example/u\",\"scene\":1}", 84);
        assertEquals(1, toAlipay().getInt("scene"));
        AliShareUtils.sendText("{\"text\":\"hi\"}", 85);
        assertEquals("hi", toAlipay().getString("text"));
        AlipayUtils.sendPhotoByData("{\"filepath\":\"" + png + "\"}", 86);
        // imagePath is the given file path, unchanged.
        assertEquals(png, toAlipay().getString("imagePath"));
        AliShareUtils.sendPhotoByData("{\"filepath\":\"" + png + "\"}", 87);
        // A photo share's transaction starts with "ImageShare".
        assertTrue(toAlipay().getString("transaction").startsWith("ImageShare"));
        AlipayUtils.sendPhotoByUrl("{\"imageUrl\":\"https://game.example/a.png\"}", 88);
        assertEquals("https://game.example/a.png", toAlipay().getString("imageUrl"));
        AliShareUtils.sendPhotoByUrl("{\"imageUrl\":\"https://game.example/b.png\"}", 89);
        assertEquals("https://game.example/b.png", toAlipay().getString("imageUrl"));
    }

    @Test
    public void missingAlipayOrPhotoSendsNothing() {
        AliShareUtils.sendText("{\"text\":\"hi\"}", 90);
        AlipayUtils.sendPhotoByUrl("{\"imageUrl\":\"https://game.example/a.png\"}", 91);
        idle();
        assertEquals("请先安装支付宝！", ShadowToast.getTextOfLatestToast());
        // Each of the two calls toasted exactly once.
        assertEquals(2, ShadowToast.shownToastCount());

        installAlipay();
        // A file that does not exist and a missing filepath key both stop the share with a toast.
        AlipayUtils.sendPhotoByData("{\"filepath\":\"/no/such.png\"}", 92);
        AliShareUtils.sendPhotoByData("{}", 93);
        idle();
        assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());
        // The toast count adds up across the test: two toasts before and two here.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(glzp).getNextStartedActivity());
        // An answer that comes while no share is waiting reaches none of the callbacks checked
        // below.
        alipayAnswers(0, "ok", null);
        for (int id = 90; id <= 93; id++) {
            assertEquals(List.of(), lua(id));
        }
    }
}
