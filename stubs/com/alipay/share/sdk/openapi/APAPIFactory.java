// Stand-in for the Alipay share SDK's factory: a small working API that asks the package manager
// for the Alipay app, hands it each request as intent extras, and reads its answer (extras errCode,
// errStr, transaction) back from an intent.
package com.alipay.share.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Builds an IAPApi that checks for the Alipay app through the package manager, sends a request as
 * an ACTION_SEND intent with the app id, caller package, transaction and, for
 * SendMessageToZFB.Req, scene and message extras, and turns a returned intent holding errCode into
 * a BaseResp for the handler's onResp.
 */
public class APAPIFactory {
    public static IAPApi createZFBApi(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IAPApi {
        private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

        private final Context context;
        private final String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isZFBAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isZFBAppInstalled()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(ALIPAY_PACKAGE);
            intent.putExtra("appId", appId);
            intent.putExtra("callerPackage", context.getPackageName());
            intent.putExtra("transaction", req.transaction);
            if (req instanceof SendMessageToZFB.Req) {
                SendMessageToZFB.Req send = (SendMessageToZFB.Req) req;
                intent.putExtra("scene", send.scene);
                putMessage(intent, send.message);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IAPAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra("errCode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.errStr = intent.getStringExtra("errStr");
            resp.transaction = intent.getStringExtra("transaction");
            handler.onResp(resp);
            return true;
        }

        private static void putMessage(Intent intent, APMediaMessage message) {
            if (message == null) {
                return;
            }
            intent.putExtra("title", message.title);
            intent.putExtra("description", message.description);
            intent.putExtra("thumbUrl", message.thumbUrl);
            intent.putExtra("thumbData", message.thumbData);
            if (message.mediaObject instanceof APWebPageObject) {
                intent.putExtra("webpageUrl", ((APWebPageObject) message.mediaObject).webpageUrl);
            } else if (message.mediaObject instanceof APTextObject) {
                intent.putExtra("text", ((APTextObject) message.mediaObject).text);
            } else if (message.mediaObject instanceof APImageObject) {
                APImageObject image = (APImageObject) message.mediaObject;
                intent.putExtra("imageUrl", image.imageUrl);
                intent.putExtra("imagePath", image.imagePath);
            }
        }
    }
}
