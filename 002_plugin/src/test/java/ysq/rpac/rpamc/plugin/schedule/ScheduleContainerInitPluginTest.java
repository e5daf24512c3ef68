/*
 * Opens the ysq_process_schedule list with different custom parameters and checks which schedules,
 * columns, filters and buttons show. setUp saves six schedules spread over two types, processes P1
 * and P2, two orgs, and statuses A and B. With isAppOpen the list is an app view of standard
 * schedules. Otherwise it is a process view of the others, filtered by proCode and, when they are
 * given, by dptIds and status.
 */
package ysq.rpac.rpamc.plugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.stub.Host;
import ysq.rpac.rpamc.plugin.Fixture;

/** 调度计划列表 ysq_process_schedule：应用视图与流程视图。 */
class ScheduleContainerInitPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
        Object[][] rows = {{"A1", "standard", "P1", Fixture.ORG, "A"}, {"A2", "standard", "P2", Fixture.ORG, "A"},
            {"C1", "custom", "P1", Fixture.SUB_ORG, "B"}, {"C2", "custom", "P2", Fixture.SUB_ORG, "B"},
            {"C3", "custom", "P1", Fixture.ORG, "B"}, {"C4", "custom", "P1", Fixture.SUB_ORG, "A"}};
        for (Object[] r : rows) {
            Fixture.save("ysq_process_schedule", "ysq_sch_name", r[0], "ysq_sch_type", r[1], "ysq_proc_code", r[2],
                "org", r[3], "ysq_status", r[4]);
        }
    }

    /**
     * params must be key, value pairs; each pair becomes one custom parameter.
     */
    private static ListView list(Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("ysq_process_schedule");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) Host.open(p);
    }

    private static List<String> names(ListView v) {
        // Names are sorted so the assertions don't depend on row order.
        return v.getRows().stream().map(r -> r.getString("ysq_sch_name")).sorted().toList();
    }

    private static FilterColumn filter(ListView v, String field) {
        // Gives null when the list has no filter column for the field.
        return v.getFilterColumns().stream().filter(f -> f.getFieldName().equals(field)).findFirst().orElse(null);
    }

    @Test
    void appViewShowsStandardSchedulesWithoutPriority() {
        // Of the two standard schedules only A1 has code P1, so only A1 is listed.
        ListView v = list("isAppOpen", "true", "app-proCode", "P1");
        assertEquals(List.of("A1"), names(v));
        // The app view drops the priority column and filter, hides ysq_tblnew and shows
        // ysq_btn_app_add.
        assertFalse(v.getListColumns().stream().map(IListColumn::getListFieldKey).toList().contains("ysq_priority"));
        assertEquals(null, filter(v, "ysq_priority"));
        assertFalse(v.isVisible("ysq_tblnew"));
        assertTrue(v.isVisible("ysq_btn_app_add"));
    }

    @Test
    void processViewShowsOtherSchedulesWithFilterDefaults() {
        ListView v = list("proCode", "P1", "dptIds", Fixture.SUB_ORG, "status", "B");
        // Only C1 is custom, P1, in SUB_ORG and status B; C3 is in ORG, and C4 has status A.
        assertEquals(List.of("C1"), names(v));
        assertTrue(v.getListColumns().stream().map(IListColumn::getListFieldKey).toList().contains("ysq_priority"));
        assertTrue(filter(v, "ysq_priority") != null);
        assertEquals("", filter(v, "org.number").getDefaultValue());
        // The org filter carries 101 as its list default while its single default stays empty.
        assertEquals(List.of("101"), filter(v, "org.number").getDefaultValues());
        assertEquals(List.of("B"), filter(v, "ysq_status").getDefaultValues());
        assertFalse(v.isVisible("ysq_btn_app_add"));
        assertTrue(v.isVisible("ysq_tblnew"));
        // 传入流程编码时组织默认值被清空，不按组织过滤
        assertEquals(List.of("C1", "C3", "C4"), names(list("proCode", "P1")));
    }
}
