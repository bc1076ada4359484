/*
 * Shows ReportConfigure as a dialog fragment over MainActivity for device "1", drives its radio
 * buttons and pickers, and checks the UTC start and end extras of the ReportActivity intent. setUp
 * pins the default time zone to America/Sao_Paulo and tearDown restores it, so the expected
 * instants do not depend on the host. The asserted values show the offset: 07:00 local becomes
 * 10:00Z. After each picker button, the main looper is idled so the fragment's listener has run
 * before the next step.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportConfigureTest {
    private TimeZone timeZone;
    private MainActivity activity;
    private View view;

    @Before
    public void setUp() {
        // Kept so tearDown can restore it, because TimeZone.setDefault changes the zone for the
        // whole JVM and later tests would see it.
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        // Shown as the launcher shows it for the chosen device.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle arguments = new Bundle();
        arguments.putString("deviceID", "1");
        ReportConfigure reportConfigure = new ReportConfigure();
        reportConfigure.setArguments(arguments);
        reportConfigure.show(activity.getFragmentManager(), "reportConfigure");
        // show only commits the transaction, so without running it now getView below would still
        // return null.
        activity.getFragmentManager().executePendingTransactions();
        view = reportConfigure.getView();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Taps button1, which must start ReportActivity at once for device "1"; the intent is returned
     * so each test can check its dates.
     */
    private Intent showReport() {
        view.findViewById(R.id.button1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("deviceId"));
        return started;
    }

    @Test
    public void todayRunsToTheCloseOfTheLocalDay() throws Exception {
        view.findViewById(R.id.today).performClick();
        Intent started = showReport();

        SimpleDateFormat localDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Start is 23:59:00 local on the previous day and end is 23:59:59 local today. For
        // example, a run at 15:00 local gives a start of 02:59:00Z on the day of the run and an
        // end of 02:59:59Z on the next day.
        assertEquals(utc.format(local.parse(localDate.format(new Date(now - 86400000)) + " 23:59:00")), started.getStringExtra("start"));
        assertEquals(utc.format(local.parse(localDate.format(new Date(now)) + " 23:59:59")), started.getStringExtra("end"));
    }

    @Test
    public void ownPeriodTurnsThePickedLocalTimesIntoUtc() {
        view.findViewById(R.id.own_period).performClick();
        pickDate(R.id.startDate);
        pickTime(R.id.startTime, 7, 0);
        // A time picked before its date.
        pickTime(R.id.endTimetxt, 7, 5);
        pickDate(R.id.txtEndDate);
        Intent started = showReport();

        // Both picks share one day, so 07:00 and 07:05 local shift by three hours to 10:00Z and
        // 10:05Z.
        assertEquals("2026-12-01T10:00:00Z", started.getStringExtra("start"));
        assertEquals("2026-12-01T10:05:00Z", started.getStringExtra("end"));
    }

    @Test
    public void ownPeriodKeepsATimePickedBeforeTheDateAndTakesADateAloneAsTheWholeDay() {
        view.findViewById(R.id.own_period).performClick();
        pickTime(R.id.startTime, 7, 0);
        pickDate(R.id.startDate);
        pickDate(R.id.txtEndDate);
        Intent started = showReport();

        // The 07:00 picked before its date survives the date pick, giving 10:00Z. The end has a
        // date but no time, so it becomes 23:59:59 local, which is 02:59:59Z on the following day.
        assertEquals("2026-12-01T10:00:00Z", started.getStringExtra("start"));
        assertEquals("2026-12-02T02:59:59Z", started.getStringExtra("end"));
    }

    private void pickDate(int button) {
        view.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is December; every pick uses the same day.
        dialog.updateDate(2026, 11, 1);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a Handler message, so idling the main looper
        // is what runs the picker's set listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickTime(int button, int hour, int minute) {
        view.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idled for the same reason as pickDate, so the picked time is stored before the next
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
