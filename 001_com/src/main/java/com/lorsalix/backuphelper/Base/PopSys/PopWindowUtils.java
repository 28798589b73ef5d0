/*
 * Keeps a static registry of floating overlay views shown through the system WindowManager, keyed
 * by the integer value of a PopId, so each kind of pop is added at most once until it is
 * dismissed. showPop builds or receives the view, records it in the map, then adds it to the
 * window with params from one of the two param builders. dismissPop and clearPop detach views from
 * the window manager and then drop their map entries. The application context and WindowManager
 * are cached by the first showPop call, so removal only works after a pop has been shown.
 * HomeKeyReceiver clears every pop when system dialogs are closed.
 */
package com.lorsalix.backuphelper.Base.PopSys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UINoScrollListView;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWGesturePwdView;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWGestureThumView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PopWindowUtils {

    /**
     * The integer values are the keys of mPopMap, so each constant needs its own value or two pops
     * would share one slot.
     */
    public enum PopId{
        EXAMPLE_FLOAT_ICON(0) ,LOCK_MODE(1), LOCK_GST(2);
        int value;
        private PopId(int v){
            this.value = v;
        }
        public int getValue(){ return value; }
    }

    /**
     * Holds the view currently added for each PopId value; the presence of a non-null entry is the
     * only thing isPopShown checks.
     */
    private static Map<Integer,View> mPopMap = new HashMap();
    /**
     * Application context cached on the first showPop call; the gesture view also uses it to load
     * the shake animation and to get AppLockUtil.
     */
    private static Context mContext = null;
    private static WindowManager mWindowManager = null;

    /**
     * Reads only the map, so a view stays "shown" until its entry is removed, even if it has left
     * the window some other way.
     */
    public static boolean isPopShown(PopId id){
        boolean ret = false;
        try{
            View v = mPopMap.get(id.getValue());
            if (v != null){
                ret = true;
            }
        }catch (Exception e){
            ret = false;
        }
        return  ret;
    }

    /**
     * showPop(PopId, Context) builds layout params only when this returns true. A null view is
     * still stored, and isPopShown then treats that id as not shown.
     */
    private static boolean putPopView(Integer popId, View popV){
        boolean ret = false;
        try{
            mPopMap.put(popId, popV);
            ret = true;
        }catch (Exception e){
            ret = false;
        }
        return ret;
    }

    /**
     * Detaches the mapped view but leaves its map entry, which callers remove themselves. Any
     * exception is swallowed and reported as false, for example when no WindowManager is cached
     * yet or the id has no view.
     */
    private static boolean removePopView(Integer popId){
        boolean ret = false;
        try{
            mWindowManager.removeView(mPopMap.get(popId));
            ret = true;
        }catch (Exception e){
            ret = false;
        }
        return ret;
    }

    /**
     * Does nothing if the id already has a view. The view is built with the passed context. The
     * small icon gets non-focusable wrap-content params, while both lock pops get full-screen
     * focusable params so their Back-key listeners receive key events. The view is added only when
     * both the view and the params exist.
     */
    public static void showPop(PopId popId, Context context){

        if (!isPopShown(popId)){
            // Both fields are set once, so later calls with other contexts keep using the first
            // application context and window manager.
            if (mContext == null){
                mContext = context.getApplicationContext();
            }
            if (mWindowManager == null){
                mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            }
            View popView = null;
            WindowManager.LayoutParams lp = null;
            switch(popId){
                case EXAMPLE_FLOAT_ICON: popView = setUpExampleFloatView(context);
                    if (putPopView(PopId.EXAMPLE_FLOAT_ICON.getValue(), popView))
                        lp = getUnCancelablePopParams();
                    break;
                case LOCK_MODE: popView = setUpLockModeView(context, true);
                    if (putPopView(PopId.LOCK_MODE.getValue(), popView))
                        lp = getCancelablePopParams(true);
                    break;
                case LOCK_GST: popView = setUpLockGstView(context);
                    if (putPopView(PopId.LOCK_GST.getValue(), popView))
                        lp = getCancelablePopParams(true);
                    break;
                default:break;
            }
            if (popView != null && lp != null)
                mWindowManager.addView(popView, lp);
        }
    }

    /**
     * Uses the same once-per-id rule as the other overload, but with a view and params the caller
     * supplies. popV is stored under the id before the null check, and it is added only when both
     * popV and lp are non-null.
     */
    public static void showPop(PopId popId, View popV, WindowManager.LayoutParams lp, Context context){

        if (!isPopShown(popId)){
            if (mContext == null){
                mContext = context.getApplicationContext();
            }
            if (mWindowManager == null){
                mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            }

            switch(popId){
                case EXAMPLE_FLOAT_ICON: putPopView(PopId.EXAMPLE_FLOAT_ICON.getValue(), popV);
                    break;
                case LOCK_MODE: putPopView(PopId.LOCK_MODE.getValue(), popV);
                    break;
                case LOCK_GST: putPopView(PopId.LOCK_GST.getValue(), popV);
                    break;
                default:break;
            }
            if (popV != null & lp != null)
                mWindowManager.addView(popV, lp);
        }
    }

    /**
     * Leaving out FLAG_NOT_FOCUSABLE lets the window take focus, which the lock pops' key
     * listeners need. TYPE_TOAST is used from API 19 and TYPE_SYSTEM_ALERT below that. From API
     * 18, LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS let the window extend past screen decorations.
     * isFullScreen picks MATCH_PARENT or WRAP_CONTENT for both sides, and the window is always
     * centered.
     */
    public static WindowManager.LayoutParams getCancelablePopParams(boolean isFullScreen){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 19) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        params.format = PixelFormat.RGBA_8888;
        if (isFullScreen) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * FLAG_NOT_FOCUSABLE sends key events to whatever lies behind, so this overlay cannot be
     * closed with Back. With START gravity, the lp.x and lp.y values set by the drag handler are
     * offsets from that edge.
     */
    public static WindowManager.LayoutParams getUnCancelablePopParams(){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.START;
        return params;
    }

    /**
     * The entry is removed even if detaching failed, so afterwards isPopShown returns false and
     * the id can be shown again.
     */
    public static void dismissPop(PopId popId){
        removePopView(popId.getValue());
        mPopMap.remove(popId.getValue());
    }

    /**
     * The iterator's own remove drops each entry during the loop without a
     * ConcurrentModificationException, and each view is detached before its entry goes.
     */
    public static void clearPop(){
        Iterator<Map.Entry<Integer,View>> it = mPopMap.entrySet().iterator();
        while(it.hasNext()){
            removePopView(it.next().getKey());
            it.remove();
        }
    }

    /**
     * Inflates a titled list of six lock-timing choices with radio-style icons and an OK button.
     * The lockModeInfos array holds the choice state and is shared by the adapter, the item-click
     * handler and the OK handler. Passing true for isNotInZoomCancelable adds dismissal on touches
     * outside the panel.
     */
    private static View setUpLockModeView(final Context context, boolean isNotInZoomCancelable){
        View view = LayoutInflater.from(context).inflate(R.layout.pop_confirm_list,null);
        final View pLayout = view.findViewById(R.id.layout);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(context.getResources().getString(R.string.widget_text_gesturepwd_app_lock_mode));
        UINoScrollListView popListView = (UINoScrollListView)view.findViewById(R.id.listview);

        View okV = view.findViewById(R.id.btn_ok);
        if (isNotInZoomCancelable){
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A down touch whose point, in the root view's coordinates, falls outside the
                    // panel's global visible rect closes the pop. Returning false leaves the event
                    // to other handlers.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Rect rect = new Rect();
                        pLayout.getGlobalVisibleRect(rect);
                        if(!rect.contains(x, y)){
                            dismissPop(PopId.LOCK_MODE);
                        }
                    }
                    return false;
                }
            });
        }

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back dismisses on release. Returning true for both its down and up events
                // consumes the key, and other keys return false.
                boolean retValue = true;
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            dismissPop(PopId.LOCK_MODE);
                        break;
                    default: retValue = false;break;
                }
                return retValue;
            }
        });

        class LockInfo{
            boolean lockSts;
            String lockTxt;
            LockInfo(String lockTxt,boolean lockSts){
                this.lockSts = lockSts;
                this.lockTxt = lockTxt;
            }
        };

        final AppLockUtil lockTool = AppLockUtil.getInstance(context);
        // The row order must match the values of AppLockUtil.LOCK_MODE. The current mode's value
        // indexes this array, and OK maps the checked row back to the mode with the same value.
        // For example, mode value 2 checks the third row, 5 minutes after screen lock.
        final LockInfo[] lockModeInfos = new LockInfo[]{
                new LockInfo(context.getString(R.string.widget_text_gesturepwd_app_lock_immediately_after_exited),false),
                new LockInfo(context.getString(R.string.widget_text_gesturepwd_app_lock_immediately_after_screen_locked),false),
                new LockInfo(context.getString(R.string.widget_text_gesturepwd_app_lock_5mins_later_after_screen_locked),false),
                new LockInfo(context.getString(R.string.widget_text_gesturepwd_app_lock_15mins_later_after_screen_locked),false),
                new LockInfo(context.getString(R.string.widget_text_gesturepwd_app_lock_30mins_later_after_screen_locked),false),
                new LockInfo(context.getString(R.string.widget_text_gesturepwd_app_lock_60mins_later_after_screen_locked),false)
        };
        // A mode value outside 0..5 would throw ArrayIndexOutOfBoundsException on the next line.
        int lockIndex = lockTool.getLockMode().getValue();
        lockModeInfos[lockIndex].lockSts = true;

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return lockModeInfos.length;
            }

            @Override
            public Object getItem(int position) {
                return lockModeInfos[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView==null){
                    convertView = LayoutInflater.from(context).inflate(R.layout.pop_list_radio_check_item,null);
                    holder = new ViewHolder();
                    holder.cTxt = (TextView)convertView.findViewById(R.id.check_txt);
                    holder.cIcon = (ImageView)convertView.findViewById(R.id.check_ic);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder)convertView.getTag();
                }
                if (lockModeInfos[position].lockSts){
                    holder.cIcon.setBackgroundResource(R.mipmap.ic_cc_checked);
                }else{
                    holder.cIcon.setBackgroundResource(R.mipmap.ic_cc_unchecked);
                }
                holder.cTxt.setText(lockModeInfos[position].lockTxt);
                return convertView;
            }

            class ViewHolder{
                ImageView cIcon;
                TextView cTxt;
            }
        };

        popListView.setAdapter(adapter);

        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Makes exactly the tapped row checked. The change stays in memory until OK is
                // pressed.
                for (int i = 0; i < lockModeInfos.length; ++i){
                    if (position == i)
                        lockModeInfos[i].lockSts = true;
                    else{
                        lockModeInfos[i].lockSts = false;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        okV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Finds the checked row and saves the LOCK_MODE whose value equals its index,
                 // then dismisses the pop. For example, with row 3 checked, the mode with
                 // getValue() == 3 is saved. If no mode value matches, nothing is saved and the
                 // pop stays open.
                 for(int i = 0 ; i < lockModeInfos.length; i ++){
                     if (lockModeInfos[i].lockSts){
                         for (AppLockUtil.LOCK_MODE m : AppLockUtil.LOCK_MODE.values()){
                             if (m.getValue() == i){
                                 lockTool.setLockMode(m);
                                 dismissPop(PopId.LOCK_MODE);
                                 break;
                             }
                         }
                     }
                 }
            }
        });
        return view;
    }

    /**
     * Builds a small overlay the user can drag. Its drag state lives in one-element final arrays
     * so the anonymous listeners can update it.
     */
    private static View setUpExampleFloatView(Context context){
        final float mActionDownX[] = new float[1];
        final float mActionDownY[] = new float[1];
        final float mOffsetX[] = new float[1];
        final float mOffsetY[] = new float[1];
        final View view = LayoutInflater.from(context).inflate(R.layout.pop_small,null);
        ViewTreeObserver vto = view.getViewTreeObserver();
        final int[] viewSize = new int[2];
        // Records the view's width and height after layout. The listener removes itself only on
        // API 16 and up; below that it runs on every layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                viewSize[0] = view.getWidth();
                viewSize[1] = view.getHeight();
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch restores full opacity (API 11 and up).
                if (Build.VERSION.SDK_INT >= 11) {
                    if (v.getAlpha() != 1.0f) {
                        v.setAlpha(1.0f);
                    }
                }
                // Each MOVE adds the raw-screen change since the last event to the running offset
                // and moves the window there. For example, down at (100,200) then move to
                // (110,195) adds (10,-5), and the next move is measured from (110,195). UP only
                // resets the last point, so offsets carry over between drags. Returning false
                // leaves the view's own touch handling intact.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mActionDownX[0] = event.getRawX();
                        mActionDownY[0] = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        mActionDownX[0] = 0.0f;
                        mActionDownY[0] = 0.0f;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mOffsetX[0] += (event.getRawX() - mActionDownX[0]);
                        mOffsetY[0] += (event.getRawY() - mActionDownY[0]);
                        mActionDownX[0] = event.getRawX();
                        mActionDownY[0] = event.getRawY();
                        // The view's layout params are the WindowManager.LayoutParams given to
                        // addView, which is why this cast holds.
                        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                        lp.x = (int) mOffsetX[0];
                        lp.y = (int) mOffsetY[0];
                        mWindowManager.updateViewLayout(v, lp);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Builds the gesture-password lock screen. It checks the drawn gesture against the one stored
     * in UserSharedPrefs. On a match it dismisses itself and updates AppLockUtil for the current
     * locked app; otherwise it shows an error with a shake. The Back key and the back button go to
     * the home screen, the forget link opens sign-in, and the menu opens the lock-mode pop.
     */
    private static View setUpLockGstView(final Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.widget_app_lock,null);

        Resources m_rs = context.getResources();

        final TextView text_tips = (TextView) view.findViewById(R.id.text_tips);
        final UserSharedPrefs userSharedPrefs = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        final TextView text_title = (TextView) view.findViewById(R.id.customcaptiontext);
        TextView textForget = (TextView)view.findViewById(R.id.text_forget);
        final View more_vert = view.findViewById(R.id.more_vert);
        // Makes the caption area's background transparent over the overlay.
        View vinclude = view.findViewById(R.id.include); ViewGroup vInclude = (ViewGroup)vinclude ; vInclude.setBackgroundColor(Color.TRANSPARENT);
        View v = view.findViewById(R.id.custombtnback);
        // The back button is hidden, but it is still styled and wired in case it is shown.
        if (v!=null){
            v.setVisibility(View.GONE);
            UIWImagePBtn btnBack = (UIWImagePBtn)v;
            btnBack.setBorderColor(0x00ffffff);
            btnBack.setHoldColor(0xff10c020);
            btnBack.setWaterMarkColor(0x4010ff20);
            btnBack.setBitmap(BitmapFactoryEx.decodeResource(m_rs,R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.CAPTION_BACK);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 发消息给系统（后台运行）
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, which
                    // holds for the cached application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    dismissPop(PopId.LOCK_GST);
                }
            });
        }
        textForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-in screen in a new task and removes the lock overlay so it does
                // not cover that screen.
                Intent intent = new Intent(context, AccountSigninAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dismissPop(PopId.LOCK_GST);
            }
        });
        text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_inputpwd));
        text_title.setText(m_rs.getString(R.string.widget_text_gesturepwd_password_authentification));
        final UIWGestureThumView gesturesThumView = (UIWGestureThumView) view.findViewById(R.id.gesturesthumView);
        final UIWGesturePwdView gesturesPwdView = (UIWGesturePwdView) view.findViewById(R.id.gesturesView);
        // Sets the minimum gesture length to 4 points, which matches the at-least-4 tip shown in
        // onTooShort.
        gesturesPwdView.setMinPointLength(4);
        final UIWGestureThumView finalGesturesThumView = gesturesThumView;
        final UIWGesturePwdView finalGesturesPwdView = gesturesPwdView;
        gesturesPwdView.setOnCompleteListener(new UIWGesturePwdView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                text_tips.setText("");
                // The stored gesture and the drawn one are compared as exact strings.
                String strPwd = userSharedPrefs.getGesturePwd();
                if (!strPwd.equals(password)){
                    finalGesturesPwdView.setError();
                    finalGesturesPwdView.clearPassword();
                    text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_app_lock_wrong_readjust));
                    Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake); //加载动画资源文件
                    text_tips.startAnimation(shake); //给组件播放动画效果
                }else{
                    // On a match, the thumbnail is drawn from the gesture and the pop is
                    // dismissed. Then updateLockInfo is called with false for the app AppLockUtil
                    // reports as currently locked.
                    finalGesturesThumView.fromString(password);
                    dismissPop(PopId.LOCK_GST);
                    AppLockUtil appLockUtil = AppLockUtil.getInstance(mContext);
                    appLockUtil.updateLockInfo(appLockUtil.getCurLockedApp(), false);
                }
            }

            @Override
            public void onTooShort(String password) {
                text_tips.setText(m_rs.getString(R.string.widget_text_gesturepwd_setpwd_atlest4_point));
                Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake); //加载动画资源文件
                text_tips.startAnimation(shake); //给组件播放动画效果
            }
        });
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back sends the user to the home screen instead of the locked app, then dismisses
                // the pop. Both down and up events are consumed.
                boolean ret = true;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP){
                            // 发消息给系统（后台运行）
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            dismissPop(PopId.LOCK_GST);
                        }
                        break;
                    default: ret = false;break;
                }
                return ret;
            }
        });
        // Opens the lock-mode picker on top of this view through showPop, so a second tap does
        // nothing while the picker is shown.
        more_vert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowUtils.showPop(PopId.LOCK_MODE,context);
            }
        });
        return view;
    }

    /**
     * Reacts to ACTION_CLOSE_SYSTEM_DIALOGS, which is broadcast on Home and recent-apps presses.
     * It removes every pop and sets a flag that other code can read. Nothing here ever resets the
     * flag to false.
     */
    public static class HomeKeyReceiver extends BroadcastReceiver {
        public AtomicBoolean isAtSysDlgClosedOccasion = new AtomicBoolean(false);
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                clearPop();
                isAtSysDlgClosedOccasion.set(true);
            }
        }
    }
}
