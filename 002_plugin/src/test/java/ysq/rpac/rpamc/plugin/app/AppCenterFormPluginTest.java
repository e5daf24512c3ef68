/*
 * Opens the app detail form on a saved app-centre record. It checks the labels, the title tags
 * built from the open-source and special flags, and the chips and link parsed from the HELPER
 * JSON. It also checks the try/tried buttons. In HELPER, appCharacter.main, appCharacter.note and
 * appScope each become controls in their own container, and the first appMore entry supplies the
 * hyperlink's text and URL.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.stub.Host;
import ysq.rpac.rpamc.plugin.Fixture;

class AppCenterFormPluginTest {
    private static final String HELPER = "{\"appCharacter\":{\"main\":[\"自动对账\",\"批量处理\"],\"note\":[\"需要网银\"]},"
            + "\"appScope\":[\"财务\"],\"appMore\":[{\"name\":\"了解更多\",\"href\":\"http://localhost/help\"}]}";

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * openSource and special take "yes" or "no". The form is opened by the saved record's id.
     */
    private static FormView openApp(String openSource, String special) {
        long id = Fixture.save("ysq_app_center", "ysq_proc_code", "P1", "ysq_app_name", "对账助手",
                "ysq_launch_date", "2023-05-06 10:00:00", "ysq_dev_com_name", "某开发商",
                "ysq_app_open_source", openSource, "ysq_app_special", special,
                "ysq_app_use_helper_tag", HELPER).getLong("id");
        return Fixture.openRecord("ysq_app_detail", id);
    }

    private static List<String> names(FormView view, String container) {
        // Reads each child control map's "name" entry, in container order.
        return ((Container) view.getControl(container)).getControls().stream().map(c -> c.get("name").toString()).toList();
    }

    @Test
    void detailsShownAndTryMeetsTheLicenceRefusal() {
        FormView view = openApp("yes", "yes");

        assertEquals("对账助手", ((Label) view.getControl("ysq_label_app_name")).getText());
        // Only the date part of the launch time is shown; the time of day is dropped.
        assertEquals("上架时间：2023-05-06", ((Label) view.getControl("ysq_label_launch_date")).getText());
        assertEquals("开发商：某开发商", ((Label) view.getControl("ysq_label_dev_com_name")).getText());
        List<Map<String, Object>> tags = ((Container) view.getControl("ysq_flex_title")).getControls();
        assertEquals(List.of("开源", "专用"), names(view, "ysq_flex_title"));
        // Colours follow tag order: open-source green, special blue.
        assertEquals(List.of("#40bd6e", "#108EE9"), tags.stream().map(t -> t.get("backColor")).toList());
        assertEquals(List.of("自动对账", "批量处理"), names(view, "ysq_flex_char"));
        assertEquals(List.of("需要网银"), names(view, "ysq_flex_note"));
        assertEquals(List.of("财务"), names(view, "ysq_flex_scope"));
        assertEquals("http://localhost/help", ((Hyperlink) view.getControl("ysq_hyper")).getUrl());
        assertEquals("了解更多", view.getControlMetadata("ysq_hyper").get("text").toString());
        assertTrue(view.isVisible("ysq_bar_try"));
        assertFalse(view.isVisible("ysq_bar_tried"));

        // With no app licence in the test context, trying yields one refusal error and opens no
        // child form.
        Host.itemClick(view, "ysq_bar_try");

        assertEquals(List.of("没有当前应用许可，请联系管理员。"), view.getErrors());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void appAlreadyMineShowsTriedAndOtherValuesTagEncryptedOnly() {
        // An ysq_app_mine row with the same process code makes the app count as already owned.
        Fixture.save("ysq_app_mine", "ysq_proc_code", "P1");

        FormView view = openApp("no", "no");

        // With both flags "no", the only tag is the encrypted one, in the same blue as the special
        // tag.
        assertEquals(List.of("加密"), names(view, "ysq_flex_title"));
        assertEquals("#108EE9", ((Container) view.getControl("ysq_flex_title")).getControls().get(0).get("backColor"));
        assertFalse(view.isVisible("ysq_bar_try"));
        assertTrue(view.isVisible("ysq_bar_tried"));
    }
}
