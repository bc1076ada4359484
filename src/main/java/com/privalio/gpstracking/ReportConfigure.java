/*
 * Lets the user pick a report period for one device and opens ReportActivity with it. onCreateView
 * reads the device id, fills in labels for today and a default range, and installs a radio-group
 * listener. Each check applies a preset ("Hoje", "Ontem") or the own period, then installs new
 * date and time picker listeners that share one Calendar. Presets and pickers write the static
 * startFrom and endTo as UTC timestamps in yyyy-MM-dd'T'HH:mm:ss'Z' form. A date picker combines
 * its date with the time held in startHour/startMinute or endHour/endMinute/endSecond, and a time
 * picker combines its time with the date string in start or end. The button in getButton dismisses
 * the dialog and passes deviceId, startFrom and endTo to ReportActivity.
 */
package com.privalio.gpstracking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Needs an arguments Bundle holding "deviceID", because onCreateView reads it without a null
 * check. Its state lives in the fields below and is changed only by the listeners set up in
 * onCreateView.
 */
public class ReportConfigure extends DialogFragment {

    public TableLayout tableVisible;
    private Button getButton, endDate, startDate, startTime, endTime;
    private RadioGroup selDate;
    private RadioButton selection;
    /**
     * Set by the date pickers to the picked day, keeping the Calendar's time of day at the moment
     * it was created. Not read within this class.
     */
    public Date startDay, endDay;
    // The times picked for the own period. A date picked without a time takes the whole day.
    private int startHour, startMinute, endHour = 23, endMinute = 59, endSecond = 59;
    /**
     * Taken from getDialog() in onCreateView. The period button closes it before starting the
     * report.
     */
    private Dialog dialog;
    /**
     * Static, so the value outlives this dialog and is shared with any other instance. It is read
     * from the "deviceID" argument and forwarded under the key "deviceId".
     */
    public static String deviceId = "";
    /**
     * Static, so the values are shared and survive between openings. startFrom and endTo are the
     * UTC bounds sent to ReportActivity. start and end hold date text that the time pickers parse.
     * The Dis fields are the default labels.
     */
    public static String startFrom = "", endTo = "", start = "", end = "", pickStartTime = "", pickEndTime = "", endDisDate = "", endDisTime = "", startDisDate = "", startDisTime = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.report_configure, container, false);


        dialog = getDialog();
        dialog.setTitle(R.string.select_period);


        startDate = v.findViewById(R.id.startDate);
        endDate = v.findViewById(R.id.txtEndDate);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTimetxt);
        getButton = v.findViewById(R.id.button1);
        selDate = v.findViewById(R.id.radioGroup1);
        tableVisible = v.findViewById(R.id.dateLayout);

        // Throws if the fragment was created without arguments, since getArguments() then returns
        // null.
        deviceId = getArguments().getString("deviceID");
        final Date today = new Date();

        // Digits in a SimpleDateFormat pattern are copied literally, so this prints the date
        // followed by the fixed text 12:00:00, whatever the time.
        final SimpleDateFormat startDisIn = new SimpleDateFormat("dd-MM-yyyy 12:00:00");
        // The presets' bounds are times of day in the device's time zone (see atTime), written in
        // UTC. A range starts at 23:59:00 of the day before.
        final SimpleDateFormat startDisOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        startDisOut.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Unlike startDisIn, this prints the current clock time in 12-hour form with an AM/PM
        // marker.
        final SimpleDateFormat endDisIn = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        final SimpleDateFormat endDisOut = new SimpleDateFormat("dd-MM-yyyy 12:00:00");

        // Also written in UTC. It is used for the default end (the current moment) and by the
        // start date picker.
        final SimpleDateFormat startSetPickerOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // A preset range ends at 23:59:59 of its day.
        final SimpleDateFormat endSetPickerOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        startSetPickerOut.setTimeZone(TimeZone.getTimeZone("UTC"));
        endSetPickerOut.setTimeZone(TimeZone.getTimeZone("UTC"));

        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Prints only the literal 12:00:00, so the date it is given never matters.
        final SimpleDateFormat timeFormatHour = new SimpleDateFormat("12:00:00");


        // Exactly 24 hours, in milliseconds, before the moment the dialog was built.
        final Date yesterday = new Date(today.getTime() - 86400000);

        start = startDisIn.format(today) + " AM";
        end = endDisIn.format(today);
        startFrom = startDisOut.format(atTime(yesterday, 23, 59, 0));
        // The default range, used until a radio button is checked, ends at the current moment
        // rather than at 23:59:59. Opened at 15:30 and confirmed at once, it requests yesterday
        // 23:59:00 to today 15:30, local time, converted to UTC.
        endTo = startSetPickerOut.format(today);

        startDisDate = dateFormat.format(today);
        // No space before the marker, so the label reads 12:00:00AM, while start above gets " AM"
        // with a space.
        startDisTime = timeFormatHour.format(today) + "AM";
        endDisDate = dateFormat.format(today);
        endDisTime = timeFormatHour.format(today) + "PM";

        startDate.setText(startDisDate);
        startTime.setText(startDisTime);
        endDate.setText(endDisDate);
        endTime.setText(endDisTime);

        // Runs on every check change. Besides applying the chosen period, it installs the picker
        // listeners below, so the four date and time buttons react only after a radio button has
        // been checked.
        selDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // find the radiobutton by returned id
                selection = v.findViewById(selDate.getCheckedRadioButtonId());
                // The branch is chosen by the checked button's text. Any label other than the two
                // presets falls through to the own-period branch.
                if (selection.getText().equals("Hoje")) {
                    start = startDisIn.format(today) + " AM";
                    startFrom = startDisOut.format(atTime(yesterday, 23, 59, 0));

                    // Gives the date followed by "12:00:00 PM". endTo, not this text, carries the
                    // real bound of today 23:59:59.
                    end = endDisOut.format(today) + " PM";
                    endTo = endSetPickerOut.format(atTime(today, 23, 59, 59));

                    startDate.setText(startDisDate);
                    startTime.setText(startDisTime);
                    endDate.setText(endDisDate);
                    endTime.setText(endDisTime);

                    startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));

                } else if (selection.getText().equals("Ontem")) {
                    // 172800000 ms is 48 hours, so the range starts at 23:59:00 two days back and
                    // ends at 23:59:59 one day back.
                    final Date twoDaysBefore = new Date(today.getTime() - 172800000);
                    startFrom = startDisOut.format(atTime(twoDaysBefore, 23, 59, 0));

                    final Date dayBefore = new Date(today.getTime() - 86400000);
                    start = startDisIn.format(dayBefore) + " AM";
                    endTo = endSetPickerOut.format(atTime(dayBefore, 23, 59, 59));

                    end = endDisIn.format(dayBefore);
                    String startDisplayDate = dateFormat.format(dayBefore);
                    // The labels take today only because timeFormatHour prints fixed text.
                    String startDisplayTime = timeFormatHour.format(today) + "AM";
                    String endDisplayDate = dateFormat.format(dayBefore);
                    String endDisplayTime = timeFormatHour.format(today) + "PM";

                    startDate.setText(startDisplayDate);
                    startTime.setText(startDisplayTime);
                    endDate.setText(endDisplayDate);
                    endTime.setText(endDisplayTime);

                    startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                } else {
                    // The labels are reset here, and a time picked before any date falls on today.
                    // startFrom and endTo keep the last preset's values until a date or time is
                    // picked.
                    start = dateFormat.format(today);
                    end = dateFormat.format(today);
                    // Resets the saved times so that a date picked next gets the whole-day bounds
                    // 00:00:00 and 23:59:59, not times kept from an earlier own period.
                    startHour = startMinute = 0;
                    endHour = 23;
                    endMinute = endSecond = 59;
                    startDate.setText(R.string.date);
                    endDate.setText(R.string.date);
                    startTime.setText(R.string.time);
                    endTime.setText(R.string.time);

                    startDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    startTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    endDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    endTime.setBackgroundColor(Color.parseColor("#007aa5"));

                    startDate.setEnabled(true);
                    startTime.setEnabled(true);
                    endDate.setEnabled(true);
                    endTime.setEnabled(true);
                }

                //Start date picker dialog
                final Calendar myCalendar = Calendar.getInstance();

                // Replaces only the year, month and day of the shared calendar, so the next date
                // picker of either kind opens on this date.
                final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                        String myFormat = "dd-MM-yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

                        String setDate = sdf.format(myCalendar.getTime());
                        startDay = myCalendar.getTime();
                        // start holds only dd-MM-yyyy so that startTimeListener can append " H:m:00"
                        // and parse it with "dd-MM-yyyy HH:mm:ss".
                        start = sdf.format(myCalendar.getTime());
                        // The picked date with the time picked so far, 00:00 if none.
                        startFrom = startSetPickerOut.format(atTime(myCalendar.getTime(), startHour, startMinute, 0));

                        // The second setText overwrites the first, so the label ends up showing
                        // the picked date.
                        startDate.setText(R.string.date);
                        startDate.setText(setDate);
                    }

                };

                //Start time picker dialog
                final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Minutes and hours are not zero-padded. Picking 9:05 shows "9:5".
                        startTime.setText(hourOfDay + ":" + minute);
                        // With start holding a bare date from the date picker or the own-period
                        // reset, this gives that date followed by " 9:5:00" for a pick of 9:05.
                        pickStartTime = start + " " + hourOfDay + ":" + minute + ":00";
                        startHour = hourOfDay;
                        startMinute = minute;

                        //Convert the picked local time to UTC
                        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String outputText = null;
                        // Parsed in the device time zone and written in UTC. In a zone at UTC-3,
                        // 9:05 becomes 12:05:00Z on the same day. If parsing throws, outputText
                        // stays null and startFrom becomes null.
                        try {
                            outputText = outputFormat.format(inputFormat.parse(pickStartTime));
                        } catch (ParseException e) {
                        }
                        startFrom = outputText;
                    }
                };
                startTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens at 11:12 in 12-hour mode every time, not at the last picked time.
                        TimePickerDialog timePickerDialog = new TimePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startTimeListener, 11, 12, false);
                        timePickerDialog.show();
                    }
                });
                //End date picker dialog
                final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Shares myCalendar with the start picker, so the end date picker opens on
                        // the start date just picked, and the other way round.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                        String myFormat = "dd-MM-yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

                        // end is overwritten with a bare dd-MM-yyyy so that endTimeListener can append
                        // the picked time.
                        end = sdf.format(myCalendar.getTime());
                        endDay = myCalendar.getTime();
                        // The picked date with the time picked so far, 23:59:59 if none.
                        endTo = endSetPickerOut.format(atTime(endDay, endHour, endMinute, endSecond));

                        // Shows the bare dd-MM-yyyy text that end now holds.
                        endDate.setText(end);
                    }

                };

                //End time picker dialog
                final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endTime.setText(hourOfDay + ":" + minute);
                        pickEndTime = end + " " + hourOfDay + ":" + minute + ":00";
                        endHour = hourOfDay;
                        endMinute = minute;
                        // A picked end time is exact to the minute. The :59 second applies only
                        // while no end time has been picked.
                        endSecond = 0;

                        //Convert the picked local time to UTC
                        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String outputText = null;
                        try {
                            // Fails to parse only if end does not begin with dd-MM-yyyy H:m:s. In
                            // that case endTo becomes null.
                            outputText = outputFormat.format(inputFormat.parse(pickEndTime));
                        } catch (ParseException e) {
                        }
                        endTo = outputText;
                    }
                };
                endTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimePickerDialog timePickerDialog = new TimePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endTimeListener, 11, 12, false);
                        timePickerDialog.show();
                    }
                });

                // Each check change creates new listeners and a new Calendar, so the date pickers
                // start again from today after the period type changes.
                startDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                endDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });


            }
        });


        // onClickListener is a field initialized when the fragment is constructed, so it is
        // already set although it is declared further down.
        getButton.setOnClickListener(onClickListener);

        return v;
    }

    private View.OnClickListener
            onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismisses first, then starts ReportActivity with whatever startFrom and endTo hold
            // at this moment.
            dialog.dismiss();
            Intent intent = new Intent(getActivity(), ReportActivity.class);
            intent.putExtra("deviceId", deviceId);
            // Both values are UTC text in yyyy-MM-dd'T'HH:mm:ss'Z' form, or null after a time pick
            // whose text failed to parse.
            intent.putExtra("start", startFrom);
            intent.putExtra("end", endTo);
            startActivity(intent);
        }
    };

    /** The given day at the given time of day in the device's time zone. */
    private static Date atTime(Date day, int hour, int minute, int second) {
        // Calendar.getInstance() uses the device's default time zone, which is why the hour set
        // here is local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // HOUR_OF_DAY takes 0 to 23, so 23 means 11 PM. The milliseconds are kept from day, but
        // every output format drops them.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTime();
    }

}
