/*
 * Builds its whole layout in code in onCreate: a message line, then wheels for year, month, day,
 * hour and minute, then Cancel and OK. Year limit, type and start date are read only there, so
 * they must be set before the dialog is first shown; the message format and the listeners are read
 * at each use. Any wheel change fixes the day range, redraws the message and reports the date. OK
 * reports the date built from all five wheels, then closes.
 */
package com.belletor.dispatch.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belletor.dispatch.view.widget.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date and time with one wheel per field; the line above the wheels shows the choice in
 * the message format. OK hands the date to the OnSureLisener.
 */
public class DatePickDialog extends Dialog {

    /**
     * With the default, the years run from ten before to ten after the current year.
     */
    private int yearLimt = 10;
    private DateType type = DateType.TYPE_YMDHM;
    private String messageFormat = "yyyy-MM-dd HH:mm";
    /**
     * Defaults to the moment the dialog object was made.
     */
    private Date startDate = new Date();
    private OnChangeLisener onChangeLisener;
    private OnSureLisener onSureLisener;

    private TextView tvMessage;
    private NumberPicker npYear, npMonth, npDay, npHour, npMinute;

    public DatePickDialog(Context context) {
        super(context);
    }

    /**
     * The years offered reach this many years before and after the current one.
     */
    public void setYearLimt(int yearLimt) {
        this.yearLimt = yearLimt;
    }

    public void setType(DateType type) {
        this.type = type;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setOnChangeLisener(OnChangeLisener onChangeLisener) {
        this.onChangeLisener = onChangeLisener;
    }

    public void setOnSureLisener(OnSureLisener onSureLisener) {
        this.onSureLisener = onSureLisener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        Calendar cal = Calendar.getInstance();
        // The current year is read before cal is moved to the start date, so the year range
        // centres on today. A start year outside it is clamped by addWheel.
        int nowYear = cal.get(Calendar.YEAR);
        cal.setTime(startDate);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        tvMessage = new TextView(c);
        tvMessage.setGravity(Gravity.CENTER);
        root.addView(tvMessage);

        LinearLayout wheels = new LinearLayout(c);
        wheels.setGravity(Gravity.CENTER);
        root.addView(wheels);
        npYear = addWheel(wheels, nowYear - yearLimt, nowYear + yearLimt, cal.get(Calendar.YEAR));
        npMonth = addWheel(wheels, 1, 12, cal.get(Calendar.MONTH) + 1);
        // The day range starts at the length of the start date's month.
        npDay = addWheel(wheels, 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // For any other type, hour and minute are forced to 0 and hidden, so the chosen dates fall
        // at midnight.
        boolean withTime = type == DateType.TYPE_YMDHM;
        npHour = addWheel(wheels, 0, 23, withTime ? cal.get(Calendar.HOUR_OF_DAY) : 0);
        npMinute = addWheel(wheels, 0, 59, withTime ? cal.get(Calendar.MINUTE) : 0);
        npHour.setVisibility(withTime ? View.VISIBLE : View.GONE);
        npMinute.setVisibility(withTime ? View.VISIBLE : View.GONE);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        Button btnCancel = new Button(c);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnOk = new Button(c);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen date is delivered before the dialog closes; with no listener OK only
                // closes.
                if (onSureLisener != null)
                    onSureLisener.onSure(getSelectedDate());
                dismiss();
            }
        });
        buttons.addView(btnCancel);
        buttons.addView(btnOk);
        root.addView(buttons);
        setContentView(root);
        showMessage();
    }

    private NumberPicker addWheel(LinearLayout parent, int min, int max, int value) {
        NumberPicker np = new NumberPicker(getContext());
        np.setMinValue(min);
        np.setMaxValue(max);
        // Clamps the initial value into the wheel's range.
        np.setValue(Math.max(min, Math.min(max, value)));
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The day wheel follows the length of the chosen month.
                Calendar cal = Calendar.getInstance();
                cal.clear();
                // Clearing first and setting day 1 makes getActualMaximum give the month's length;
                // February of a leap year gives 29. NumberPicker pulls a day above the new maximum
                // down to it.
                cal.set(npYear.getValue(), npMonth.getValue() - 1, 1);
                npDay.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                showMessage();
                if (onChangeLisener != null)
                    onChangeLisener.onChanged(getSelectedDate());
            }
        });
        parent.addView(np);
        return np;
    }

    private Date getSelectedDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The hidden hour and minute wheels are read too; they hold 0 in that case.
        cal.set(npYear.getValue(), npMonth.getValue() - 1, npDay.getValue(), npHour.getValue(), npMinute.getValue());
        return cal.getTime();
    }

    private void showMessage() {
        // A new formatter is built on every call, so a changed message format shows at the next
        // wheel change.
        tvMessage.setText(new SimpleDateFormat(messageFormat, Locale.getDefault()).format(getSelectedDate()));
    }
}
