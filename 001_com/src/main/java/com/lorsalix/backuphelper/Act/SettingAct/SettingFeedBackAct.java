/*
 * Screen for sending a typed feedback message limited to a budget of 60 units, where characters
 * matched by a fixed character class cost half a unit and all others cost one. A text watcher
 * updates the remaining-count notice on every edit and cuts text from the end when it goes over. A
 * send button added to the title bar records the text through the stat driver. Three copy buttons
 * each put the part of a contact label after its last ': ' on the clipboard.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

public class SettingFeedBackAct extends ActivityEx
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_setting_feedback);

        final String notice = getResources().getString(R.string.widget_text_setting_feedback_notice1);
        final TextView tv = (TextView)findViewById(R.id.notice1);
        // Before anything is typed, the notice shows the full budget of 60.
        tv.setText(String.format(notice, 60));

        final EditText et = (EditText)findViewById(R.id.text_feedbackcontent);
        et.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String content = et.getText().toString();
				// Counts the characters matched by the class, which covers digits, letters and the
				// whole range from '!' to '_'. The count is a float so the halving below keeps the
				// .5.
				float lLengthAssii =  (float)(content.length() - content.replaceAll("[0-9a-zA-Z,.!-_]", "").length());
				// Remaining = ceil(matched/2 + 60 - length). For 10 matched and 5 other
				// characters: 5 + 60 - 15 = 50. For 3 matched and nothing else: 1.5 + 60 - 3 =
				// 58.5, shown as 59.
				tv.setText(String.format(notice, (int)Math.ceil(lLengthAssii / 2 + 60 - content.length())));
				// When the text goes over the limit, characters are dropped from the end until
				// the text fits, and it is set once with setText. The cursor is then moved to the end.
				if(lLengthAssii / 2 + 60 - content.length()<0)
				{
					int nEnd = content.length();
					// Each dropped matched character also lowers the matched count, so the budget
					// is checked again without its half cost. For example, 62 unmatched characters
					// give -2, so nEnd stops at 60.
					while(nEnd > 0 && lLengthAssii / 2 + 60 - nEnd < 0)
					{
						nEnd--;
						if(String.valueOf(content.charAt(nEnd)).matches("[0-9a-zA-Z,.!-_]"))
						{
							lLengthAssii--;
						}
					}
					content = content.substring(0, nEnd);

					// setText fires this watcher again; the cut text is within budget, so that
					// second pass only updates the notice.
					et.setText(content);
					Editable etable = et.getText();
					Selection.setSelection(etable, etable.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

        ViewGroup vg = (ViewGroup)findViewById(R.id.customLayRight);
		Button btn = new Button(this);
        btn.setBackgroundResource(R.drawable.bkg_empty);
        btn.setText(R.string.widget_text_setting_feedback_send);
        btn.setTextColor(getResources().getColor(android.R.color.white));
        int nWidth = (int)getResources().getDimension(R.dimen.size_titlebar_button_width);;
        int nHeight = (int)getResources().getDimension(R.dimen.size_titlebar_button_height);;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(nWidth, nHeight);
        // The send button is built in code and placed in the title bar's right-hand container at
        // the title bar button size.
        vg.addView(btn, lp);

        btn.setOnClickListener(new View.OnClickListener()
		{
        	public void onClick(View v)
    		{
        		LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        		UIDriver uidv = lcc.GetUIDv();

        		TextView tv = (TextView)findViewById(R.id.text_feedbackcontent);
        		String strText = tv.getText().toString();
        		if(strText==null || strText.isEmpty())
        		{
        			uidv.popSysNotify(SettingFeedBackAct.this, getResources().getString(R.string.sysnotify_setting_feedback_feedbackisempty));
        		}
        		else
        		{
        			// The text is recorded with the stat driver under 'msg' and 'feedback', then a
        			// notice is shown and the field is cleared.
        			lcc.GetStatDriver().record("msg", "feedback", strText);
        			uidv.popSysNotify(SettingFeedBackAct.this, getResources().getString(R.string.sysnotify_setting_feedback_feedbackhadbeensent));
        			tv.setText(null);
        		}
    		}
		});


		Button btn1 = (Button)findViewById(R.id.getqq);
        btn1.setOnClickListener(new View.OnClickListener()
		{
        	public void onClick(View v)
    		{
        		LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        		UIDriver uidv = lcc.GetUIDv();

        		TextView tv = (TextView)findViewById(R.id.qq);
        		String content = tv.getText().toString();
        		// Only the trimmed text after the last ': ' is copied, and a label without ': ' is
        		// copied whole; 'Label: value ' yields 'value'.
        		if(content.contains(": "))
        		{
        			content = content.substring(content.lastIndexOf(": ") + ": ".length());
        		}

        		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        		cmb.setText(content.trim());
        		uidv.popSysNotify(SettingFeedBackAct.this, getResources().getString(R.string.sysnotify_setting_feedback_qqhascopytoclipboard));
    		}
		});

        Button btn2 = (Button)findViewById(R.id.getemail);
        btn2.setOnClickListener(new View.OnClickListener()
		{
        	public void onClick(View v)
			{
        		LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        		UIDriver uidv = lcc.GetUIDv();

        		TextView tv = (TextView)findViewById(R.id.email);
        		String content = tv.getText().toString();
        		// Same extraction as the button above, applied to the email label.
        		if(content.contains(": "))
        		{
        			content = content.substring(content.lastIndexOf(": ") + ": ".length());
        		}
        		
        		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        		cmb.setText(content.trim());
        		uidv.popSysNotify(SettingFeedBackAct.this, getResources().getString(R.string.sysnotify_setting_feedback_emailhascopytoclipboard));
    		}
		});

        Button btn3 = (Button)findViewById(R.id.getwebsite);
        btn3.setOnClickListener(new View.OnClickListener()
		{
        	public void onClick(View v)
			{
        		LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        		UIDriver uidv = lcc.GetUIDv();

        		TextView tv = (TextView)findViewById(R.id.website);
        		String content = tv.getText().toString();
        		// Same extraction again, applied to the website label.
        		if(content.contains(": "))
        		{
        			content = content.substring(content.lastIndexOf(": ") + ": ".length());
        		}
        		
        		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        		cmb.setText(content.trim());
        		uidv.popSysNotify(SettingFeedBackAct.this, getResources().getString(R.string.sysnotify_setting_feedback_websitehascopytoclipboard));
    		}
		});
    }
}
