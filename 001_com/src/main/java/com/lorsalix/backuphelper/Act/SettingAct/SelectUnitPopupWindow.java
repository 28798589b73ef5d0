/*
 * Builds a full-screen popup from the dialog_share layout, which holds five share icons. All five
 * icons share the single click listener passed in by the caller, which must tell them apart by
 * view id. The popup is focusable and dims what lies behind it with a translucent black
 * background. A touch listener on the whole content view closes the popup when a finger lifts
 * above the grid.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lorsalix.backuphelper.R;

class SelectUnitPopupWindow extends PopupWindow
{
    private ImageView   m_imgShareWeixin;
    private ImageView   m_imgShareFriend;
    private ImageView   m_imgShareQQ;
    private ImageView   m_imgShareQQZone;
    private ImageView   m_imgShareSina;

    private View      m_viewMenu;

    public SelectUnitPopupWindow(Activity context,View.OnClickListener itemsOnClick) {
        super(context);
        // Inflated with a null parent, so the root's layout params from the XML are not applied;
        // the popup size set below governs instead.
        m_viewMenu = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);

        m_imgShareWeixin        = (ImageView) m_viewMenu.findViewById(R.id.share_weixin);
        m_imgShareFriend        = (ImageView) m_viewMenu.findViewById(R.id.share_friend);
        m_imgShareQQ            = (ImageView) m_viewMenu.findViewById(R.id.share_qq);
        m_imgShareQQZone        = (ImageView) m_viewMenu.findViewById(R.id.share_qq_zone);
        m_imgShareSina          = (ImageView) m_viewMenu.findViewById(R.id.share_sina);

        m_imgShareWeixin.setOnClickListener(itemsOnClick);
        m_imgShareFriend.setOnClickListener(itemsOnClick);
        m_imgShareQQ.setOnClickListener(itemsOnClick);
        m_imgShareQQZone.setOnClickListener(itemsOnClick);
        m_imgShareSina.setOnClickListener(itemsOnClick);
        this.setContentView(m_viewMenu);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable so the popup receives key events, such as back, while it is shown.
        this.setFocusable(true);
        // 0xB0000000 is black with alpha 0xB0 (176 of 255), about 69 percent opaque.
        this.setBackgroundDrawable(new ColorDrawable(0xB0000000));

        // Tapping above the share grid closes the popup
        m_viewMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The grid's top edge is read on each touch, and y is in the content view's own
                // coordinates: a lift at y 120 with the grid top at 300 dismisses, while a lift
                // inside or below the grid does not.
                int height = m_viewMenu.findViewById(R.id.gridview).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (y < height)
                    {
                        dismiss();
                    }
                }
                // Returning true marks every touch that reaches the content view as handled,
                // whether or not it dismisses.
                return true;
            }
        });
    }
}
