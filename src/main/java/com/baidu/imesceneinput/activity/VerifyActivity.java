/*
 * Runs a screen where the user types a connection code on an in-page keypad and sends it over UDP
 * to the target named by the intent's "Url" extra. The "Install" extra decides which of two
 * request paths is used. Pressing finish posts a 5-second timeout and sends the code. The verify
 * result comes back through a GlobalData observer and is reposted through EventBus to
 * handleVerifyChange, which cancels the timeout and either returns RESULT_OK or shows an error
 * tip. onCreate registers three listeners (event subscriber, verify observer, network watcher),
 * and onDestroy removes them and any pending timeouts.
 */
package com.baidu.imesceneinput.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.input.KBInterface;
import com.baidu.imesceneinput.fragment.verify.VerifyKBNumberFragment;
import com.baidu.imesceneinput.net.UdpBroadCaster;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.NetStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The keypad fragment reports keys through KBInterface; only onTextClick and onDelete change the
 * code field, and the other callbacks do nothing.
 */
public final class VerifyActivity extends SIBaseActivity implements KBInterface,View.OnClickListener{

    private String mUrl;
    private String mIsInstall;
    private EditText mEditVerifyCodeText;
    private ImageButton mBtnFinish;
    private TextView mTipsText;
    private TextView mTryAgain;
    private FragmentManager mFragmentManager;
    private LinearLayout mCancel;
    /**
     * Holds the 5-second timeout runnables; it is created in onCreate, and onDestroy clears
     * everything still queued on it.
     */
    private Handler mHandler;
    private NetStatus.OnNetStatusWatcher mNetStatusWatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initFragment, because setContentView creates the keyboard
        // container the fragment is added to. initData must run before any click, because every
        // click handler reads mIsInstall.
        super.onCreate(savedInstanceState);
        initView();
        initFragment();
        initData();
        setListeners();
        EventBus.getDefault().register(this);
        GlobalData.INSTANCE.addVerifyObserver(mVerifyObserver);
        if(mHandler==null){
            mHandler=new Handler();
        }
        // The connected flag is ignored, so any connectivity change, gained or lost, brings up the
        // interrupt dialog.
        mNetStatusWatcher = new NetStatus.OnNetStatusWatcher() {
            @Override
            public void onConnectedChanged(boolean isConnected) {
                showConnectInterrupt();
            }
        };
        NetStatus.INSTANCE.addNetStatusWatcher(mNetStatusWatcher);

    }
    private void setListeners(){
        mBtnFinish.setOnClickListener(this);
        mTryAgain.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        int viewId=view.getId();
        // Each button reports its own sniffer-page code (1 finish, 2 retry, 3 cancel) before
        // acting.
        switch(viewId){
            case R.id.btn_finish_code_input:
                ReportHelper.reportSnifferPage(1);
                onVerifyCode();
                break;
            case R.id.tv_try_again:
                ReportHelper.reportSnifferPage(2);
                onTryReSendVerifyCode();
                break;
            case R.id.cancel_contain:
                ReportHelper.reportSnifferPage(3);
                onCancelVerify();
                break;
        }
    }

    private void onCancelVerify(){
        // Only the exact, case-sensitive string "yes" selects the installed path; any other value
        // sends the uninstalled cancel. The activity finishes either way.
        if(mIsInstall.compareTo("yes")==0){
            UdpBroadCaster.INSTANCE.cancelVerifyScene(mUrl);
        }else{
            UdpBroadCaster.INSTANCE.cancelVerifySniffer(mUrl);
        }
        finish();
    }

    //重新请求连接码
    private void onTryReSendVerifyCode(){
        // Resending uses the same installed or uninstalled split as cancel and verify, but it only
        // issues the request and posts no timeout.
        if(mIsInstall.compareTo("yes")==0){
            //已经安装侦听端
            UdpBroadCaster.INSTANCE.requestVerificationCode(mUrl);
        } else {
            //没有安装侦听端
            UdpBroadCaster.INSTANCE.generateVerificationCode(mUrl);
        }
    }

    /**
     * Posted by onVerifyCode and removed by handleVerifyChange as soon as any installed-mode
     * result arrives, so the failure dialog appears only if no result came within 5 seconds.
     */
    Runnable mShowInstallConnectTimeOut = new Runnable() {
        @Override
        public void run() {
            showInstallConnectSnifferFailure();
        }
    };

    Runnable mShowUnInstallConnectTimeOut = new Runnable() {
        @Override
        public void run() {
            showUnInstallConnectSnifferFailure();
        }
    };
    //验证验证码
    private void onVerifyCode(){
        // Only an empty field is rejected here; length and content are not checked. The timeout is
        // posted before the send, so a result that arrives at once can still cancel it. Pressing
        // finish twice queues the runnable twice, and removeCallbacks then drops both.
        String strNow = mEditVerifyCodeText.getText().toString();
        if(strNow.compareTo("")==0){
            mTipsText.setVisibility(View.VISIBLE);
            mTipsText.setText("连接码不能为空");
        }else{
            if(mIsInstall.compareTo("yes")==0){
                //已经安装了侦听端
                mHandler.postDelayed(mShowInstallConnectTimeOut,5000);
                UdpBroadCaster.INSTANCE.sniffVerificationCode(mUrl,strNow);
            }else{
                //没有安装侦听端
                mHandler.postDelayed(mShowUnInstallConnectTimeOut,5000);
                UdpBroadCaster.INSTANCE.snifferInstall(mUrl,strNow);
            }
        }
    }

    //根据intent的信息，初始化mUrl和mIsInstall
    private void initData(){
        // A missing extra leaves the field null.
        Intent intent=getIntent();
        mUrl= intent.getStringExtra("Url");
        mIsInstall = intent.getStringExtra("Install");
    }

    private void initView(){
        setContentView(R.layout.activity_verify);
        mEditVerifyCodeText = (EditText) findViewById(R.id.et_verify_code);
        SpannableString hint = new SpannableString("请输入连接码");
        // Size 17 with dip set to true, so the hint text is 17 density-independent pixels
        // regardless of screen density.
        AbsoluteSizeSpan hintSize = new AbsoluteSizeSpan(17,true);
        hint.setSpan(hintSize, 0,hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditVerifyCodeText.setHint(new SpannableString(hint));
        // Switching to TYPE_NULL on touch keeps the system keyboard from opening. Returning false
        // still lets the EditText take focus and place the cursor as usual.
        mEditVerifyCodeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                //不弹出系统软键盘，使用页面内的数字键盘输入
                mEditVerifyCodeText.setInputType(InputType.TYPE_NULL);
                return false;
            }
        });
        mBtnFinish = (ImageButton) findViewById(R.id.btn_finish_code_input);
        mTipsText = (TextView) findViewById(R.id.tv_code_tip);
        mTryAgain = (TextView) findViewById(R.id.tv_try_again);
        //下划线
        mTryAgain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mCancel= (LinearLayout) findViewById(R.id.cancel_contain);
    }

    private void showConnectInterrupt(){
        // Reusing the dialog found by tag, and showing it only when it is not already added, keeps
        // repeated network changes from stacking several copies.
        AlertDialogFragment fragment= (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("connectinterrupt");
        if(fragment==null){
            fragment= new AlertDialogFragment.Builder().setStyle(2)
                    .setTitle("连接中断").setContent("当前网络发生变化，请检查网络设置后重试")
                    .setSureText("知道了").setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).build();
            try {
                // show throws IllegalStateException once the activity's state has been saved, for
                // example when it is stopped during a network switch. The error is only logged, so
                // that notice is lost.
                fragment.show(getSupportFragmentManager(),"connectinterrupt");
            }catch(IllegalStateException e){
                e.printStackTrace();
                BDLog.e(mTag,"切换网络的时候，VerifyActivity被stop了，抛出异常，暂无处理");
            }
        }else if(!fragment.isAdded()){
            try {
                fragment.show(getSupportFragmentManager(),"connectinterrupt");
            }catch(IllegalStateException e){
                e.printStackTrace();
                BDLog.e(mTag,"切换网络的时候，VerifyActivity被stop了，抛出异常，暂无处理");
            }
        }
    }

    private void initFragment() {
        mFragmentManager = getSupportFragmentManager();
        //销毁旧的Fragment
        removeOldFragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        VerifyKBNumberFragment currentFragment = VerifyKBNumberFragment.newInstance(null, null);
        // The hide and the later show sit in one transaction, so the keypad ends up visible.
        // Committing with state loss lets this run even after the state has been saved.
        transaction.add(R.id.keyboard_fragment_content, currentFragment,
                "VerifyKBNumberFragment").hide(currentFragment);
        transaction.show(currentFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Turns each observer callback into an event, so the ThreadMode.MAIN subscriber updates views
     * on the main thread.
     */
    private final GlobalData.VerifyObserver mVerifyObserver = new GlobalData.VerifyObserver() {
        @Override
        public void onVerifyChange(final int ec) {
            EventBus.getDefault().post(new UpdateVerifyEvent(ec));
        }
    };

    /**
     * EventBus delivers by event class, so this private type reaches only this activity's
     * subscriber.
     */
    private static class UpdateVerifyEvent {
        private int ec;

        int getEc() {
            return ec;
        }

        UpdateVerifyEvent(final int ec) {
            this.ec = ec;
        }
    }

    private void removeOldFragment() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        //删除旧的Fragment
        Fragment fragment = mFragmentManager.findFragmentByTag("VerifyKBNumberFragment");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleVerifyChange(UpdateVerifyEvent event) {
        // Only the timeout for the current mode is cancelled. In installed mode an ec of 0 is
        // success and any other value shows the error tip.
        if(mIsInstall.compareTo("yes")==0){
            if(mHandler!=null){
                mHandler.removeCallbacks(mShowInstallConnectTimeOut);
            }
            if(event.getEc()==0) {
                //验证成功
                Intent intent=new Intent();
                // The caller receives "VerifySuccess" set to "Install" or "unInstall", plus the
                // same Url that was passed in.
                intent.putExtra("VerifySuccess","Install");
                intent.putExtra("Url",mUrl);
                setResult(RESULT_OK,intent);
                finish();
            }else {
                mTipsText.setVisibility(View.VISIBLE);
                mTipsText.setText("连接码错误，请重新输入");
            }
        }else{
            if(mHandler!=null){
                mHandler.removeCallbacks(mShowUnInstallConnectTimeOut);
            }
            // In uninstalled mode only ec 1 shows the error; any ec other than 0 or 1 just cancels
            // the timeout, leaving the screen unchanged.
            switch (event.getEc()) {
                case 0:
                    //验证成功
                    Intent intent=new Intent();
                    intent.putExtra("VerifySuccess","unInstall");
                    intent.putExtra("Url",mUrl);
                    setResult(RESULT_OK,intent);
                    finish();
                    break;
                case 1:
                    mTipsText.setVisibility(View.VISIBLE);
                    mTipsText.setText("连接码错误，请重新输入");
                    break;
            }
        }
    }
    private void showInstallConnectSnifferFailure(){
        //页面已暂停时不展示Dialog
        if(!isPause()){
            AlertDialogFragment fragment= (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("installconnectsnifferfailure");
            if(fragment==null){
                fragment= new AlertDialogFragment.Builder().setStyle(2)
                        .setTitle("连接失败").setContent("请检查你电脑的网络状况").setSureText("知道了").setListener(
                                new AlertDialogFragment.OnDialogClickListener() {
                                    @Override
                                    public void onSure() {
                                        // Confirming the failure closes the screen without setting
                                        // a result.
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                }
                        ).build();
                fragment.show(getSupportFragmentManager(),"installconnectsnifferfailure");
            }else if(!fragment.isAdded()){
                fragment.show(getSupportFragmentManager(),"installconnectsnifferfailure");
            }
        }
    }

    private void showUnInstallConnectSnifferFailure(){
        //页面已暂停时不展示Dialog
        if(!isPause()){
            // This is the uninstalled-path counterpart, with its own tag so that both failure
            // dialogs can exist independently. Here too, confirming finishes the activity.
            AlertDialogFragment fragment= (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("uninstallconnectsnifferfailure");
            if(fragment==null){
                fragment= new AlertDialogFragment.Builder().setStyle(2)
                        .setTitle("新设备连接失败").setContent("请在电脑上访问袋鼠官网（download.example），下载并安装 Windows 版后，重新扫码连接").setSureText("知道了").setListener(
                                new AlertDialogFragment.OnDialogClickListener() {
                                    @Override
                                    public void onSure() {
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                }
                        ).build();
                fragment.show(getSupportFragmentManager(),"uninstallconnectsnifferfailure");
            }else if(!fragment.isAdded()){
                fragment.show(getSupportFragmentManager(),"uninstallconnectsnifferfailure");
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed first so no observer or network callback reaches a destroyed
        // activity. removeCallbacksAndMessages(null) then drops every queued timeout, so no dialog
        // is shown afterwards.
        EventBus.getDefault().unregister(this);
        GlobalData.INSTANCE.removeVerifyObserver(mVerifyObserver);
        NetStatus.INSTANCE.removeNetStatusWatcher(mNetStatusWatcher);
        super.onDestroy();
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPunctuationClick() {

    }

    @Override
    public void onLetterClick() {

    }

    @Override
    public void onNumberClick() {

    }

    @Override
    public void onDelete() {
        // Deletes one trailing character, so "123" becomes "12". An empty field is left as it is.
        String strNow = mEditVerifyCodeText.getText().toString();
        if(strNow.length()!=0){
            mEditVerifyCodeText.setText(strNow.substring(0,strNow.length()-1));
        }
    }

    @Override
    public void onLongDelete() {

    }

    @Override
    public void onLongDeleteEnd() {

    }

    @Override
    public void onSpace() {

    }

    @Override
    public void onReturn() {

    }

    @Override
    public void onBack() {

    }

    @Override
    public void onCandidate() {

    }

    @Override
    public void onTextClick(String text) {
        // Editable.append adds the key text at the end of the field, whatever the cursor position.
        appendText(text);
    }

    private void appendText(String text) {
        mEditVerifyCodeText.append(text);
    }

    @Override
    public boolean onCandidateClick(int index, boolean bNeedCandidate) {
        // Returning false signals that no candidate was handled, since this screen has no
        // candidate list.
        return false;
    }

    @Override
    public boolean autoUpScreem() {
        return false;
    }
}
