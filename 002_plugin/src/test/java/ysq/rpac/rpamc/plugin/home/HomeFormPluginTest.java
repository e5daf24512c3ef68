/*
 * Tests the home form's job board: five counts (all, running, succeeded, failed, pending) and the
 * summed run time with its unit. Each test resets the fixture, stores jobs through job and opens
 * the form. Changing the date type or the picked day recounts the board, and so does clicking
 * refresh. The tests expect process jobs of ORG in the chosen range to be counted, but not
 * standard ones or those of SUB_ORG. Clicking a count opens the job list in a new tab with the
 * range and the status.
 */
package ysq.rpac.rpamc.plugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

import ysq.rpac.rpamc.plugin.Fixture;

class HomeFormPluginTest {
    /**
     * Label keys in the order board prints them; the statuses in the click test line up with this
     * order.
     */
    private static final String[] COUNTS = {"ysq_label_job_num", "ysq_label_job_run", "ysq_label_job_succ",
            "ysq_label_job_fail", "ysq_label_job_pend"};
    private static final LocalDateTime NOON = LocalDate.now().atTime(12, 0);
    private static final LocalDateTime FEB_10 = LocalDateTime.of(2023, 2, 10, 0, 0);

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    private static void job(String status, LocalDateTime time, int sec, long org, String type) {
        Fixture.save("ysq_rpa_job", "ysq_status", status, "ysq_job_time", Timestamp.valueOf(time),
                "ysq_run_time_sec", sec, "org", org, "ysq_com_job_type", type);
    }

    private static String text(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    /** The five counts, then the run time with its unit. */
    private static String board(FormView view) {
        StringBuilder s = new StringBuilder();
        for (String key : COUNTS) {
            s.append(text(view, key)).append(' ');
        }
        // Counts are joined by spaces, but the run time and its unit are not, which gives for
        // example 4 1 1 1 1 55秒.
        return s + text(view, "ysq_label_job_time") + text(view, "ysq_label_time_unit");
    }

    @Test
    void opensWithTodaysCountsOfTheOrgsNonStandardJobs() {
        job("running", NOON, 0, Fixture.ORG, "process");
        job("success", NOON, 40, Fixture.ORG, "process");
        job("failed", NOON, 15, Fixture.ORG, "process");
        job("pending", NOON, 0, Fixture.ORG, "process");
        job("success", NOON, 900, Fixture.SUB_ORG, "process");
        job("running", NOON, 0, Fixture.ORG, "standard");
        job("success", NOON.minusDays(40), 900, Fixture.ORG, "process");

        FormView home = Fixture.open("ysq_home", null);

        // The four ORG process jobs of today give 4 in total and one for each status, with
        // 40+15=55 seconds of run time. The SUB_ORG job, the standard job and the 40-day-old job
        // are left out.
        assertEquals("4 1 1 1 1 55秒", board(home));
    }

    @Test
    void weekAndMonthCountFromTheirFirstDayAndTodayAgain() {
        LocalDateTime monday = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay();
        LocalDateTime first = LocalDate.now().withDayOfMonth(1).atStartOfDay();
        LocalDateTime[] times = {NOON, monday.plusHours(12), first.plusHours(12), first.minusDays(3).plusHours(12)};
        for (LocalDateTime t : times) {
            job("success", t, 0, Fixture.ORG, "process");
        }
        FormView home = Fixture.open("ysq_home", null);

        home.getModel().setValue("ysq_datetype", "week");
        // Every job here succeeded, so the succeeded count for the week equals the total.
        assertEquals(Fixture.countFrom(monday, times) + "", text(home, "ysq_label_job_succ"));
        home.getModel().setValue("ysq_datetype", "month");
        assertEquals(Fixture.countFrom(first, times) + "", text(home, "ysq_label_job_num"));
        home.getModel().setValue("ysq_datetype", "today");
        assertEquals(Fixture.countFrom(LocalDate.now().atStartOfDay(), times) + "", text(home, "ysq_label_job_num"));
    }

    @Test
    void pickedDateOfAnEarlierMonthCountsToItsEndAndClearingOrRefreshGoesBackToToday() {
        job("success", FEB_10.minusDays(1), 10, Fixture.ORG, "process");
        job("success", FEB_10.plusHours(12), 10, Fixture.ORG, "process");
        job("failed", LocalDateTime.of(2023, 2, 28, 23, 0), 20, Fixture.ORG, "process");
        job("success", LocalDateTime.of(2023, 3, 2, 12, 0), 10, Fixture.ORG, "process");
        job("pending", NOON, 0, Fixture.ORG, "process");
        FormView home = Fixture.open("ysq_home", null);

        home.getModel().setValue("ysq_job_date", Timestamp.valueOf(FEB_10));
        // A picked day in an earlier month counts from that day to the end of its month. That
        // covers the success on the day and the failure late on the last day, 10+20=30 seconds.
        // The day before, the next month and today are all outside the range.
        assertEquals("2 0 1 1 0 30秒", board(home));

        home.getModel().setValue("ysq_job_date", null);
        // Clearing the day leaves only today's pending job and resets the date type to today.
        assertEquals("1 0 0 0 1 0秒", board(home));
        assertEquals("today", home.getModel().getValue("ysq_datetype"));

        home.getModel().setValue("ysq_datetype", "month");
        home.getModel().setValue("ysq_job_date", Timestamp.valueOf(FEB_10));
        Host.click(home, "ysq_refresh");
        assertEquals("1 0 0 0 1 0秒", board(home));
        // Refresh clears the picked day as well, not just the date type.
        assertNull(home.getModel().getValue("ysq_job_date"));
        assertEquals("today", home.getModel().getValue("ysq_datetype"));
    }

    @Test
    void runTimeTakesTheLargestUnitAboveItsSize() {
        job("success", NOON, 30, Fixture.ORG, "process");
        FormView home = Fixture.open("ysq_home", null);
        assertEquals("30秒", text(home, "ysq_label_job_time") + text(home, "ysq_label_time_unit"));

        job("stopped", NOON, 100, Fixture.ORG, "process");
        Host.click(home, "ysq_refresh");
        // A stopped job has no count label, but its 100 seconds still add to the time: 30+100=130
        // seconds is shown as 2 minutes.
        assertEquals("2分钟", text(home, "ysq_label_job_time") + text(home, "ysq_label_time_unit"));

        job("failed", NOON, 7200, Fixture.ORG, "process");
        Host.click(home, "ysq_refresh");
        // 130+7200=7330 seconds is past an hour, so it is shown as 2 hours.
        assertEquals("2小时", text(home, "ysq_label_job_time") + text(home, "ysq_label_time_unit"));
    }

    @Test
    void clickingACountOpensTheJobListInANewTab() {
        FormView home = Fixture.open("ysq_home", null);
        Host.click(home, COUNTS[0]);
        // Removing the first list makes each later list's index match the COUNTS index of its
        // click.
        assertEquals("today", ((ListShowParameter) home.getShownForms().remove(0)).getCustomParam("dateType"));
        home.getModel().setValue("ysq_datetype", "week");
        String[] statuses = {null, "running", "success", "failed", "pending"};
        for (int i = 0; i < COUNTS.length; i++) {
            Host.click(home, COUNTS[i]);
            ListShowParameter list = (ListShowParameter) home.getShownForms().get(i);
            assertEquals("ysq_rpa_job", list.getBillFormId());
            assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
            assertEquals(Fixture.ORG, list.getCustomParam("dptIds"));
            assertEquals("week", list.getCustomParam("dateType"));
            // The total count sends no status, while each other count sends its own status.
            assertEquals(statuses[i], list.getCustomParam("ysq_status"));
            assertNull(list.getCustomParam("customDate"));
        }

        home.getModel().setValue("ysq_datetype", "custom");
        Host.click(home, "ysq_label_job_fail");
        // Custom without a picked day sends no customDate.
        assertNull(((ListShowParameter) home.getShownForms().get(5)).getCustomParam("customDate"));
        home.getModel().setValue("ysq_job_date", Timestamp.valueOf(FEB_10));
        Host.click(home, "ysq_label_job_fail");
        ListShowParameter list = (ListShowParameter) home.getShownForms().get(6);
        assertEquals("custom", list.getCustomParam("dateType"));
        // With a day picked, the list gets the custom type and the day's midnight time as text.
        assertEquals("2023-02-10 00:00:00", list.getCustomParam("customDate"));
    }
}
