/*
 * Adds and removes home-screen shortcuts through the launcher's install and uninstall broadcasts.
 * It checks for an existing shortcut by title in the launcher settings provider. It can also show
 * a floating window with a rotating icon, centred over a given rectangle. playShortcutAnimation
 * sets the view, animation and window-manager fields, and stopShortcutAnimation uses and clears
 * them, so stop acts only after a play.
 */
package com.lorsalix.backuphelper.Base.AppUtils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.R;

public class ShortcutUtils
{
    private static ShortcutUtils mInstance = null;

    private static Context mContext = null;
    private View mShortcutView = null;
    private Animation mShortcutAnim = null;
    private WindowManager mWindowManager = null;

    public static synchronized ShortcutUtils getInstance()
    {
        if (mInstance == null)
        {
            mContext = AppMain.GetApplication().getBaseContext();
            mInstance = new ShortcutUtils();
        }
        return mInstance;
    }

    public void installShortcut(int titleRes, int iconRes, String action)
    {
        // 下面这个Intent必须是当前APP中存在响应的Action或者Class,否则桌面上无法启动快捷方式
        Intent installLaunchIntent = new Intent();
        // The class name is the package name plus action, so action needs a leading dot. For
        // example, ".ui.Main" gives "<package>.ui.Main".
        ComponentName cn = new ComponentName(mContext.getPackageName(), mContext.getPackageName() + action);
        installLaunchIntent.setComponent(cn);

        Intent installIntent = new Intent();
        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // Asks the launcher not to add a second shortcut if one already exists.
        installIntent.putExtra("duplicate", false);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, iconRes));
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(titleRes));
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installLaunchIntent);
        mContext.sendBroadcast(installIntent);
    }

    public void uninstallShortcut(int titleRes, int iconRes, String action)
    {
        Intent uninstallUninatllIntent = new Intent();
        uninstallUninatllIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        Intent uninstallLaunchIntent = new Intent();
        // The name, icon and target intent mirror installShortcut so the launcher can match the
        // shortcut it added.
        ComponentName cn = new ComponentName(mContext.getPackageName(), mContext.getPackageName() + action);
        uninstallLaunchIntent.setComponent(cn);
        uninstallUninatllIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, iconRes));
        uninstallUninatllIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(titleRes));
        uninstallUninatllIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, uninstallLaunchIntent);
        mContext.sendBroadcast(uninstallUninatllIntent);
    }

    public boolean isShortcutExists(int titleRes)
    {
        boolean isInstallShortCut = false;
        ContentResolver cr = mContext.getContentResolver();

        // Below SDK 8 the older launcher authority is queried.
        String authority = Build.VERSION.SDK_INT < 8
                            ? "com.android.launcher.settings"
                            : "com.android.launcher2.settings";

        Uri CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
        // Matches on title alone, so any shortcut with that title counts. A null cursor yields
        // false.
        Cursor c = cr.query(CONTENT_URI, null, "title=?", new String[] {mContext.getString(titleRes)}, null);
        if (c != null && c.getCount() > 0)
        {
            isInstallShortCut = true;
        }
        if (c != null)
        {
            c.close();
        }
        return isInstallShortCut;
    }

    public void playShortcutAnimation(final Rect rect)
    {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Uses a toast-type overlay window, with gravity set to top-left so x and y act as
        // absolute offsets.
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                             | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        mShortcutView = LayoutInflater.from(mContext).inflate(R.layout.dlg_mockshortcut_mask_layer,
                        null);
        View iconFan = mShortcutView.findViewById(R.id.ic_fan);
        mShortcutAnim = AnimationUtils.loadAnimation(mContext,
                        R.anim.rotate_self_accelerator);
        iconFan.startAnimation(mShortcutAnim);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mShortcutView, layoutParams);
        ViewTreeObserver vto = mShortcutView.getViewTreeObserver();
        // The view's size is known only once it is about to draw. The listener removes itself, so
        // positioning runs once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                mShortcutView.getViewTreeObserver().removeOnPreDrawListener(this);
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mShortcutView.getLayoutParams();
                // Centres horizontally. With left 100, width 200 and a view 80 wide, x = 100 +
                // (200 − 80) / 2 = 160.
                lp.x = rect.left + (rect.width() - mShortcutView.getWidth()) / 2;
                // Centres vertically, then shifts up by the status bar height. With top 400,
                // height 200, view height 80 and a 60 px bar, y = 400 − 60 + 60 = 400.
                lp.y = rect.top - getStatusBarHeight() + (rect.height() - mShortcutView.getHeight()) / 2;
                mWindowManager.updateViewLayout(mShortcutView, lp);
                return true;
            }
        });
    }


    public void stopShortcutAnimation()
    {
        // Does nothing unless a play has run since the last stop. Once the fields are cleared,
        // repeated calls are no-ops.
        if (mShortcutView != null && mWindowManager != null && mShortcutAnim != null)
        {
            mShortcutAnim.cancel();
            mWindowManager.removeView(mShortcutView);
            mShortcutAnim = null;
            mShortcutView = null;
            mWindowManager = null;
        }
    }

    private int getStatusBarHeight()
    {
        int result = 0;
        // Looks up the system status_bar_height dimension and returns 0 if it isn't found.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
