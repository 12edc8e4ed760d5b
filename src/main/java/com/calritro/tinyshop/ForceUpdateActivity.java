/*
 * Runs a forced app-update screen: it reads the notice text, the target version and the package
 * download URL from the launching intent, shows the version as digit images, and binds to
 * NativeDownLoadService to get a DownloadBinder. The button either starts a download through that
 * binder or, once a download has finished, opens the saved package for installation. Progress
 * comes back as local broadcasts that update the progress bar and the shared mDownloadState field.
 * The click handler, the receiver and the back-key handler all read or write mDownloadState. A
 * download can only start after onServiceConnected has stored the binder.
 */
package com.calritro.tinyshop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calritro.service.NativeDownLoadService;
import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;
import com.calritro.view.CustomAlertDialog;

import java.io.File;

public class ForceUpdateActivity extends AppCompatActivity
{
    /**
     * 标签
     */
    public static final String LOGTAG = LogUtil.makeLogTag(ForceUpdateActivity.class);

    /**
     * 进度条
     */
    private ProgressBar mpbProgress;
    /**
     * 进度数值
     */
    private TextView mtvTextProgress;
    /**
     * 提示信息
     */
    private TextView mtvUpdateNotify;
    /**
     * 开始更新按钮
     */
    private Button mbtStartUpdate;

    /**
     * 下载文件名
     */
    private String saveFileName = "/calritro_appfile.apk" ;//apk名

    /**
     * 版本号图片显示
     */
    private ImageView mivVersionOne;
    /**
     * Images for the second and third version parts and the two dot separators;
     * setVersionImageView fills them and hides the third part and second dot for a two-part
     * version.
     */
    private ImageView mivVersionTwo;
    private ImageView mivVersionThree;
    private ImageView mivVersionPoint1;
    private ImageView mivVersionPoint2;

    /**
     * 下载状态,不在下载中
     */
    private int mDownloadState = 0;

    /**
     * Reads the update extras, wires the views and registers the progress receiver before binding
     * the download service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        //从intent当中得到传递的值
        String updateNotify = getIntent().getStringExtra("updateNotify");
        String updateVersion = getIntent().getStringExtra("androidAppVersion");
        String androidAppUrl = getIntent().getStringExtra("androidAppUrl");
        // The package is saved in the app's external cache directory; saveFileName starts with
        // "/", so savepath+saveFileName gives "<cache dir>/calritro_appfile.apk" for both download
        // and install.
        final String savepath = this.getExternalCacheDir().toString();


        // A clickNotification of 1 marks a launch from the download notification, and
        // DownLoadProgress then seeds the bar; both default to 0.
        int clickNotification = getIntent().getIntExtra("clickNotification", 0);
        int downloadProgress = getIntent().getIntExtra("DownLoadProgress", 0);

        //进度
        mpbProgress = (ProgressBar)findViewById(R.id.progressbar);
        mtvTextProgress = (TextView)findViewById(R.id.text_progress);

        //设置字体
        Typeface typeface = Typeface.createFromAsset(this.getAssets(),"hanyixizhongyuanjian.ttf");

        //文本说明
        TextView tvTitleMain = (TextView)findViewById(R.id.title_main);
        tvTitleMain.setTypeface(typeface);

        TextView tvTitleTip = (TextView)findViewById(R.id.title_tip);
        tvTitleTip.setTypeface(typeface);

        mtvUpdateNotify = (TextView)findViewById(R.id.updateNotify);
        mtvUpdateNotify.setTypeface(typeface);
        mtvUpdateNotify.setText(updateNotify);

        mbtStartUpdate = (Button)findViewById(R.id.start_update);
        mbtStartUpdate.setTypeface(typeface);
        // mDownloadState values used in this class are 0 not started, 1 downloading, 2 downloaded
        // but not installed and 3 failed.
        mbtStartUpdate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                boolean isOk = false;
                if (mDownloadState == 2)
                {
                    // installApk returns false when the file is missing or the install screen
                    // fails to start, and the code then falls through to a fresh download.
                    isOk = installApk(savepath+saveFileName);
                }
                //除了下载完成安装apk的情况，其他都需要重新下载
                if( !isOk )
                {
                    //开始下载
                    startDownLoad(androidAppUrl,savepath,saveFileName,updateNotify,updateVersion );
                }
            }
        });

        //点击通知过来,显示下载进度
        if(clickNotification == 1)
        {
            // Reopened from the notification, so the button is hidden and the bar shows the
            // progress passed in the intent.
            setProgressbarVisibility(true, downloadProgress);
        }

        //注册消息接收
        registerMessageReceiver();

        //版本号显示
        mivVersionOne = (ImageView)findViewById(R.id.version_one);
        mivVersionTwo = (ImageView)findViewById(R.id.version_two);
        mivVersionThree = (ImageView)findViewById(R.id.version_three);
        mivVersionPoint1 = (ImageView)findViewById(R.id.version_point1);
        mivVersionPoint2 = (ImageView)findViewById(R.id.version_point2);
        // Without a version extra, the digit images keep their layout defaults.
        if(updateVersion!=null) {
            setVersionImageView(updateVersion);
        }

        //绑定下载服务
        Intent it = new Intent(this, NativeDownLoadService.class);
        //这里和startService不同的时已第三个参数flags
        bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver registered in onCreate and releases the service binding made
        // there.
        super.onDestroy();
        //注销消息接收
        unregisterMessageReceiver();
        if(mServiceConnection!=null)
        {
            unbindService(mServiceConnection);
        }
    }

    /** 设置进度条 */
    private void setProgressbarVisibility(boolean isShow, int progress)
    {
        // The button and the progress views are shown alternately; for example, progress 45 hides
        // the button and shows the bar at 45 with "Loading 45%".
        if(isShow == true)
        {
            mbtStartUpdate.setVisibility(View.GONE);
            mpbProgress.setVisibility(View.VISIBLE);
            mpbProgress.setProgress(progress);
            mtvTextProgress.setVisibility(View.VISIBLE);
            mtvTextProgress.setText("Loading " + progress + "%");
        }
        else
        {
            mbtStartUpdate.setVisibility(View.VISIBLE);
            mpbProgress.setVisibility(View.GONE);
            mpbProgress.setProgress(0);
            mtvTextProgress.setVisibility(View.GONE);
        }
    }

    /** 显示版本号 */
    private void setVersionImageView(String version)
    {
        // The split is on a literal dot, so "3.2.4" gives ["3","2","4"] and loads drawables
        // version_3, version_2 and version_4. Each part must be one digit 0-9; a part such as "10"
        // only logs an error and leaves its image unchanged.
        String[] vernum = version.split("\\.");
        int len = 0;
        char digit;

        if(vernum.length > 0)
        {
            len = vernum[0].length();
            if(len == 1)
            {
                digit = vernum[0].charAt(0);
                if(digit>='0' && digit<='9')
                {
                    mivVersionOne.setImageResource(getResource("version_"+digit));
                }
            }
            else
            {
                Log.e(LOGTAG, "setVersionImageView version frist num is error");
            }
        }

        if(vernum.length >= 2)
        {
            //如果版本号中只有两位，则隐藏点和第三位
            if(vernum.length == 2)
            {
                // A two-part version such as "3.2" hides the third digit and the second dot.
                mivVersionThree.setVisibility(View.GONE);
                mivVersionPoint2.setVisibility(View.GONE);
            }

            len = vernum[1].length();
            if(len == 1)
            {
                digit = vernum[1].charAt(0);
                if(digit>='0' && digit<='9')
                {
                    mivVersionTwo.setImageResource(getResource("version_"+digit));

                    // A '1' image is pulled 10 dp left with a negative left margin; the cast
                    // requires the image's parent to be a RelativeLayout.
                    if(digit == '1')
                    {
                        RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) mivVersionTwo.getLayoutParams();
                        lay.setMargins(InnerTools.dip2px(this, -10), 0, 0, 0);
                        mivVersionTwo.setLayoutParams(lay);
                    }

                }
            }
            else
            {
                Log.e(LOGTAG, "setVersionImageView version second num is error");
            }
        }

        if(vernum.length >= 3)
        {
            len = vernum[2].length();
            if(len == 1)
            {
                digit = vernum[2].charAt(0);
                if(digit>='0' && digit<='9')
                {
                    mivVersionThree.setImageResource(getResource("version_"+digit));

                    if(digit == '1')
                    {
                        RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams)mivVersionThree.getLayoutParams();
                        lay.setMargins(InnerTools.dip2px(this, -10),0,0,0);
                        mivVersionThree.setLayoutParams(lay);
                    }
                }
            }
            else
            {
                Log.e(LOGTAG, "setVersionImageView version three num is error");
            }
        }
    }

    /**
     * Looks up a drawable by name in this package; Resources.getIdentifier returns 0 when no such
     * drawable exists.
     */
    public int getResource(String imageName)
    {
        Context ctx = getBaseContext();
        return getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
    }

    /**
     * The back key is consumed in every state. While downloading or after a finished download, it
     * asks for confirmation before finishing. Otherwise a second press within 800 ms is needed to
     * exit.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        //按下的如果是BACK
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            //如果还在下载
            if( mDownloadState==1 )
            {
                // Not cancelable, so only the two buttons close it; confirm finishes the activity,
                // cancel only dismisses.
                final CustomAlertDialog ad = new CustomAlertDialog(ForceUpdateActivity.this);
                ad.setTitle("温馨提示");
                ad.setCancelable(false);
                ad.setMessage("你当前正在下载最新版本，确定退出？退出后将终止下载。");
                ad.setPositiveButton("确定",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ad.dismiss();
                        //执行finish方法
                        ForceUpdateActivity.this.finish();
                    }
                });
                ad.setNegativeButton("取消",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ad.dismiss();
                    }
                });
            }
            //下载完成，但是未安装
            else if(mDownloadState==2)
            {
                // Same confirmation as above, shown for a downloaded package that has not been
                // installed yet.
                final CustomAlertDialog ad = new CustomAlertDialog(ForceUpdateActivity.this);
                ad.setTitle("温馨提示");
                ad.setCancelable(false);
                ad.setMessage("当前最新版本已下载完成，还未安装，确定退出？");
                ad.setPositiveButton("确定",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ad.dismiss();
                        //执行finish方法
                        ForceUpdateActivity.this.finish();
                    }
                });
                ad.setNegativeButton("取消",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ad.dismiss();
                    }
                });
            }
            else
            {
                //获取第二次按键时间
                long secondTime = System.currentTimeMillis();
                //如果两次按键时间间隔大于800毫秒，则不退出
                if (secondTime - firstTime > 800)
                {
                    // Example: with firstTime 0, a press at t=10000 ms shows the toast and stores
                    // 10000; a press at 10500 ms is 500 ms later, so the activity finishes.
                    Toast.makeText(ForceUpdateActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    //更新firstTime
                    firstTime = secondTime;
                }
                else//如果两次按键时间间隔小于800毫秒，则退出
                {
                    finish();
                }
            }
            // Returning true stops the default back handling, so the activity closes only through
            // the paths above.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 第一次按下退出的时间*/
    private long firstTime = 0;

    /**
     * 开始下载*/
    private void startDownLoad( String url,String savepath,String fileName,String updateNotify,String updateVersion )
    {
        //设置url
        mDownloadBinder.setDownLoadUrl(url,savepath,fileName,updateNotify,updateVersion);
        // The state is set to 1 before starting, so the back key then asks for confirmation;
        // mDownloadBinder must already be set by onServiceConnected.
        mDownloadState = 1;
        mDownloadBinder.start();
        //进度条开始显示
        setProgressbarVisibility(true, 0);
    }

    /**
     * Only onServiceConnected stores the binder; onServiceDisconnected does nothing, so
     * mDownloadBinder keeps the last value.
     */
    ServiceConnection mServiceConnection = new ServiceConnection()
    {
        //Activity与Service连接断开时会回调
        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }

        //Activity和Service连接成功后回调
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Kept for startDownLoad and for the retry button in the failure dialog.
            mDownloadBinder = (NativeDownLoadService.DownloadBinder)service;
            Log.d(LOGTAG, "NativeDownLoadService start!!!");
        }
    };

    //下载类
    NativeDownLoadService.DownloadBinder mDownloadBinder = null;

    //注册接收消息
    private void registerMessageReceiver()
    {
        // Listens only for NativeDownLoadService.ACTION_PROGRESS through the app-local broadcast
        // manager.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NativeDownLoadService.ACTION_PROGRESS);
        localBroadcastManager.registerReceiver(mMessageReceiver, filter);
    }
    //注销消息接收
    private void unregisterMessageReceiver()
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mMessageReceiver);
    }

    /**
     * 接收通知类消息*/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Status codes handled here are: -1 (extra missing) ignored, 2 ended, 0 succeeded, 1
            // in progress, and any other value treated as failure.
            int status          = intent.getIntExtra("DownLoadStatus",    -1 );
            int progress        = intent.getIntExtra("DownLoadProgress",  -1 );

            Log.d(LOGTAG, "status = "+status+",progress="+progress);

            if(status == -1)
            {
                return ;
            }

            //下载结束
            if(status == 2)
            {
                setProgressbarVisibility(false,0);
            }
            //下载成功
            else if(status == 0)
            {
                setProgressbarVisibility(false,0);
                mbtStartUpdate.setText("立即安装");
                // From now on, a button click installs the saved file instead of downloading.
                mDownloadState = 2;
            }
            //下载中
            else if(status == 1)
            {
                // Progress is capped at 100 before display, so a reported 120 shows as 100%.
                if(progress > 100) progress = 100;
                setProgressbarVisibility(true,progress);
            }
            else
            {
                // Failure sets state 3 and shows a dialog that cannot be cancelled; retry restarts
                // the binder with the URL already passed to setDownLoadUrl.
                mDownloadState = 3;
                final CustomAlertDialog ad = new CustomAlertDialog(ForceUpdateActivity.this);
                ad.setTitle("温馨提示");
                ad.setCancelable(false);
                ad.setMessage("下载失败,请检查网络后重试!");
                ad.setPositiveButton("重试",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ad.dismiss();
                        mDownloadState = 1;
                        mDownloadBinder.start();
                    }
                });
                ad.setNegativeButton("取消",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ad.dismiss();
                        // Cancel restores the button text and hides the bar; the state stays 3, so
                        // the next click starts a new download.
                        mbtStartUpdate.setText("立即更新");
                        setProgressbarVisibility(false,0);
                    }
                });
            }
        }
    };

    /**
     * 下载完成后安装*/
    private boolean installApk(String saveFileName)
    {
        // Returns true only when the file exists and startActivity returns without an exception.
        boolean ret = false;
        File apkfile = new File(saveFileName);
        if (apkfile.exists())
        {
            try
            {
                Intent i = new Intent (Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
                startActivity (i);
                ret = true;
            }
            catch (Exception ex)
            {
                Log.e(LOGTAG, "path="+apkfile.toString());
                ex.printStackTrace();
            }
        }
        return ret;
    }
}
