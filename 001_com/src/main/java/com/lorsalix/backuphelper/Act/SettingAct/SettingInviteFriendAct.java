/*
 * Runs the invite-a-friend settings screen: it lets the user copy a download link, shows a
 * signed-in user's invite code, invite count and reward state, and shares an invitation through
 * QQ, QQ Zone, WeChat or Weibo. onCreate builds the three SDK clients and wires the copy button
 * through oldMethod. initializedUI checks connectivity, stores the sign-in flag in static
 * s_bIsLoginSuccess and, when signed in, calls requestUserInfo, which starts three worker threads.
 * Each thread posts a Notify through sendNotify that fills one view and sets its own static done
 * flag, and hideCurrentWorkingDlg hides the busy dialog only after all three flags are set. The
 * share builders read s_bIsLoginSuccess and m_strInvitationCode to choose between a personalised
 * invite link and the generic download link.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgRRColorGradual;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as the Weibo response handler: onResponse receives the result that handleWeiboResponse
 * parses from an intent in onCreate and onNewIntent.
 */
public class SettingInviteFriendAct extends ActivityEx
                                    implements IWeiboHandler.Response
{
    /**
     * Bound only in the signed-in branch of initializedUI; the notifies posted by requestUserInfo
     * write into these four views.
     */
    private TextView                    m_viewInviteCode;
    private TextView                    m_viewInviteNumber;
    private TextView                    m_viewIsUsed;
    private TextView                    m_viewClickDetails;
    /**
     * A new popup is built on each share-button click; its item listener dismisses it before
     * dispatching to a share method.
     */
    private SelectUnitPopupWindow       m_wndSelect;
    private Tencent                     m_apiTencent;
    private IWXAPI                      m_apiWeixin;
    private IWeiboShareAPI              m_apiWeibo;
    private UIWRRPBtn                   m_btnShare;
    /**
     * Values 1 and 2 select the QQ call in doShare; 3 and 4 select the WeChat scene in
     * shareToWeiXin.
     */
    private static final int            QQ_SHARE_FLAG               = 1;
    private static final int            QQ_ZONE_SHARE_FLAG          = 2;
    private static final int            WEIXIN_FRIENDS              = 3;
    private static final int            WEIXIN_CIRCLE_OF_FRIENDS    = 4;
    /**
     * Sent as "cflag" in the QQ friend share bundle only.
     */
    private static final int            EXTRA_FLAG                  = 0;
    /**
     * Prefix for WeChat transaction ids built by buildTransaction.
     */
    private static final String         WEIXIN_TRANSACTION          = "webpage";
    /**
     * Set from UserSharedPrefs when the account-ID request succeeds. When signed in, the share
     * builders concatenate it into text and links, so they expect it to be set by then, because
     * String.concat throws on a null argument.
     */
    private String                      m_strInvitationCode         = null;
    /**
     * Static, so every instance shares it; written in initializedUI only when a network is
     * connected, and read by every share builder.
     */
    private static boolean              s_bIsLoginSuccess           = false;
    /**
     * The "flag" extra from the launching intent; on Back, a non-empty value makes the screen
     * return RESULT_OK.
     */
    private String                      m_strIsAccBindPhoneSuccessActJump = null;

    /**
     * One static completion flag per worker thread in requestUserInfo. Each is set on both the
     * success and the error path, so the busy dialog waits for every request whatever its outcome.
     */
    private static volatile AtomicBoolean s_bIsThdRequestAccoutIDEnd        = new AtomicBoolean(false);
    private static volatile AtomicBoolean s_bIsThdRequestInvationDescEnd    = new AtomicBoolean(false);
    private static volatile AtomicBoolean s_bIsThdthdRequestAccountUsedItemEnd = new AtomicBoolean(false);


    /**
     * Read by position in the share builders: 0 title, 1 and 2 the two description parts, 3 the
     * site prefix that the invite code is appended to, 4 image, 5 app name, 6 the text used when
     * not signed in, 7 the download link used when not signed in.
     */
    private final int[] SHOW_TEXT_STRING_ID =
    {
        R.string.share_info_title,
        R.string.share_info_describe,
        R.string.share_info_describe_next,
        R.string.share_info_site,
        R.string.share_info_image,
        R.string.share_info_app_name,
        R.string.share_info_not_login,
        R.string.share_info_download_apk_url

    };

    /**
     * App ID passed to Tencent.createInstance in onCreate.
     */
    public final class QQ_SHARE
    {
        public static final String APP_ID       = "YOUR_QQ_APP_ID";
    }

    /**
     * The same ID both creates the WeChat API and registers it.
     */
    public final class WEIXIN_SHARE
    {
        public static final String APP_ID       = "YOUR_WEIXIN_APP_ID";
    }

    /**
     * The key, redirect URL and scope are combined into an AuthInfo in shareToSinaWeiBo; APP_KEY
     * also creates the Weibo share API in onCreate.
     */
    public final class SINA_SHARE
    {
        public static final String APP_KEY      = "YOUR_SINA_APP_KEY";
        public static final String REDIRECT_URL = "http://www.sina.com";
        public static final String SCOPE        = "email,direct_messages_read,direct_messages_write,"
                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                + "follow_app_official_microblog," + "invitation_write";
    }

    /**
     * Turns each QQ share callback into a short toast with the cancel, ok or fail string; doShare
     * and onActivityResult create a fresh instance each time.
     */
    private class ListenerShareToQQ implements IUiListener
    {
        @Override
        public void onCancel()
        {
            Toast.makeText(SettingInviteFriendAct.this,getResources().getString(R.string.tips_error_cancel), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response)
        {
            Toast.makeText(SettingInviteFriendAct.this, getResources().getString(R.string.tips_error_ok), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e)
        {
            Toast.makeText(SettingInviteFriendAct.this, getResources().getString(R.string.tips_error_fail), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Receives the messages built by sendNotify; each Message carries an ActCmn.Notify in its obj
     * field.
     */
    private ActCmn.CmnHandler  m_h = new ActCmn.CmnHandler();  

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_invite_friend);

        // All three clients are created before the savedInstanceState branch, because
        // handleWeiboResponse below needs m_apiWeibo.
        m_apiTencent = Tencent.createInstance(QQ_SHARE.APP_ID,this);
        m_apiWeibo   = WeiboShareSDK.createWeiboAPI(this, SINA_SHARE.APP_KEY);
        m_apiWeibo.registerApp(); // 将应用注册到微博客户端
        m_apiWeixin  = WXAPIFactory.createWXAPI(this, WEIXIN_SHARE.APP_ID);
        m_apiWeixin.registerApp(WEIXIN_SHARE.APP_ID);
        if (savedInstanceState != null)
        {
            m_apiWeibo.handleWeiboResponse(getIntent(), this);// 当Activity被重新初始化时（该Activity处于后台时，可能会由于内存不足被杀掉了）,
                                                              // 需要调用此方法。handleWeiboResponse(Intent intent,
                                                              // IWeiboHandler.Response response)
                                                              // 处理intent 和接收微博的相应
        }
        // The launching intent is expected to carry an extras Bundle with a "flag" string, because
        // this line dereferences getExtras() and onKeyDown calls equals on the stored value.
        m_strIsAccBindPhoneSuccessActJump = getIntent().getExtras().getString("flag");
        
        // Wires the copy-link button; this is the last setup step in onCreate.
        oldMethod();
    }
    
    /**
     * Sets up button1 so that a click copies the fixed download URI to the system clipboard and
     * then shows a system notice confirming the copy.
     */
    private void oldMethod()
    {
        final Uri m_uriAddress = Uri.parse("http://downloads.example/app/Release/app.apk");
        Button btn = (Button) findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener()
        {        
            @SuppressWarnings("deprecation")
            @SuppressLint({ "ServiceCast", "NewApi" })
            @Override
            public void onClick(View v)
            {
                // Below API level 11 only the text-only android.text.ClipboardManager exists;
                // later levels use ClipData, here a URI clip with an empty label that the content
                // resolver can use to look up the URI's type.
                if (Build.VERSION.SDK_INT < 11)
                { // 如果系统SDK版本在3.0以下
                    android.text.ClipboardManager cmb = (android.text.ClipboardManager) SettingInviteFriendAct.this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(m_uriAddress.toString());
    
                }
                else
                { // 如果系统SDK版本在3.0及其以上
                    android.content.ClipboardManager cbm = (android.content.ClipboardManager) getSystemService(
                                            Context.CLIPBOARD_SERVICE);
                    cbm.setPrimaryClip(ClipData.newUri(
                    getContentResolver(), "",m_uriAddress));
                }

                // The confirmation is shown after either clipboard branch.
                LogicControlCenter  lcc = AppMain.GetApplication().getLCC();
                UIDriver            uidv    = lcc.GetUIDv();

                uidv.popSysNotify(
                    SettingInviteFriendAct.this,
                    SettingInviteFriendAct.this.getResources().getString(R.string.sysnotify_setting_invitefriend_hascopytoclipboard));
            }
        });
    }

    /**
     * Every step here depends on a connected network; when offline, only a network-disconnected
     * notice appears and neither the views nor the share button are set up.
     */
    private void initializedUI()
    {

           final AppMain             am  = (AppMain)getApplication();
        final LogicControlCenter  lcc = am.getLCC();
           final UIDriver            uidv    = lcc.GetUIDv();

          //查看网络是否链接
        final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A four-part check: the manager exists, an active network exists, and it is both
        // available and connected. requestUserInfo and its error notifies repeat the same check.
        if (conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())
        {
            // The sign-in state is cached in the static field so the share builders can choose
            // signed-in or generic content later.
            s_bIsLoginSuccess = lcc.getUserSharedPerfs().getSignin();

            if (s_bIsLoginSuccess == true)
            {
                findViewById(R.id.login_success_view).setVisibility(View.VISIBLE);
                findViewById(R.id.bindphonetips).setVisibility(View.VISIBLE);
                m_viewInviteCode   = (TextView) findViewById(R.id.invite_code);
                m_viewInviteNumber = (TextView) findViewById(R.id.yaoqing_number);
                m_viewIsUsed       = (TextView) findViewById(R.id.get_flow_number);
                m_viewClickDetails = (TextView) findViewById(R.id.click_for_event_details);
                // The movement method makes the link that requestUserInfo later places here
                // clickable; the paint flags add an underline and anti-aliasing.
                m_viewClickDetails.setText(getResources().getString(R.string.weiget_text_share_event_details_tips));
                m_viewClickDetails.setLinkTextColor(getResources().getColor(R.color.yellow_text));
                m_viewClickDetails.setMovementMethod(LinkMovementMethod.getInstance());
                m_viewClickDetails.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
                m_viewClickDetails.getPaint().setAntiAlias(true);                  // 抗锯齿^^
                // 请求服务器获取个人信息
                requestUserInfo();

            }else
            {
                // When not signed in, only the no-login view is shown; the invite views stay
                // unbound, but sharing still works with the generic text and download link.
                findViewById(R.id.no_login_view).setVisibility(View.VISIBLE);
            }

            // The share button is shown in both sign-in states.
            m_btnShare      = (UIWRRPBtn) findViewById(R.id.button);
            m_btnShare.setVisibility(View.VISIBLE);
            // Looks up the button's rounded-rect gradient background presenter by class name and
            // index 0, and sets its corner radius and border width to zero; the cast expects that
            // presenter to be present.
            UIPBkgRRColorGradual uipBkgRRColorGradual = (UIPBkgRRColorGradual) m_btnShare.getCtn().getPresentByName(UIPBkgRRColorGradual.class.getName(), 0);
            uipBkgRRColorGradual.setDefRR(0.0f);
            uipBkgRRColorGradual.setBorderWidth(0.0f);

            m_btnShare.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Records a UI statistic; the format yields
                    // result="\open_software\set_up\invite_friends\share" count="1", since each
                    // "\\" in the Java literal is one backslash.
                    AppMain.GetApplication().getLCC().GetStatDriver().record("msg","ui",String.format("result=\"%s\" count=\"%d\"","\\open_software\\set_up\\invite_friends\\share", 1));
                    m_wndSelect = new SelectUnitPopupWindow(SettingInviteFriendAct.this, new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // The popup is dismissed before the switch, so it closes even when the
                            // clicked id matches no case.
                            m_wndSelect.dismiss();

                            // Five ids map to targets: share_weixin gives a WeChat chat share
                            // (WEIXIN_FRIENDS), share_friend a WeChat timeline share
                            // (WEIXIN_CIRCLE_OF_FRIENDS), then QQ friend, QQ Zone and Weibo.
                            switch (v.getId())
                            {
                                case R.id.share_weixin:
                                {
                                    shareToWeiXin(WEIXIN_FRIENDS);
                                }
                                break;

                                case R.id.share_friend:
                                {
                                    shareToWeiXin(WEIXIN_CIRCLE_OF_FRIENDS);
                                }
                                break;

                                case R.id.share_qq:
                                {
                                    shareToQQFriend();
                                }
                                break;

                                case R.id.share_qq_zone:
                                {
                                    shareToQQZone();
                                }
                                break;

                                case R.id.share_sina:
                                {
                                    shareToSinaWeiBo();
                                }
                                break;
                            }
                        }
                    });
                    // Shows the picker at the bottom centre of the window that holds the clicked
                    // button.
                    m_wndSelect.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            });
        }
        else
        {
            // Offline: the notice is the only effect.
            uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
        }
    }

    // 请求用户的账号信息
    public void requestUserInfo()
    {
        // Runs three independent requests using the stored account and password, each on its own
        // ThreadEx, and passes each result to the UI through sendNotify. The busy dialog opens
        // before the first thread starts.
        AppMain             am  = (AppMain)getApplication();
        final LogicControlCenter  lcc = am.getLCC();
        final UIDriver            uidv    = lcc.GetUIDv();
        final NetworkDriver       nwdv    = lcc.GetNetworkDv();
        final UserSharedPrefs     usp     = lcc.getUserSharedPerfs();
        final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())
        {
            // The credentials are read once on the calling thread and captured as finals for all
            // three threads.
            final String strAccount   = usp.getAccount();
            final String strPassword  = usp.getPassword();
            // Hidden again by hideCurrentWorkingDlg once all three done flags are set.
            showWorkingDlg(getString(R.string.widget_text_quickcleanup_to_deepcleanup));
            ThreadEx thdRequestAccoutID = new ThreadEx("requestAccoutID")
            {
                @Override
                public void run()
                {
                    super.run();
                    // A blocking network call, kept off the calling thread.
                    NetworkDriver.REQUEST_ACCOUNTID_RES res = nwdv.requestAccoutID(strAccount, strPassword);
                    switch(res)
                    {
                    case OK:
                        {
                            class NotifyImple extends ActCmn.Notify
                            {

                                @Override
                                public void onNotify()
                                {
                                    // Reads the invite code from UserSharedPrefs after the OK
                                    // result. For example, with site prefix S and code ABC, the
                                    // link below points to S + "ABC" and shows the event-details
                                    // tip as its text.
                                    m_strInvitationCode = usp.getInviteCode();
                                    m_viewInviteCode.setText(getResources().getString(R.string.weiget_text_share_invitation_code)+m_strInvitationCode);
                                    m_viewClickDetails.setText(Html.fromHtml("<a href='" + getResources().getString(SHOW_TEXT_STRING_ID[3])+m_strInvitationCode + "'>" + getResources().getString(R.string.weiget_text_share_event_details_tips) + "</a>"));
                                    // The flag is set before the hide check, so this request
                                    // counts as one of the three.
                                    s_bIsThdRequestAccoutIDEnd.set(true);
                                    hideCurrentWorkingDlg();
                                }

                            }
                            sendNotify(new NotifyImple());
                        }
                        break;

                    // If Assert.AST returns, these three results fall through into default and get
                    // the same error notice.
                    case INVALID_ACCOUNT:
                    case INVALID_PARAM:
                    case PASSWORD_ERROR:
                        Assert.AST(false);
                        
                    default:
                        class NotifyImple extends ActCmn.Notify
                        {

                            @Override
                            public void onNotify()
                            {
                                // Connectivity is checked again when the notice is shown, to
                                // choose between the unknown-error and network-disconnected
                                // messages.
                                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if(conn!=null && conn.getActiveNetworkInfo()!=null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())
                                {
                                    uidv.popSysNotify(SettingInviteFriendAct.this,getResources().getString(R.string.sysnotify_cmn_unknown));
                                }
                                else
                                {
                                    uidv.popSysNotify(SettingInviteFriendAct.this,getResources().getString(R.string.sysnotify_cmn_networkdisconnect));

                                }
                                // The flag is also set on the error path, so a failed request does
                                // not leave the busy dialog open.
                                s_bIsThdRequestAccoutIDEnd.set(true);
                                hideCurrentWorkingDlg();
                            }

                        }
                        sendNotify(new NotifyImple());
                        break;

                    }

                }
    
            };
            // The three threads start back to back with no ordering between them, so their
            // notifies can arrive in any order.
            thdRequestAccoutID.start();
    
            ThreadEx  thdRequestInvationDesc = new ThreadEx("requestInvationDesc")
            {
                @Override
                public void run()
                {
                    super.run();
                    NetworkDriver.REQUEST_INVATION_DESC_RES res = nwdv.requestInvationDesc(strAccount, strPassword);
                    switch(res)
                    {
                    case OK:
                        {
                            class NotifyImple extends ActCmn.Notify
                            {
    
                                @Override
                                public void onNotify()
                                {
                                    // The invite count is read from UserSharedPrefs after the OK
                                    // result.
                                    m_viewInviteNumber.setText(String.valueOf(usp.getUseInviteNumber()));
                                    s_bIsThdRequestInvationDescEnd.set(true);
                                    hideCurrentWorkingDlg();
                                }
    
                            }
                            sendNotify(new NotifyImple());
                        }
                        break;
    
                    // If Assert.AST returns, these results fall through into default.
                    case INVALID_ACCOUNT:
                    case INVALID_PARAM:
                    case PASSWORD_ERROR:
                        Assert.AST(false);
                        
                    default:
                        class NotifyImple extends ActCmn.Notify
                        {

                            @Override
                            public void onNotify()
                            {
                                // Chooses the message from the connectivity state at the time the
                                // notice is shown.
                                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if(conn!=null && conn.getActiveNetworkInfo()!=null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())
                                {
                                    uidv.popSysNotify(SettingInviteFriendAct.this,getResources().getString(R.string.sysnotify_cmn_unknown));
                                }
                                else
                                {
                                    uidv.popSysNotify(SettingInviteFriendAct.this,getResources().getString(R.string.sysnotify_cmn_networkdisconnect));

                                }
                                // Set on the error path too, like the other two flags.
                                s_bIsThdRequestInvationDescEnd.set(true);
                                hideCurrentWorkingDlg();
                            }

                        }
                        sendNotify(new NotifyImple());

    
                        break;
                    }
    
                }
    
            };
            thdRequestInvationDesc.start();
            ThreadEx   thdRequestAccountUsedItem = new ThreadEx("requestAccountUsedItem")
            {
                @Override
                public void run()
                {
                    super.run();
                    NetworkDriver.REQUEST_ACCOUNT_USEDITEM_RES res = nwdv.requestAccountUsedItem(strAccount, strPassword);
                    switch(res)
                    {
                    case OK:
                        {
                            class NotifyImple extends ActCmn.Notify
                            {
    
                                @Override
                                public void onNotify()
                                {
                                    // Shows the yes or no string depending on getReceiveTraffic.
                                    m_viewIsUsed.setText(usp.getReceiveTraffic() ? getResources().getString(R.string.share_info_yes_receive) : getResources().getString(R.string.share_info_no_receive));
                                    s_bIsThdthdRequestAccountUsedItemEnd.set(true);
                                    hideCurrentWorkingDlg();

                                }
    
                            }
                            sendNotify(new NotifyImple());
    
                        }
                        break;
    
                    // If Assert.AST returns, these results fall through into default.
                    case INVALID_ACCOUNT:
                    case INVALID_PARAM:
                    case PASSWORD_ERROR:
                        Assert.AST(false);
                        
                    default:
                        class NotifyImple extends ActCmn.Notify
                        {

                            @Override
                            public void onNotify()
                            {
                                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                                if(conn!=null && conn.getActiveNetworkInfo()!=null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())
                                {
                                    uidv.popSysNotify(SettingInviteFriendAct.this,getResources().getString(R.string.sysnotify_cmn_unknown));
                                }
                                else
                                {
                                    uidv.popSysNotify(SettingInviteFriendAct.this,getResources().getString(R.string.sysnotify_cmn_networkdisconnect));

                                }
                                // Set on the error path too, so all three outcomes count toward
                                // hiding the dialog.
                                s_bIsThdthdRequestAccountUsedItemEnd.set(true);
                                hideCurrentWorkingDlg();
                            }

                        }
                        sendNotify(new NotifyImple());
                        break;
    
                    }
    
                }          
            };
            // The busy dialog stays open until this thread and the other two have each posted a
            // notify.
            thdRequestAccountUsedItem.start();
        }
        else
        {
            uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
        }
    }
    /**
     * Wraps the Notify in a pooled Message and hands it to m_h, which dispatches it; no other
     * fields of the message are set.
     */
    private void sendNotify(ActCmn.Notify n)
    {
        android.os.Message msg = android.os.Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }
    /**
     * Called from every notify. With two flags true and the third false it does nothing, so the
     * notify that sets the last flag is the one that hides the dialog.
     */
    private void hideCurrentWorkingDlg()
    {
        if (s_bIsThdRequestAccoutIDEnd.get() == true && 
            s_bIsThdRequestInvationDescEnd.get() == true &&
            s_bIsThdthdRequestAccountUsedItemEnd.get() == true)
        {
            hideWorkingDlg();
        }
    }


    /**
     * Builds the QQ friend share bundle and passes it to doShare with QQ_SHARE_FLAG; unlike the QQ
     * Zone variant it also sends appName and cflag, and imageUrl as a single string.
     */
    private void shareToQQFriend()
    {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getResources().getString(SHOW_TEXT_STRING_ID[0]));
        // Signed in with code ABC, the summary is part1 + part2 + "ABC" + "\""; when not signed in
        // it is the not-logged-in text.
        params.putString("summary",
                s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[1]).concat(getResources().getString(SHOW_TEXT_STRING_ID[2])).concat(m_strInvitationCode).concat("\"") : getResources().getString(SHOW_TEXT_STRING_ID[6]));
        // The link is the site prefix plus the code when signed in, otherwise the generic download
        // link.
        params.putString("targetUrl", s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[3]).concat(m_strInvitationCode) : getResources().getString(SHOW_TEXT_STRING_ID[7]));
        params.putString("imageUrl", getResources().getString(SHOW_TEXT_STRING_ID[4]));
        params.putString("appName", getResources().getString(SHOW_TEXT_STRING_ID[5]));
        params.putInt("cflag", EXTRA_FLAG);
        doShare(params, QQ_SHARE_FLAG);
    }

    /**
     * QQ Zone takes imageUrl as a string list, here holding one entry; appName and cflag are not
     * sent.
     */
    private void shareToQQZone()
    {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getResources().getString(SHOW_TEXT_STRING_ID[0]));
        params.putString("summary",
                s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[1]).concat(getResources().getString(SHOW_TEXT_STRING_ID[2])).concat(m_strInvitationCode).concat("\"") : getResources().getString(SHOW_TEXT_STRING_ID[6]));
        params.putString("targetUrl", s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[3]).concat(m_strInvitationCode) : getResources().getString(SHOW_TEXT_STRING_ID[7]));
        ArrayList<String> listImageUrl = new ArrayList<String>();
        listImageUrl.add(getResources().getString(SHOW_TEXT_STRING_ID[4]));
        params.putStringArrayList("imageUrl", listImageUrl);
        doShare(params, QQ_ZONE_SHARE_FLAG);
    }

    /**
     * Posts the share call through InternalThreadManager's main handler; TYPE picks shareToQQ or
     * shareToQzone, and any other value does nothing.
     */
    private void doShare(final Bundle params, final int TYPE)
    {
        InternalThreadManager.getMainHandler().post(new Runnable()
        {
            public void run()
            {
                if (TYPE == QQ_SHARE_FLAG)
                {
                    m_apiTencent.shareToQQ(SettingInviteFriendAct.this, params, new ListenerShareToQQ());// 分享到QQ好友
                }
                else if (TYPE == QQ_ZONE_SHARE_FLAG)
                {
                    m_apiTencent.shareToQzone(SettingInviteFriendAct.this, params, new ListenerShareToQQ());// 分享到QQ空间
                }

            }
        });
    }

    /**
     * Sends one Weibo message that combines text, an image and a webpage card, tagged with the
     * current time in milliseconds as its transaction.
     */
    private void shareToSinaWeiBo()
    {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        weiboMessage.textObject = getTextObject();
        weiboMessage.imageObject = getImageObj();
        weiboMessage.mediaObject = getWebpageObj();
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // Auth settings come from SINA_SHARE; a stored token is reused when AccessTokenKeeper
        // returns one, otherwise an empty token is sent.
        AuthInfo authInfo = new AuthInfo(this, SINA_SHARE.APP_KEY, SINA_SHARE.REDIRECT_URL, SINA_SHARE.SCOPE);
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String strToken = "";
        if (accessToken != null)
        {
            strToken = accessToken.getToken();
        }

        // Of the three auth callbacks, only onComplete acts; an exception or a cancel is ignored
        // here.
        m_apiWeibo.sendRequest(this, request, authInfo, strToken, new WeiboAuthListener()
        {

            @Override
            public void onWeiboException(WeiboException arg0)
            {
            
            }

            @Override
            public void onComplete(Bundle bundle)
            {
                // Parses the token returned by authorisation and stores it, so the next share can
                // send it.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);

            }

            @Override
            public void onCancel()
            {
            
            }
        });

    }

    /**
     * Unlike the QQ and WeChat summaries, the Weibo text starts with the title in both sign-in
     * states: title + part1 + part2 + code + "\"" when signed in, otherwise title + the
     * not-logged-in text.
     */
    private TextObject getTextObject()
    {
        TextObject textObject = new TextObject();
        textObject.text = s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[0]).concat(getResources().getString(SHOW_TEXT_STRING_ID[1])).concat(getResources().getString(SHOW_TEXT_STRING_ID[2])).concat(m_strInvitationCode).concat("\"") : getResources().getString(SHOW_TEXT_STRING_ID[0]).concat(getResources().getString(SHOW_TEXT_STRING_ID[6]));

        return textObject;
    }

    /**
     * Decodes the share image from resources on each call and attaches it as the message image.
     */
    private ImageObject getImageObj()
    {
        ImageObject imageObject = new ImageObject();
        Bitmap      bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_202_share);
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * Builds the webpage card with a new GUID on each call; its actionUrl follows the same
     * signed-in or generic link rule as the other targets.
     */
    private WebpageObject getWebpageObj()
    {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify      = Utility.generateGUID();
        mediaObject.title         = getResources().getString(SHOW_TEXT_STRING_ID[0]);
        mediaObject.description   = getResources().getString(R.string.share_info_sinaweibo_webpage_describe);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_202_share);
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl   = s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[3]).concat(m_strInvitationCode) : getResources().getString(SHOW_TEXT_STRING_ID[7]);
        mediaObject.defaultText = getResources().getString(R.string.share_info_defaulttext);

        return mediaObject;
    }


    /**
     * Builds a WeChat webpage message and sends it to a chat or the timeline, depending on Type.
     */
    public void shareToWeiXin(int Type)
    {
        // The toast shows only when isWXAppInstalled and isWXAppSupportAPI both return false.
        if (!m_apiWeixin.isWXAppInstalled() && !m_apiWeixin.isWXAppSupportAPI())
            Toast.makeText(this, getResources().getString(R.string.tips_wechat_is_not_installed), Toast.LENGTH_SHORT).show();

        WXWebpageObject webpageObject = new WXWebpageObject();
        // Signed in: site prefix + code; otherwise the generic download link.
        webpageObject.webpageUrl = s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[3]).concat(m_strInvitationCode) : getResources().getString(SHOW_TEXT_STRING_ID[7]);
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title          = getResources().getString(SHOW_TEXT_STRING_ID[0]);
        msg.description    = s_bIsLoginSuccess == true ? getResources().getString(SHOW_TEXT_STRING_ID[1]).concat(getResources().getString(SHOW_TEXT_STRING_ID[2])).concat(m_strInvitationCode).concat("\"") : getResources().getString(SHOW_TEXT_STRING_ID[6]);
        // The thumbnail bitmap is compressed to PNG bytes and recycled, since needRecyle is true.
        msg.thumbData      = bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_202_share_weixin), true);
        SendMessageToWX.Req req       = new SendMessageToWX.Req();
        // For example, at millisecond value 123 this gives "webpage123".
        req.transaction    = buildTransaction(WEIXIN_TRANSACTION);
        req.message        = msg;
        
        // WEIXIN_CIRCLE_OF_FRIENDS posts to the timeline and WEIXIN_FRIENDS to a chat; any other
        // Type leaves the scene at the request's default.
        if (Type == WEIXIN_CIRCLE_OF_FRIENDS)
        {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }else if (Type == WEIXIN_FRIENDS)
        {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        // 调用api接口发送数据到微信
        m_apiWeixin.sendReq(req);

    }

    /**
     * Appends the current milliseconds to the type; a null type gives the bare millisecond string.
     */
    private String buildTransaction(final String type)
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes the bitmap as PNG and returns the bytes; when needRecyle is true the bitmap is
     * recycled and the caller must not draw it afterwards.
     */
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecyle)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecyle)
        {
            bmp.recycle();
        }

        // The bytes are copied out before close; closing a ByteArrayOutputStream has no effect on
        // the data already written.
        byte[] result = output.toByteArray();
        try
        {
            output.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Passes the result of the two listed request codes on to Tencent.onActivityResultData with a
     * fresh listener, which then shows the QQ outcome toast; other codes get only the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // QQ 与 QQ空间分享的返回结果
        if (m_apiTencent != null)
        {
            if (requestCode == 10104)
            {
                Tencent.onActivityResultData(requestCode, resultCode, data, new ListenerShareToQQ());
            }
            else if (requestCode == 10103)
            {
                Tencent.onActivityResultData(requestCode, resultCode, data, new ListenerShareToQQ());
            }
        }

    }

    /**
     * Releases the Tencent client's resources when it was created.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (m_apiTencent != null)
        {
            m_apiTencent.releaseResource();
        }
        this.finish();

    }

    /**
     * Weibo result codes 0, 1 and 2 show the ok, cancel and fail toasts; any other code shows
     * nothing.
     */
    @Override
    public void onResponse(BaseResponse baseResponse)
    {
        switch (baseResponse.errCode)
        {
        case 0:
            Toast.makeText(this, getResources().getString(R.string.tips_error_ok), Toast.LENGTH_SHORT).show();
            break;
        case 1:
            Toast.makeText(this, getResources().getString(R.string.tips_error_cancel), Toast.LENGTH_SHORT).show();
            break;
        case 2:
            Toast.makeText(this, getResources().getString(R.string.tips_error_fail), Toast.LENGTH_SHORT).show();
            break;
        }
    }

    /**
     * On Back, a non-empty flag extra sets RESULT_OK (an empty string sets no result) and the
     * activity finishes; the key then goes on to the super handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!m_strIsAccBindPhoneSuccessActJump.equals(""))
            {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses the intent passed in here, because getIntent() keeps returning the intent that started
     * the activity unless setIntent is called.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
 
        
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，回调 onResponse()方法
        m_apiWeibo.handleWeiboResponse(intent, this);
    }   
}
