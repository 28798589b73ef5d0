/*
 * Edits the base data plan: a monthly allowance in megabytes and a settlement day, both loaded
 * from and saved to TrafficFlowQuery, which keeps sizes in kilobytes. init fills the two fixed
 * rows and wires the add and confirm buttons to onClick. Add inserts an extra-allowance row with
 * an amount and an end date picked from a dialog, and each such row's remove icon animates the row
 * away. Confirm parses the amount, stores the plan size, current size and settlement day, then
 * closes the screen.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;
import com.lorsalix.backuphelper.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrafficSetAct extends ActivityEx implements View.OnClickListener {
    /**
     * Amount in megabytes as typed by the user; it is converted to kilobytes on confirm.
     */
    private EditText mBaseSetAmount;
    /**
     * Position p stands for settlement day p + 1.
     */
    private Spinner mBaseSetSettleDaySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_traffic_set);

        init();
    }

    public void init() {
        setTitle(getResources().getString(R.string.traffic_set_setting));

        // 流量设置 初始化
        View bSetAmountV = findViewById(R.id.table_base_set_amount);
        TextView bSetAmountName = (TextView) bSetAmountV.findViewById(R.id.row_name);
        TextView bSetAmountUnit = (TextView) bSetAmountV.findViewById(R.id.row_unit);
        bSetAmountUnit.setText("M");
        bSetAmountName.setText(getResources().getString(R.string.traffic_base_set_amount));
        mBaseSetAmount = (EditText) bSetAmountV.findViewById(R.id.row_edittxt);
        // The stored size is in kilobytes and is shown in megabytes by integer division. For
        // example, 1536000 KB shows as 1500, and 1500000 KB shows as 1464 with the remainder
        // dropped.
        String dataPlanSize = String.valueOf(TrafficFlowQuery.getDataPlanSize(this) / 1024);
        mBaseSetAmount.setText(dataPlanSize);

        // 日期设置 初始化
        View bSettleDateV = findViewById(R.id.table_base_set_settle_day);
        TextView bSettleName = (TextView) bSettleDateV.findViewById(R.id.row_name);
        bSettleName.setText(
                getResources().getString(R.string.traffic_menstrual_settle_date));

        mBaseSetSettleDaySpinner = (Spinner) bSettleDateV.findViewById(R.id.row_spinner);

        // Days run only from 1 to 28, so every choice exists in every month, February included.
        String[] dates = new String[28];
        for (int i = 0; i < 28; ++i) {
            dates[i] = String.valueOf(i + 1);
        }
        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
                R.layout.widget_simple_spinner_item_select, dates);

        dateAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        mBaseSetSettleDaySpinner.setAdapter(dateAdapter);
        // Day d maps to position d - 1, so day 15 selects position 14; this needs a stored day
        // between 1 and 28.
        mBaseSetSettleDaySpinner.setSelection(TrafficFlowQuery.getAccountDay(this) - 1);


        findViewById(R.id.add_extra_set).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private void addExtraSet() {
        // The row is inflated without a parent, so its layout params are set by hand below before
        // it is added.
        final View setV = LayoutInflater.from(this).inflate(R.layout.widget_traffic_extra_set, null);

        TextView eAmountName = (TextView) setV.findViewById(R.id.table_extra_set_amount)
                .findViewById(R.id.row_name);
        TextView eAmountUnit = (TextView) setV.findViewById(R.id.table_extra_set_amount)
                .findViewById(R.id.row_unit);
        EditText text = (EditText) setV.findViewById(R.id.table_extra_set_amount)
                .findViewById(R.id.row_edittxt);
        eAmountName.setText(getResources().getString(R.string.traffic_set_amount));
        eAmountUnit.setText("M");

        TextView endTimeName = (TextView) setV.findViewById(R.id.table_end_time)
                .findViewById(R.id.row_name);
        final TextView endTime = (TextView) setV.findViewById(R.id.table_end_time)
                .findViewById(R.id.row_date_text);
        endTimeName.setText(getResources().getString(R.string.traffic_stop_time));
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTimePickerDialog(endTime);
            }
        });

        ImageView actV = (ImageView) setV.findViewById(R.id.act_icon);
        actV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteExtraSet(setV);
            }
        });
        actV.setImageResource(R.mipmap.ic_remove_circle_outline_24dp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ImageUtil.dp2px(1, this);
        setV.setLayoutParams(lp);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content);
        // The row is inserted just before the last child of the content layout, so whatever sits
        // last stays at the bottom, below every extra row.
        contentLayout.addView(setV, contentLayout.getChildCount() - 1);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The scroll is posted so it runs after the new row has been laid out; scrolling at once
        // would use the old content height.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Opens a date picker set to today and writes the chosen date into dateTxt as year/month/day
     * without zero padding; month index 2 is written as 3.
     */
    private void getTimePickerDialog(final TextView dateTxt) {
        GregorianCalendar calendar = new GregorianCalendar();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear 从 0 开始
                dateTxt.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

    }

    /**
     * Shrinks the row's height and alpha together from full to zero over 300 ms at a constant
     * rate, then removes the row from the content layout. For a height of 120 px, an animated
     * value of 0.5 gives 60 px and half the starting alpha. The view is removed once the truncated
     * height reaches 0, as with 120 * 0.008 = 0.96. A null view is ignored.
     */
    synchronized private void deleteExtraSet(final View view) {
        if (view != null) {
            int height = view.getHeight();
            final float alpha = view.getAlpha();

            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "", 1f, 0f);
            final int finalHeight = height;
            // 高度和透明度随动画值一起收缩，收缩到 0 时移除该项
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) (finalHeight * (Float) animation.getAnimatedValue());
                    float newAlpha = alpha * (Float) animation.getAnimatedValue();

                    if (value > 0) {
                        // New params replace the old ones so the reduced height takes effect while
                        // full width is kept.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, value);
                        view.setLayoutParams(lp);
                        view.setAlpha(newAlpha);
                    } else {
                        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content);
                        contentLayout.removeView(view);
                    }

                }
            });
            animator.setDuration(300);
            animator.setTarget(view);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // 设置第一次初始化流量
                int kb;
                try {
                    // Converts megabytes to kilobytes, so 500 becomes 512000. Text that is not a
                    // whole number, including empty text, ends the click without saving or
                    // closing.
                    kb = Integer.parseInt(mBaseSetAmount.getText().toString()) * 1024;
                } catch (NumberFormatException e) {
                    break;
                }
                TrafficFlowQuery.setDataPlanSize(this, kb);
                // The current size is reset to the full new plan size on every confirm, even when
                // only the day changed.
                TrafficFlowQuery.setCurrentFlowSize(this, kb);
                // Converts the spinner position to a day: position 0 is day 1.
                TrafficFlowQuery.setAccountDay(this,
                        mBaseSetSettleDaySpinner.getSelectedItemPosition() + 1);

                finish();
                break;
            case R.id.add_extra_set:
                addExtraSet();
                break;
            default:
                break;
        }
    }
}
