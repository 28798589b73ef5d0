/*
 * Offers a test menu. A two-column grid shows one button per string in WIDGET_TYPE_LIST, and each
 * row view carries a Tag holding its position. A button click reads that Tag from the button's
 * parent view and switches on the matching string id. Only the progress bar entry starts an
 * activity, T1ProgressBarAct.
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

public class MainTestAct extends ActivityEx
{
    /**
     * Serves both as button labels and as the keys the click handler switches on, so a new entry
     * needs its own case in onClick before it opens anything.
     */
    static int[]        WIDGET_TYPE_LIST =
    {
        R.string.widget_type_pushbutton             ,
        R.string.widget_type_radiobutton            ,
        R.string.widget_type_checkbutton            ,
        R.string.widget_type_progressbar            ,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_maintest);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());
    }

    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return WIDGET_TYPE_LIST.length;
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
            btn.setText(getResources().getString(WIDGET_TYPE_LIST[position]));
            // A fresh listener is made on each call; it does not capture position but looks it up
            // through the parent's Tag at click time.
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Relies on the button's direct parent being the convertView that is tagged
                    // below.
                    View        vparent = (View)v.getParent();
                    Tag         tag = (Tag)vparent.getTag();

                    switch(WIDGET_TYPE_LIST[tag.nIndex])
                    {
                        case R.string.widget_type_progressbar:
                        {
                            Intent itt = new Intent(MainTestAct.this, T1ProgressBarAct.class);
                            startActivityForResult(itt, 0);
                        }
                        break;
                    }
                }
            });

            // Set on every call, so a recycled view's Tag always matches the position it now
            // shows.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * Holds a row's position in WIDGET_TYPE_LIST.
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
