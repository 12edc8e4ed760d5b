package com.calritro.tinyshop.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.calritro.react.BerWeiXin;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** WeChat starts this activity with its answer to a share or open request; the answer goes on to JS. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = BerWeiXin.api != null ? BerWeiXin.api : WXAPIFactory.createWXAPI(this, BerWeiXin.WEIXIN_APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        BerWeiXin.weiXin_ShareResult(resp.type, resp.errCode, resp.errStr);
    }
}
