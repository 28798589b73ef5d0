/*
 * Shows a language picker. A grid lists the entries of LANGUAGE_LIST, and the stored preference
 * key picks the first selected row. Row taps only move m_nSelectIndex and redraw the grid, and the
 * confirm button saves the chosen key. On confirm, the chosen key and the stored key are each
 * resolved through getSystemLanguage when they are "system". Only if the two resolved languages
 * differ does it close the tracked activities and start MainAct again; otherwise it just finishes.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.ActivityStack;
import com.lorsalix.backuphelper.Act.MainAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;

public class SettingSelectLanguageAct extends ActivityEx
{
    /**
     * Preference keys saved through UserSharedPrefs. Index i here and in LANGUAGE_LIST must name
     * the same language, so both arrays need the same length and order.
     */
    private final String        LANGUAGE_KEY_LIST[] =
    {
        "system"            ,
        "zh"                ,
        "en"                ,
    };

    /**
     * String resources used as grid labels, in the same order as LANGUAGE_KEY_LIST.
     */
    private final int           LANGUAGE_LIST[] =
    {
        R.string.widget_text_setting_switchlanguage_system                      ,
        R.string.widget_text_setting_switchlanguage_zh                          ,
        R.string.widget_text_setting_switchlanguage_en                          ,
    };

    private int                 m_nSelectIndex;                         // 在LANGUAGE_LIST的下标

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.title_activity_setting_select_language));
        setContentView(R.layout.act_setting_selectlanguage);

        AppMain             am          = (AppMain)getApplication();
        final UserSharedPrefs  usp         = am.getLCC().getUserSharedPerfs();
        String              strCurrentLanguage  = usp.getLanguage();

        // Finds the position of the stored key; if no entry matches, m_nSelectIndex keeps its
        // default 0, the "system" entry.
        for(int index=0; index<LANGUAGE_KEY_LIST.length; index++)
        {
            if(strCurrentLanguage.compareTo(LANGUAGE_KEY_LIST[index]) == 0)
            {
                m_nSelectIndex = index;
                break;
            }
        }

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new GridViewAdapter());

        {   // 确定按钮
            Button btnConfirm = (Button)findViewById(R.id.btn_confirm);

            btnConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String strNewLanguage;
                    String strOldLanguage;

                    // Resolves "system" to a real language on both sides, so the test compares
                    // effective languages. Example: the stored key is "system", getSystemLanguage
                    // gives "zh", and the user picks "zh"; new and old are both "zh", so the
                    // activity just finishes.
                    if(LANGUAGE_KEY_LIST[m_nSelectIndex].compareTo("system") == 0)
                        strNewLanguage = getSystemLanguage();
                    else
                        strNewLanguage = LANGUAGE_KEY_LIST[m_nSelectIndex];

                    if(usp.getLanguage().compareTo("system") == 0)
                        strOldLanguage = getSystemLanguage();
                    else
                        strOldLanguage = usp.getLanguage();

                    // Saved before the comparison, so an explicit choice is stored even when the
                    // effective language stays the same, as in the example above.
                    usp.setLanguage(LANGUAGE_KEY_LIST[m_nSelectIndex]);


                    if(strNewLanguage.compareTo(strOldLanguage) == 0)
                    {
                        finish();
                        return;
                    }

                    // For a real change, ActivityStack.finishAllActivity runs and MainAct is
                    // launched anew, so the app starts again from its main screen under the new
                    // setting.
                    ActivityStack.finishAllActivity();

                    Intent intent = new Intent(SettingSelectLanguageAct.this, MainAct.class);
                    intent.putExtra("checkGespwd", false);                                      // 切换语言时不需要输入手势密码
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * Grid positions equal indices into LANGUAGE_LIST and LANGUAGE_KEY_LIST; getItem and getItemId
     * just return the position.
     */
    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return LANGUAGE_LIST.length;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_setting_choice, parent, false);
            }

            // Rewritten on every call because a recycled view may still carry an older position;
            // the click listener reads this tag back.
            convertView.setTag(position);

            TextView tv = (TextView)convertView.findViewById(R.id.name);
            tv.setText(getResources().getString(LANGUAGE_LIST[position]));

            ImageView iv = (ImageView)convertView.findViewById(R.id.imageView);
            // Only the selected row shows its marker image; INVISIBLE rather than GONE keeps every
            // row the same size.
            if(position == m_nSelectIndex)
                iv.setVisibility(View.VISIBLE);
            else
                iv.setVisibility(View.INVISIBLE);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap only changes the pending selection; nothing is saved until confirm.
                    // notifyDataSetChanged rebuilds the rows so the marker moves.
                    m_nSelectIndex = (Integer)v.getTag();

                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }
}
