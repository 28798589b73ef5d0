package com.lorsalix.backuphelper.UIExt.UIWidget.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Dialog without a title bar that keeps the view it shows, so callers can look up the widgets of
 * their own layout through getContentView().
 */
public class DialogEx extends Dialog
{
    /**
     * The working dialog an activity shows while it waits; cleared when that dialog is hidden.
     */
    public static DialogEx  s_dlg = null;

    private View            m_ContentView = null;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public DialogEx(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    /**
     * Inflates the layout into a new dialog; bCancelable says whether Back and a touch outside
     * may close it. The dialog is not shown yet.
     */
    public static DialogEx createModalDialog(Context context, int nLayoutId, boolean bCancelable)
    {
        DialogEx dlg = new DialogEx(context);
        View view = LayoutInflater.from(context).inflate(nLayoutId, null, false);
        dlg.setContentView(view);
        dlg.setCancelable(bCancelable);
        dlg.setCanceledOnTouchOutside(bCancelable);
        return dlg;
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        m_ContentView = view;
    }

    public View getContentView()
    {
        return m_ContentView;
    }
}
