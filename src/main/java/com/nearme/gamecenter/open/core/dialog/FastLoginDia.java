/*
 * Runs a one-key register/login by SMS. Pressing the login button checks the network and SIM
 * state, sends the device IMSI(s) to CheckSimStateTask, sends the returned random code through
 * SmsSendHelper, and then polls CheckRegResultTask for the outcome. A failure, timeout or
 * exhausted poll falls back to jumpToNormalMobileReg, which opens the SDK's normal register
 * screen. A successful result either opens OnKeyRegSetPswDia or posts a UserEntity to the caller's
 * handler. mHandler carries three runnables (the countdown, the timeout and the poll), and
 * cleanTask removes them and cancels both tasks before a new attempt starts.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nearme.aidl.UserEntity;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.oppo.telephonemanager.sim.OppoDoubleSimHelper;
import com.oppo.usercenter.opensdk.login.CheckRegListener;
import com.oppo.usercenter.opensdk.login.CheckSimListener;
import com.oppo.usercenter.opensdk.parse.CheckRegResultTask;
import com.oppo.usercenter.opensdk.parse.CheckSimStateTask;
import com.oppo.usercenter.opensdk.util.SmsSendHelper;
import com.oppo.usercenter.opensdk.util.SystemInfoHelper;
import com.oppo.usercenter.opensdk.util.UcSdkUtil;
import com.oppo.usercenter.opensdk.widget.CustomAlertDialog;

/**
 * 快速登录弹窗：检测SIM卡状态，用imsi查询并通过短信一键注册/登录，
 * 点击立即登录的时候显示给用户。
 */
public class FastLoginDia extends BaseDialog implements
        android.view.View.OnClickListener, CheckSimListener, CheckRegListener {
    public static final String KEY_REGISTER_USER_INFO = "AccountLoginActivity.register.info";
    /**
     * Wraps the caller's handler so results can be sent as Messages, both from here and from the
     * register screen that receives it as an Intent extra.
     */
    private Messenger mOutMessenger;
    /**
     * Set only when the SIM check returns code 1001. The IMSIs, the random code sent by SMS, and
     * each poll all read it, so it must be set before startOneKeyReg or checkSmsRegResult run.
     */
    private CheckSimStateTask.CheckSimResult mCheckResult;
    /**
     * Read from OppoDoubleSimHelper in checkToReg; any value other than 1, 2, 3 or 5 goes straight
     * to normal registration.
     */
    private int mSimState = 0;// 0表示无sim卡，1表示双卡，2表示SIM1，3表示SIM2，5表示单卡
    /**
     * For state 1 this holds both IMSIs joined with '@', e.g. imsiA@imsiB; otherwise it holds a
     * single IMSI.
     */
    private String mImsi;
    private SmsSendHelper mSmsSendHelper;
    /**
     * Counts queries sent by checkSmsRegResult; it is incremented before each query and reset to 0
     * by cleanTask and on each final outcome.
     */
    private int mCheckTime = 0;
    /**
     * With a limit of 10, the tenth query that comes back empty or with an unlisted code ends
     * polling, because 10 < 10 is false.
     */
    private final int CHECK_RESULT_COUNT = 10;// 查询短信回执次数
    private CheckSimStateTask mCheckSimTask;
    private CheckRegResultTask mCheckRegResultTask;

    /**
     * The dialog ignores back presses and outside touches, so it closes only through the flows
     * below. The handler receives results directly and through mOutMessenger.
     */
    public FastLoginDia(Context context, int theme,Handler handler) {
        super(context,
                GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.mUcLoginHandler = handler;
        mOutMessenger=new Messenger(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResource.getLayoutResource("nmgc_fast_login_dia"));
        // SmsSendHelper needs an Activity, so the context passed in must be one or this cast
        // throws ClassCastException; the helper's callback drives the polling below.
        mSmsSendHelper = new SmsSendHelper((Activity) mContext, getRegSmsCallback());
        initView();
    }

    TextView mTimer;
    TextView mLoginNow;
    TextView mSendMsgHint;
    TextView mHandling;
    RelativeLayout mProgressRoot;
    RelativeLayout mLoginNowBtn;
    TextView mLoginWithOtherAccount;
    
    private void initView(){
        mTimer=(TextView) findViewById(GetResource.getIdResource("timer"));
        mLoginNow=(TextView) findViewById(GetResource.getIdResource("login_now"));
        mSendMsgHint=(TextView) findViewById(GetResource.getIdResource("send_msg_hint"));
        mHandling=(TextView) findViewById(GetResource.getIdResource("handling"));
        mProgressRoot=(RelativeLayout) findViewById(GetResource.getIdResource("progress_root"));
        mLoginNowBtn=(RelativeLayout) findViewById(GetResource.getIdResource("nmgc_login_now"));
        mLoginWithOtherAccount=(TextView) findViewById(GetResource.getIdResource("nmgc_login_with_other_account"));
        mLoginNowBtn.setOnClickListener(this);
        mLoginWithOtherAccount.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        int id=v.getId();
        // The two ids are tested with separate ifs. The other-account path asks UcAccountHelper
        // for a token using the inherited mAccountManager and then closes this dialog.
        if(id==GetResource.getIdResource("nmgc_login_now")){
            checkToReg();
        }
        if(id==GetResource.getIdResource("nmgc_login_with_other_account")){
            UcAccountHelper.reqTokenForMultiAccount(mContext, mUcLoginHandler, this.mAccountManager);
            dismiss();
        }
    }
    
    /**
     * Cancels with interruption allowed; a task that is not in the RUNNING state is left
     * untouched.
     */
    private void cancelCheckSimTask(){
        if (mCheckSimTask != null
                && mCheckSimTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCheckSimTask.cancel(true);
            mCheckSimTask = null;
        }
    }
    
    private void cancelCheckRegTask(){
        if (mCheckRegResultTask != null
                && mCheckRegResultTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCheckRegResultTask.cancel(true);
            mCheckRegResultTask = null;
        }
    }

    /**
     * Stops everything an attempt may have started: both tasks, the countdown, timeout and poll
     * runnables, the poll counter, and any pending SMS send and its receiver. It runs at the start
     * of checkToReg so a repeated tap leaves no old timers, and from hideProgress on each exit.
     */
    private void cleanTask(){
        cancelCheckSimTask();
        cancelCheckRegTask();
        if(mHandler!=null){
            mHandler.removeCallbacks(mTimeoutTask);
            mHandler.removeCallbacks(mCheckResultTask);
            mHandler.removeCallbacks(mDelayTask);
        }else {
            dismiss();
        }
        
        mCheckTime = 0;
        if (mSmsSendHelper != null) {
            mSmsSendHelper.cancleSendSMS();
            mSmsSendHelper.unRegisterReceiver();
        }else {
            dismiss();
        }
    }
    
    /**
     * 判断双卡和单卡
     */
    private void checkToReg() {
        cleanTask();
        // When showNetWorkError returns true, the attempt stops before the progress view is shown.
        if(UcSdkUtil.showNetWorkError(mContext)){
            return;
        }
        showProgress();
        // Example: a phone reporting 1 sends both IMSIs in one query, while one reporting 3 sends
        // only the slot-1 IMSI.
        mSimState = OppoDoubleSimHelper.initIsDoubleTelephone(mContext);
        CheckSimStateTask.CheckSimParams param = new CheckSimStateTask.CheckSimParams();
        // This fixed app key is sent with both the SIM check and the result poll.
        param.appKey = "3012";
        if (mSimState == 2) {
            mImsi = getImsi(0);
        } else if (mSimState == 3) {
            mImsi = getImsi(1);
        } else if (mSimState == 1) {
            // 双卡，把双卡的imsi都传过去
            StringBuilder sb = new StringBuilder(getImsi(0));
            sb.append("@");
            sb.append(getImsi(1));
            mImsi = sb.toString();
        } else if (mSimState == 5) {
            // 单卡，直接判断
            mImsi = SystemInfoHelper.getSubscriberId(mContext);// 默认获取卡1的
        } else {
            hideProgress();
            jumpToNormalMobileReg();
            return;
        }
        param.imsi = mImsi;
        // An empty IMSI skips the server check and falls back to normal registration.
        if (!TextUtils.isEmpty(mImsi)) {
            mCheckSimTask = new CheckSimStateTask(mContext, this);
            mCheckSimTask.executeCompat(param);
        } else {
            hideProgress();
            jumpToNormalMobileReg();
        }
    }

    /**
     * which is the slot index, 0 or 1.
     */
    private String getImsi(int which) {
        return OppoDoubleSimHelper.getSubscriberId(mContext, which);
    }

    /**
     * 判断双卡的哪个是支持的，分发消息给用户
     */
    private void tryToOneKeyReg() {
        if (mCheckResult == null) {
            return;
        }
        // If both SIMs are usable the user picks one; otherwise the one usable IMSI is sent with
        // isDouble false and slot -1.
        if(mCheckResult.imsi1Avail() && mCheckResult.imsi2Avail()){
            showDoubleSimChooseDialog();
        }else if (mCheckResult.imsi1Avail()) {
            startOneKeyReg(false,
                    -1, mCheckResult.imsi1, mCheckResult.randCode);
        } else if (mCheckResult.imsi2Avail()) {
            startOneKeyReg(false,
                    -1, mCheckResult.imsi2, mCheckResult.randCode);
        }
    }

    
    CustomAlertDialog chosseSimDia;
    /**
     * Shared listener for the SIM chooser. Both SIM buttons pass isDouble true with the slot (0 or
     * 1) that matches the IMSI, and never_selected abandons the attempt and closes this dialog.
     */
    View.OnClickListener mChoseSimLsn=new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            chosseSimDia.dismiss();
            int id=v.getId();
            if(id==GetResource.getIdResource("sim1")){
                startOneKeyReg(true,
                        0, mCheckResult.imsi1, mCheckResult.randCode);
            }
            if(id==GetResource.getIdResource("sim2")){
                startOneKeyReg(true,
                        1, mCheckResult.imsi2, mCheckResult.randCode);
            }
            if(id==GetResource.getIdResource("never_selected")){
                cleanTask();
                hideProgress();
            }
        }
    };
    /**
     * Built fresh on each call and not cancelable, so the user must press one of the three views.
     */
    private void showDoubleSimChooseDialog(){
        CustomAlertDialog.Builder builder=new CustomAlertDialog.Builder(mContext);

        builder.setTitle(mContext.getString(GetResource.getStringResource("choose_dialog_sim_select")));
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(GetResource.getLayoutResource("uc_chose_sim_dia_view"),null);
        
        builder.setView(layout);
        layout.findViewById(GetResource.getIdResource("sim1")).setOnClickListener(mChoseSimLsn);
        layout.findViewById(GetResource.getIdResource("sim2")).setOnClickListener(mChoseSimLsn);
        layout.findViewById(GetResource.getIdResource("never_selected")).setOnClickListener(mChoseSimLsn); 
        chosseSimDia=builder.show();
    }
    
    /**
     * msg carries the random code from the SIM check to SmsSendHelper along with the chosen IMSI
     * and slot.
     */
    private void startOneKeyReg(boolean isDouble, int simPosition, String imsi, String msg) {
        mSmsSendHelper.sendSMSMessage(isDouble,simPosition,imsi, msg);
    }

    /**
     * 短信发送的结果
     * 
     * @return
     */
    private SmsSendHelper.ISendSMSCallback getRegSmsCallback() {
        // Each of the three outcomes removes the timeout and the SMS receiver. Only success goes
        // on to poll; failure falls back to normal registration, and cancel just closes.
        return new SmsSendHelper.ISendSMSCallback() {

            @Override
            public void onSuccess() {
                // The countdown in mDelayTask is not removed here, so it keeps running while
                // polling goes on.
                mHandler.removeCallbacks(mTimeoutTask);
                mSmsSendHelper.unRegisterReceiver();
                // 发送成功后，才开始查询注册结果
                checkSmsRegResult();
            }

            @Override
            public void onFail(int err_code) {
                mHandler.removeCallbacks(mTimeoutTask);
                hideProgress();
                mSmsSendHelper.unRegisterReceiver();
                jumpToNormalMobileReg();
            }

            @Override
            public void onCancle() {
                mHandler.removeCallbacks(mTimeoutTask);
                hideProgress();
                mSmsSendHelper.unRegisterReceiver();
            }
        };
    }

    // ------------------------------短信发送后，轮询查询结果
    private void checkSmsRegResult() {
        // Nothing is queried without a SIM-check result, since params.sendMsg is taken from it.
        if (mCheckResult != null) {
            mCheckTime++;
            CheckRegResultTask.CheckRegParams params = new CheckRegResultTask.CheckRegParams();
            params.appKey = "3012";
            params.sendMsg = mCheckResult.randCode;
            mCheckRegResultTask = new CheckRegResultTask(mContext, this);
            mCheckRegResultTask.executeCompat(params);
        }
    }

    /**
     * Posted by dealCheckSmsRegResult to send the next query.
     */
    private Runnable mCheckResultTask = new Runnable() {

        @Override
        public void run() {
            checkSmsRegResult();
        }
    };
    /**
     * Bound to the looper of the thread that builds the dialog, so the runnables and the view
     * updates run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Fired by the countdown at zero; it drops the SMS receiver and falls back to normal
     * registration.
     */
    private final Runnable mTimeoutTask = new Runnable() {
        public void run() {
            if (mSmsSendHelper != null) {
                mSmsSendHelper.unRegisterReceiver();
            }
            hideProgress();
            jumpToNormalMobileReg();
        };
    };
    Handler mUcLoginHandler;
    /**
     * Rebuilt by each showProgress call and kept in a field so cleanTask can remove it.
     */
    Runnable mDelayTask;

    // ------------------------------跳转普通手机注册
    private void jumpToNormalMobileReg() {
        // The intent is limited to this app's package, so the register activity must be declared
        // in the host app; the messenger extra lets that screen reply to the login handler.
        Intent intent = new Intent(
                "com.oppo.usercenter.opensdk_register");
        intent.setPackage(this.mContext.getPackageName());
        intent.putExtra("oppo.usecenter.intent.thirdpart_register_key", mOutMessenger);
        mContext.startActivity(intent);
        dismiss();
    }

    // ------------------------------判断sim卡状态，注册状态回调
    @Override
    public void onCheckCompleted(CheckSimStateTask.CheckSimResult result) {
        // Only code 1001 counts as a usable check. If 1001 arrives with neither IMSI available,
        // nothing is done here and the 30-second countdown ends the attempt.
        if (result != null && result.resultCode == 1001) {
            this.mCheckResult = result;
            if(mCheckResult.imsi1Avail()||mCheckResult.imsi2Avail()){
                tryToOneKeyReg();
            }
        }else {
            hideProgress();
            jumpToNormalMobileReg();
        }
    }

    @Override
    public void onCheckRegComplete(CheckRegResultTask.CheckRegResult result) {
        dealCheckSmsRegResult(result);
    }

    private void dealCheckSmsRegResult(CheckRegResultTask.CheckRegResult result) {
        // For a null result, the next query is posted at once (delay 0) while still under the
        // limit.
        if (result == null) {
            // 如果超过查询次数都没有结果，那么转到正常的注册，同时隐藏waiting界面
            if (this.mCheckTime < CHECK_RESULT_COUNT) {
                this.mHandler.removeCallbacks(mCheckResultTask);
                mHandler.postDelayed(mCheckResultTask, 0);
            } else {
                hideProgress();
                mCheckTime = 0;
                jumpToNormalMobileReg();
            }
        } else {
            // Code 1001 opens the set-password dialog with this result.
            if (result.resultCode == 1001) {
                this.mHandler.removeCallbacks(mCheckResultTask);
                this.mCheckTime = 0;
                hideProgress();

                jumpToSetPswActivity(result);
            } else if (result.resultCode == 3004) {
                this.mHandler.removeCallbacks(mCheckResultTask);
                this.mCheckTime = 0;
                hideProgress();
                
                // For code 3004, a token or user name is reported straight to the caller as a
                // UserEntity with the fixed code 30001001 and the result message; with neither,
                // the set-password dialog opens instead.
                if(!TextUtils.isEmpty(result.token) || !TextUtils.isEmpty(result.userName)){
                    UserEntity entity = new UserEntity(30001001, result.resultMsg,
                            result.userName, result.token);
                    sendLoginCallback(entity);
                    dismiss();
                }else {
                    jumpToSetPswActivity(result);
                }
            } else if (result.resultCode == 1005
                    || result.resultCode == 1003) {
                this.mCheckTime = 0;
                hideProgress();
                jumpToNormalMobileReg();
            } else {
                // Any other code retries after 2 s. With 10 queries, the waits between them add up
                // to at most 18 s plus network time.
                if (this.mCheckTime < CHECK_RESULT_COUNT) {
                    this.mHandler.removeCallbacks(mCheckResultTask);
                    mHandler.postDelayed(mCheckResultTask, 2000);
                } else {
                    this.hideProgress();
                    this.mCheckTime = 0;
                    jumpToNormalMobileReg();
                }
            }
        }
    }

    private void jumpToSetPswActivity(CheckRegResultTask.CheckRegResult result) {
        // The new dialog gets the login handler so it can finish the flow, and this one closes.
        OnKeyRegSetPswDia dia = new OnKeyRegSetPswDia(mContext, 0,mUcLoginHandler,result);
        dia.show();
        dismiss();
    }

    /**
     * 通过Messenger通知调起方登录结果
     * 
     * @param userEntity
     */
    private void sendLoginCallback(UserEntity userEntity) {
        if (mOutMessenger != null) {
            // what is 0 and obj is the entity, and the Messenger delivers it to mUcLoginHandler. A
            // RemoteException is only logged, and the caller still dismisses.
            Message msg = Message.obtain(null, 0, userEntity);
            try {
                mOutMessenger.send(msg);
            }  catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the attempt: cleanTask stops all timers and tasks, then the dialog closes.
     */
    private void hideProgress() {
        cleanTask();
        dismiss();
    }
    
    /**
     * Swaps the login prompt for the progress view and disables both buttons so no second attempt
     * starts.
     */
    private void showProgress(){
        mLoginNow.setVisibility(View.GONE);
        mSendMsgHint.setVisibility(View.GONE);
        mProgressRoot.setVisibility(View.VISIBLE);
        mHandling.setVisibility(View.VISIBLE);
        mLoginNowBtn.setEnabled(false);
        mLoginWithOtherAccount.setEnabled(false);
        // Trace: the first run happens at once and shows 29, then the count drops once a second to
        // 0. The run after that, about 30 s after the start, posts mTimeoutTask and closes the
        // dialog.
        mDelayTask = new Runnable() {
            
            int i=30;
            
            @Override
            public void run() {
                if(i>0){
                    i--;
                    mTimer.setText(String.valueOf(i));
                    mHandler.postDelayed(this, 1000);
                }else {
                    mHandler.post(mTimeoutTask);
                    dismiss();
                }
            }
        };
        mHandler.post(mDelayTask);
    }
}
