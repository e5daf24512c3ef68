/*
 * Checks that the app centre card list shows only apps whose product type matches the licence
 * mode, and that label ysq_labelap names the edition. The mode is read from system property
 * kd.license.modetype. With the property unset, only type "0" apps and the cloud-edition label are
 * expected. Setting it to "1" switches the list to the local-deployment app and label.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.stub.Host;

import ysq.rpac.rpamc.plugin.Fixture;

class AppCenterCardViewPluginTest {

    @AfterEach
    void tearDown() {
        // Clearing the property keeps the mode switch from leaking into other tests.
        System.clearProperty("kd.license.modetype");
    }

    private static List<String> open(StringBuilder label) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ysq_app_center");
        parameter.setFormId("ysq_app_center_card");
        ListView cards = (ListView) Host.open(parameter);
        // The label text goes into the caller's builder, so one call yields both the row names and
        // the label.
        label.append(cards.<Label>getControl("ysq_labelap").getText());
        List<String> names = new ArrayList<>();
        for (DynamicObject row : cards.getRows()) {
            names.add(row.getString("ysq_app_name"));
        }
        return names;
    }

    @Test
    void cardListShowsOnlyTheAppsOfTheLicenceModesProduct() {
        Fixture.reset();
        Fixture.save("ysq_app_center", "ysq_app_name", "云应用甲", "ysq_app_product_type", "0");
        Fixture.save("ysq_app_center", "ysq_app_name", "云应用乙", "ysq_app_product_type", "0");
        Fixture.save("ysq_app_center", "ysq_app_name", "本地应用", "ysq_app_product_type", "1");

        StringBuilder label = new StringBuilder();
        assertEquals(List.of("云应用甲", "云应用乙"), open(label));
        assertEquals("云端版", label.toString());

        System.setProperty("kd.license.modetype", "1");
        // The builder is emptied so the second assertion sees only the new label.
        label.setLength(0);
        assertEquals(List.of("本地应用"), open(label));
        assertEquals("本地部署版", label.toString());
    }
}
