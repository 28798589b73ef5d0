/*
 * Runs a gesture-pattern screen that either checks the stored pattern or sets a new one, as chosen
 * by the "action" intent extra. onCreate picks the starting state from that action and from
 * whether a pattern is already saved. Each finished gesture then reaches onComplete, which
 * advances the state: INPUT_VERFY ends on a match, while the set flow moves from INPUT_OLD to
 * INPUT_NEW to CONFIRM and saves only when both drawings agree. Wrong patterns spend stored
 * attempts through error(); once none remain, forgotPwd hands off to sign-in, and onActivityResult
 * either finishes with RESULT_OK or exits the app.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWGesturePwdView;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWGestureThumView;

public class GesturePwdAct extends ActivityEx {
    /**
     * Value of the "action" extra for the set-or-change flow; onComplete handles gestures for that
     * flow only when the action equals this.
     */
    public static final String ACTSET = "SET";
    /**
     * Value of the "action" extra that asks for the stored pattern to be verified.
     */
    public static final String ACTVERFY = "VERFY";
    UIWGesturePwdView gesturesPwdView = null;
    UIWGestureThumView gesturesThumView = null;

    TextView textForget;
    TextView text_tips;
    TextView text_title;

    /**
     * Request code for the sign-in screen started by forgotPwd; onActivityResult acts only on
     * results carrying it.
     */
    public final int ACTCODE_SINGIN = 1;

    UserSharedPrefs userSharedPrefs;

    /**
     * INPUT_VERFY is used only by the verify action; the set action starts in INPUT_OLD when a
     * pattern is stored, else in INPUT_NEW, and then advances to CONFIRM.
     */
    private enum STATE{INPUT_VERFY,INPUT_OLD,INPUT_NEW,CONFIRM }
    private STATE state = null;
    /**
     * First drawing of the new pattern, held between INPUT_NEW and CONFIRM so the second drawing
     * can be compared before anything is saved.
     */
    public String strPwd;
    private Resources m_rs;
    String strAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gesturespwd);

        m_rs = getResources();
        strAction = getIntent().getStringExtra("action");

        text_tips = (TextView) findViewById(R.id.text_tips);
        userSharedPrefs = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        text_title = (TextView) findViewById(R.id.customcaptiontext);

        textForget = (TextView) findViewById(R.id.text_forget);

        ViewGroup customLay = (ViewGroup) findViewById(R.id.include);
        // Color 0 is fully transparent, so the included caption area shows the screen's own
        // background.
        customLay.setBackgroundColor(0);

        textForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPwd();
            }
        });

        // Verifying with no stored pattern leaves nothing to check, so the screen returns
        // RESULT_CANCELED at once and skips the rest of setup.
        if(strAction.equals(ACTVERFY) ){
            if( AlgoString.isEmpty(userSharedPrefs.getGesturePwd())){
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_inputpwd));
            text_title.setText(m_rs.getString(R.string.widget_text_gesturepwd_password_authentification));
            state = STATE.INPUT_VERFY;
        }else {
            if (AlgoString.isEmpty(userSharedPrefs.getGesturePwd())) {
                text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_inputnewpwdFirst));
                // With no existing pattern there is nothing to forget, so the forgot link is
                // hidden.
                textForget.setVisibility(View.GONE);
                state = STATE.INPUT_NEW;
            } else {
                text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_inputoldpwd));
                state = STATE.INPUT_OLD;
            }
            text_title.setText(m_rs.getString(R.string.widget_text_gesturepwd_setpwd));
        }
        gesturesThumView = (UIWGestureThumView) findViewById(R.id.gesturesthumView);
        gesturesPwdView = (UIWGesturePwdView) findViewById(R.id.gesturesView);
        // Gestures joining fewer than 4 points go to onTooShort instead of onComplete.
        gesturesPwdView.setMinPointLength(4);
        gesturesPwdView.setOnCompleteListener(new UIWGesturePwdView.OnCompleteListener() {
            @Override
            public void onTooShort(String password) {
                // In CONFIRM the hint says the patterns don't match, since a short drawing can
                // never equal the accepted first one.
                if(state == STATE.CONFIRM){
                    text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_not_confirm));
                }else{
                    text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_setpwd_atlest4_point));
                }
                Animation shake = AnimationUtils.loadAnimation(GesturePwdAct.this, R.anim.shake);
                text_tips.startAnimation(shake);
            }
            @Override
            public void onComplete(String password) {
                text_tips.setText("");
                if(strAction.equals(ACTVERFY) ){
                    String strPwd=userSharedPrefs.getGesturePwd();
                    // This is a plain string comparison against the saved pattern; a mismatch
                    // spends one attempt, while a match restores the full count and finishes with
                    // RESULT_OK.
                    if( !strPwd.equals(password)){
                        error();
                    }else{
                        gesturesThumView.fromString(password);
                        resetRemain();
                        sucess();
                    }
                }else if (strAction.equals(ACTSET) ) {
                    userSharedPrefs.getGesturePwdRemain();
                    if (state == STATE.INPUT_OLD) {
                        String strPwd = userSharedPrefs.getGesturePwd();
                        if (!strPwd.equals(password)) {
                            error();
                        } else {
                            gesturesThumView.fromString(password);
                            resetRemain();
                            gesturesPwdView.clearPassword();
                            text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_inputnewpwdFirst));
                            state = STATE.INPUT_NEW;
                            textForget.setVisibility(View.GONE);

                        }
                    } else if (state == STATE.INPUT_NEW) {
                        // Nothing is saved yet; the first drawing waits in strPwd for
                        // confirmation.
                        strPwd = password;
                        gesturesThumView.fromString(password);
                        gesturesPwdView.clearPassword();
                        text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_inputnewpwdSecond));
                        state = STATE.CONFIRM;
                    } else if (state == STATE.CONFIRM) {
                        // Only a second drawing equal to the first is saved. A mismatch keeps the
                        // state at CONFIRM and keeps strPwd, so the user must redraw the same
                        // first pattern, and no attempt is spent.
                        if (strPwd.equals(password)) {
                            gesturesThumView.fromString(password);
                            gesturesPwdView.clearPassword();
                            userSharedPrefs.setGesturePwd(strPwd);
                            sucess();

                        } else {
                            gesturesPwdView.setError();
                            gesturesPwdView.clearPassword();
                            text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_not_confirm));
                            Animation shake = AnimationUtils.loadAnimation(GesturePwdAct.this,
                                    R.anim.shake);
                            text_tips.startAnimation(shake);
                        }
                    }
                }
            }

        });

    }

    /**
     * Marks the drawn pattern as wrong, clears it and spends one attempt. With the counter at its
     * full 5, wrong tries leave 4, 3, 2 and 1 and show that number; on the fifth wrong try remain
     * is 1, which fails the > 1 test, so forgotPwd runs instead.
     */
    public void error( ) {
        gesturesPwdView.setError();
        gesturesPwdView.clearPassword();

        // Count down the remaining attempts; when none are left, fall back to sign-in
        int remain = userSharedPrefs.getGesturePwdRemain();
        if( remain > 1){
            remain--;
            userSharedPrefs.setGesturePwdRemain(remain);

            text_tips.setText(String.format(m_rs.getString(R.string.widget_text_gesturepwd_inputpwd_reamin), remain));
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            text_tips.startAnimation(shake);
        }else{
            forgotPwd();
        }
    }

    /**
     * Restores the attempt counter to 5 after a correct pattern and calls AppLockUtil's exitReset.
     */
    public void resetRemain(){
        userSharedPrefs.setGesturePwdRemain(5);
        AppLockUtil.getInstance(this).exitReset();
    }

    public void sucess(){
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Drops the stored pattern, restores the counter and marks the user signed out before opening
     * sign-in; the outcome returns to onActivityResult under ACTCODE_SINGIN. It is reached from
     * the forgot link or when error() runs out of attempts.
     */
    public void forgotPwd(){
        userSharedPrefs.setGesturePwd("");
        userSharedPrefs.setGesturePwdRemain(5);
        userSharedPrefs.setSignIn(false);
        Intent intent = new Intent(this,AccountSigninAct.class);
        startActivityForResult(intent, ACTCODE_SINGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either way the stored pattern stays cleared; a successful sign-in returns RESULT_OK to
        // this screen's caller, while any other result exits the whole app through exitCleanly(0).
        if(requestCode==ACTCODE_SINGIN){
            if(resultCode == RESULT_OK){
                userSharedPrefs.setGesturePwd("");
                userSharedPrefs.setGesturePwdRemain(5);
                setResult(RESULT_OK);
                finish();
            }else{
                userSharedPrefs.setGesturePwd("");
                userSharedPrefs.setGesturePwdRemain(5);
                AppMain.GetApplication().exitCleanly(0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
