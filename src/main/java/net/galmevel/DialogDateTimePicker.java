/*
 * Shows a two-step dialog that first lets the user pick a date, then a time, and reports both to a
 * listener. The constructor sets up both pickers and every button, then opens on the date step.
 * Next and Back only swap which picker and which buttons are visible, through showTimePicker and
 * showDatePicker. Both pickers' change listeners write into the shared mCalendar, which feeds only
 * the dialog title. Set reads the values straight from the pickers, calls the listener, then
 * dismisses.
 */
package net.galmevel;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dialog to select date and time
 */
public class DialogDateTimePicker extends Dialog {

    /**
     * Mirrors the current selection for the title; months are zero-based as in Calendar, so month
     * 0 is January.
     */
    Calendar mCalendar;

    DatePicker mDatePicker;
    TimePicker mTimePicker;

    Button mButtonCancel;
    Button mButtonSet;
    Button mButtonNext;
    Button mButtonBack;

    /**
     * Called only by Set; Cancel dismisses without calling it.
     */
    OnDateTimeSetListener mSetListener;

    /**
     * @param context           context
     * @param onDateTimeSetListener listener called when date and time are set
     * @param year      date year
     * @param month     date month
     * @param day       date day of month
     * @param hour      time hour of day
     * @param minute    time minute of day
     */
    public DialogDateTimePicker(Context context, OnDateTimeSetListener onDateTimeSetListener,
                                int year, int month, int day, int hour, int minute) {
        super(context);
        mSetListener = onDateTimeSetListener;

        setContentView(R.layout.dialog_date_time);
        // With this off, the back key and outside taps do not close the dialog, so only Cancel or
        // Set end it.
        setCancelable(false);

        mCalendar = Calendar.getInstance();
        mCalendar.set(year, month, day, hour, minute);

        mDatePicker = (DatePicker) findViewById(R.id.dialogDatePicker);
        mDatePicker.updateDate(year, month, day);
        // A failure of either reflective call, of any Throwable type, is only logged, and the
        // picker keeps its default look.
        try {
            Reflection.invokeMethod(mDatePicker, "setSpinnersShown", new Class[]{boolean.class}, new Object[]{true});
            Reflection.invokeMethod(mDatePicker, "setCalendarViewShown", new Class[]{boolean.class}, new Object[]{false});
        } catch (Throwable e) {
            Log.w("GalmeVel", "DateTimePicker: " + e.toString());
        }
        // init sets the date again and attaches the listener that keeps mCalendar's date fields in
        // step with the spinners.
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, day);
                updateTitle();
            }
        });

        mTimePicker = (TimePicker) findViewById(R.id.dialogTimePicker);
        // Follows the device's 12- or 24-hour setting.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);

        mButtonCancel = (Button) findViewById(R.id.dialogButtonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mButtonNext = (Button) findViewById(R.id.dialogButtonNext);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        mButtonBack = (Button) findViewById(R.id.dialogButtonBack);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        mButtonSet = (Button) findViewById(R.id.dialogButtonSet);
        // Passes the picker values, not mCalendar, so the listener gets exactly what the spinners
        // show.
        mButtonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //TODO: replace deprecated methods
                mSetListener.onDateTimeSet(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                        mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                dismiss();
            }
        });

        // Attached after the initial hour and minute are set; mCalendar already holds them.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                mCalendar.set(Calendar.MINUTE, minute);
                updateTitle();
            }
        });

        // Starts on the date step; showDatePicker also sets the first title.
        showDatePicker();
    }

    /**
     * Date step: Cancel and Next are shown, Back and Set are hidden.
     */
    private void showDatePicker() {
        mDatePicker.setVisibility(View.VISIBLE);
        mTimePicker.setVisibility(View.GONE);
        mButtonCancel.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        mButtonBack.setVisibility(View.GONE);
        mButtonSet.setVisibility(View.GONE);
        updateTitle();
    }

    /**
     * Time step is the reverse: Back and Set are shown and Cancel is hidden, so cancelling means
     * going back to the date step first.
     */
    private void showTimePicker() {
        mDatePicker.setVisibility(View.GONE);
        mTimePicker.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.GONE);
        mButtonNext.setVisibility(View.GONE);
        mButtonBack.setVisibility(View.VISIBLE);
        mButtonSet.setVisibility(View.VISIBLE);
        updateTitle();
    }

    /**
     * Chooses its text from the date picker's visibility, so callers must change visibility before
     * calling it; the title is the weekday name followed by the medium-style date on the date
     * step, or the medium-style time on the time step.
     */
    private void updateTitle() {
        if (mDatePicker.getVisibility() == View.VISIBLE)
            setTitle(new SimpleDateFormat("EEEE").format(mCalendar.getTime()) + " " + SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(mCalendar.getTime()));
        else
            setTitle(new SimpleDateFormat("EEEE").format(mCalendar.getTime()) + " " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM).format(mCalendar.getTime()));
    }

    /**
     * Month uses Calendar's zero-based numbering, as read from DatePicker.getMonth.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(int year, int month, int day, int hour, int minute);
    }
}
