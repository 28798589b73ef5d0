/*
 * Second level of the test menu. A two-column grid shows one button per entry of
 * PROGRESSBAR_TYPE_LIST, and each row is tagged with its position. A click reads the Tag from the
 * button's parent and switches on the string id. Only the static circle entry starts
 * T2ProgressBarStaticCircleAct; the dynamic circle entry matches no case.
 */
package com.lorsalix.backuphelper.Act.TestAct;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class T1ProgressBarAct extends ActivityEx
{
    /**
     * String ids serve both as labels and as switch keys in the click handler below.
     */
    static int[]        PROGRESSBAR_TYPE_LIST =
    {
        R.string.progressbar_type_staticcircle      ,
        R.string.progressbar_type_dynamiccircle     ,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_t1_progressbar);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());
    }

    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return PROGRESSBAR_TYPE_LIST.length;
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
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }

            Button btn = (Button)convertView.findViewById(R.id.button);
            btn.setText(getResources().getString(PROGRESSBAR_TYPE_LIST[position]));
            // The listener takes the position from the parent's Tag at click time rather than
            // capturing it, so it stays correct when the view is recycled.
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Depends on the button being a direct child of the convertView that is tagged
                    // below.
                    View        vparent = (View)v.getParent();
                    Tag         tag = (Tag)vparent.getTag();

                    switch(PROGRESSBAR_TYPE_LIST[tag.nIndex])
                    {
                        case R.string.progressbar_type_staticcircle:
                        {
                            Intent itt = new Intent(T1ProgressBarAct.this, T2ProgressBarStaticCircleAct.class);
                            startActivityForResult(itt, 0);
                        }
                        break;
                    }
                }
            });

            // Reassigned each time getView runs, since convertView may be a recycled row that
            // showed another position.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * Wraps the row's index into PROGRESSBAR_TYPE_LIST.
     */
    private class Tag
    {
        public int nIndex;
        public Tag(int nIndex)
        {
            this.nIndex = nIndex;
        }
    }
}
