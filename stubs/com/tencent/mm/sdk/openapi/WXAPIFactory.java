// Stand-in for the old WeChat SDK's WXAPIFactory: a share service that talks to the WeChat app by intents; see README.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class WXAPIFactory {
    private static final String WECHAT = "com.tencent.mm";
    /** The action of the intent that carries a request to WeChat. */
    private static final String ACTION_REQ = WECHAT + ".sdk.REQ";

    /**
     * The checkSignature argument is ignored in this stub, unlike the WeChat SDK, where it decides
     * whether the installed WeChat's signature is checked.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** Any installed WeChat takes the requests. */
        @Override
        public boolean isWXAppSupportAPI() {
            // Unlike the WeChat SDK, which also checks that the installed WeChat version supports
            // the open API, this stub checks only that WeChat is installed.
            return isWXAppInstalled();
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        /** Starts WeChat with the request's fields as extras (nested ones as "message.title"...). */
        @Override
        public boolean sendReq(BaseReq req) {
            Bundle fields = new Bundle();
            put(fields, "", req);
            Intent intent = new Intent(ACTION_REQ).setPackage(WECHAT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("appId", appId).putExtra("callerPackage", context.getPackageName()).putExtras(fields);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        /** WeChat answers with the extras type, errCode and errStr; other intents are not its answers. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.type = intent.getIntExtra("type", 0);
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.errStr = intent.getStringExtra("errStr");
            handler.onResp(resp);
            return true;
        }

        private static void put(Bundle b, String prefix, Object o) {
            b.putString(prefix + "class", o.getClass().getName());
            for (Field f : o.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    v = f.get(o);
                } catch (IllegalAccessException e) {
                    continue;
                }
                String key = prefix + f.getName();
                if (v instanceof String) {
                    b.putString(key, (String) v);
                } else if (v instanceof Integer) {
                    b.putInt(key, (Integer) v);
                } else if (v instanceof byte[]) {
                    b.putByteArray(key, (byte[]) v);
                } else if (v != null) {
                    put(b, key + ".", v);
                }
            }
        }
    }
}
