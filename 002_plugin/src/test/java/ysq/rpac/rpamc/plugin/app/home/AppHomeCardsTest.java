/*
 * Checks three home-page cards of the app: the job card, the my-apps card and the robots card.
 * Each test resets the fixture, stores job, app or agent rows, opens a card and reads its labels.
 * Clicks go through the host stub, and lastShown inspects the list the card opened last. The job
 * card counts jobs and their summed run time for a range chosen by date type or picked day. The
 * other two cards count rows and are recounted by their refresh control.
 */
package ysq.rpac.rpamc.plugin.app.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

import ysq.rpac.rpamc.plugin.Fixture;

class AppHomeCardsTest {
    /**
     * Noon of the current day keeps every job of today inside today, whatever hour the test runs
     * at.
     */
    private static final LocalDateTime NOON = LocalDate.now().atTime(12, 0);

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    private static void job(LocalDateTime time, int sec, long org, String type) {
        Fixture.save("ysq_rpa_job", "ysq_job_time", Timestamp.valueOf(time), "ysq_run_time_sec", sec, "org", org,
                "ysq_com_job_type", type);
    }

    private static String text(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    private static String jobCard(FormView view) {
        return text(view, "ysq_label_job_num") + " " + text(view, "ysq_label_job_time")
                + text(view, "ysq_label_time_unit");
    }

    /**
     * Takes the most recently shown form, so a test that clicks several times checks each click's
     * list in turn. Every list must be the given bill form, opened in a new main tab.
     */
    private static ListShowParameter lastShown(FormView view, String billFormId) {
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(billFormId, list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        return list;
    }

    @Test
    void jobCardCountsTodaysStandardJobsOfTheUsersDepartmentAndOpensTheJobList() {
        // The request runs in SUB_ORG, and this is the value the job list later receives as
        // dptIds.
        RequestContext.set(Fixture.USER, Fixture.SUB_ORG, "acct", "tenant");
        job(NOON, 100, Fixture.ORG, "standard");
        job(NOON, 30, Fixture.ORG, "standard");
        job(NOON, 500, Fixture.ORG, "process");
        job(NOON, 500, Fixture.SUB_ORG, "standard");
        job(NOON.minusDays(40), 500, Fixture.ORG, "standard");

        FormView card = Fixture.open("ysq_app_job_card", null);
        // Of the five rows only the two standard ORG jobs of today count. Their 100+30=130 seconds
        // is shown as 2 minutes. The process job, the SUB_ORG job and the 40-day-old job are left
        // out.
        assertEquals("2 2分钟", jobCard(card));
        Host.click(card, "ysq_label_job_num");
        assertEquals("today", lastShown(card, "ysq_rpa_job").getCustomParam("dateType"));

        card.getModel().setValue("ysq_datetype", "month");
        Host.click(card, "ysq_label_job_num");
        // The list gets the full parameter set, and its date type follows the model field.
        assertEquals(Map.of("isAppOpen", "true", "dptIds", Fixture.SUB_ORG, "dateType", "month"),
                lastShown(card, "ysq_rpa_job").getCustomParams());
    }

    @Test
    void jobCardRecountsByDateTypeOrPickedDateAndRefreshGoesBackToToday() {
        LocalDateTime monday = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay();
        LocalDateTime first = LocalDate.now().withDayOfMonth(1).atStartOfDay();
        // Today, this Monday, the first of this month and three days before it, each at noon. The
        // week and month counts are checked against Fixture.countFrom over these same times.
        LocalDateTime[] times = {NOON, monday.plusHours(12), first.plusHours(12), first.minusDays(3).plusHours(12)};
        for (LocalDateTime t : times) {
            job(t, 0, Fixture.ORG, "standard");
        }
        LocalDateTime feb10 = LocalDateTime.of(2023, 2, 10, 0, 0);
        job(feb10.plusHours(12), 4000, Fixture.ORG, "standard");
        // A picked day counts up to the end of its month. The job on that day (4000 s) and the
        // late one on the month's last day (3300 s) make 7300 s, shown as 2 hours. The job in the
        // next month is left out.
        job(LocalDateTime.of(2023, 2, 28, 23, 0), 3300, Fixture.ORG, "standard");
        job(LocalDateTime.of(2023, 3, 2, 12, 0), 1, Fixture.ORG, "standard");
        FormView card = Fixture.open("ysq_app_job_card", null);

        card.getModel().setValue("ysq_datetype", "week");
        assertEquals(Fixture.countFrom(monday, times) + "", text(card, "ysq_label_job_num"));
        card.getModel().setValue("ysq_datetype", "month");
        assertEquals(Fixture.countFrom(first, times) + "", text(card, "ysq_label_job_num"));

        card.getModel().setValue("ysq_datetype", "custom");
        Host.click(card, "ysq_label_job_num");
        // With custom chosen but no day picked, the list gets no customDate.
        assertNull(lastShown(card, "ysq_rpa_job").getCustomParam("customDate"));
        card.getModel().setValue("ysq_job_date", Timestamp.valueOf(feb10));
        assertEquals("2 2小时", jobCard(card));
        Host.click(card, "ysq_label_job_num");
        // The picked day is sent to the list as its midnight time, written as year-month-day
        // hour:minute:second.
        assertEquals("2023-02-10 00:00:00", lastShown(card, "ysq_rpa_job").getCustomParam("customDate"));

        Host.click(card, "ysq_refresh");
        String today = Fixture.countFrom(LocalDate.now().atStartOfDay(), times) + " 0秒";
        // Refresh goes back to today, where every job ran 0 seconds, and it also resets the date
        // type to today.
        assertEquals(today, jobCard(card));
        assertEquals("today", card.getModel().getValue("ysq_datetype"));

        card.getModel().setValue("ysq_datetype", "week");
        card.getModel().setValue("ysq_job_date", null);
        // Clearing the picked day also falls back to today, even after week was chosen.
        assertEquals(today, jobCard(card));
        assertEquals("today", card.getModel().getValue("ysq_datetype"));
    }

    @Test
    void myAppsCardCountsValidAndExpiredAppsAndOpensTheirList() {
        Timestamp later = Timestamp.valueOf(NOON.plusDays(10));
        Timestamp earlier = Timestamp.valueOf(NOON.minusDays(10));
        Fixture.save("ysq_app_mine", "ysq_proc_code", "A1", "ysq_end_date", later);
        Fixture.save("ysq_app_mine", "ysq_proc_code", "A2", "ysq_end_date", later);
        Fixture.save("ysq_app_mine", "ysq_proc_code", "A3", "ysq_end_date", earlier);
        FormView card = Fixture.open("ysq_app_mine_card", null);
        // Two apps end after today and one ended before it, giving 2 valid and 1 expired.
        assertEquals("2/1", text(card, "ysq_labelap_app_mine_all") + "/" + text(card, "ysq_labelap_app_mine_exp"));

        Fixture.save("ysq_app_mine", "ysq_proc_code", "A4", "ysq_end_date", earlier);
        Host.click(card, "ysq_vectorap_refresh");
        // Refresh recounts and picks up the fourth app, so the expired count becomes 2.
        assertEquals("2/2", text(card, "ysq_labelap_app_mine_all") + "/" + text(card, "ysq_labelap_app_mine_exp"));

        Host.click(card, "ysq_labelap_app_mine_all");
        assertEquals(Map.of(), lastShown(card, "ysq_app_mine").getCustomParams());
        Host.click(card, "ysq_labelap_app_mine_exp");
        // The expired count opens the same list filtered by ysq_end_date=exp, while the total
        // opens it with no parameters.
        assertEquals(Map.of("ysq_end_date", "exp"), lastShown(card, "ysq_app_mine").getCustomParams());
    }

    @Test
    void robotsCardCountsStandardRobotsAndOpensTheAgentList() {
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "S1", "ysq_agent_type", "standardRobot");
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "S2", "ysq_agent_type", "standardRobot");
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "R1", "ysq_agent_type", "robot", "org", Fixture.ORG);
        FormView card = Fixture.open("ysq_app_robot_card", null);
        // Only agents of type standardRobot are counted, so the robot R1 is left out.
        assertEquals("2", text(card, "ysq_robot_count"));

        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "S3", "ysq_agent_type", "standardRobot");
        Host.click(card, "ysq_refresh");
        assertEquals("3", text(card, "ysq_robot_count"));

        Host.click(card, "ysq_robot_count");
        assertEquals(Map.of("isAppOpen", "true"), lastShown(card, "ysq_rpa_agent").getCustomParams());
    }
}
