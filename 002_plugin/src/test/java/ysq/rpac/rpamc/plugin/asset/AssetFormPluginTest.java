/*
 * Tests the asset edit form, opened as a modal for a stored asset or empty for a new one. Each
 * test resets the fixture, stores asset rows with an empty robot choice and opens the form. The
 * first test checks the robot choices and how a selection is reduced, the switch between password
 * and text, and an OK that saves back into the same row. The second test checks the used-name and
 * length checks that stop OK from saving.
 */
package ysq.rpac.rpamc.plugin.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import ysq.rpac.rpamc.common.utils.SecretUtil;
import ysq.rpac.rpamc.plugin.Fixture;

class AssetFormPluginTest {
    private static final String FORM = "ysq_rpa_asset_edit";

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * Encrypts a value the way stored password values are expected to be encrypted. It uses DES in
     * ECB mode with PKCS5 padding, keyed by the UTF-8 bytes of SecretUtil.DEFAULT_KEY, then
     * applies Base64. The form has to decrypt this back to the plain text.
     */
    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        byte[] key = SecretUtil.DEFAULT_KEY.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean mustInput(FormView view, String key) {
        return ((TextEdit) view.getControl(key)).isMustInput();
    }

    private static long asset(String name, String type, String value) {
        // The robot value ,, is an empty multi-select, which the form shows as the
        // whole-department entry.
        return Fixture.save("ysq_rpa_asset", "ysq_asset_name", name, "ysq_asset_type", type,
                "ysq_asset_value_tag", value, "ysq_robots_no_sel", ",,").getLong("id");
    }

    @Test
    void editPasswordAssetRobotsAndType() throws Exception {
        // Org 200 is an org apart from ORG and SUB_ORG. It shows which agents of another org
        // appear among the choices.
        Fixture.save("bos_org", "id", 200L, "name", "其他");
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "R1", "ysq_agent_alias", "机器人1", "ysq_agent_type", "robot", "org", Fixture.ORG);
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "A1", "ysq_agent_alias", "助手1", "ysq_agent_type", "assistant", "org", Fixture.SUB_ORG);
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "R2", "ysq_agent_alias", "外部", "ysq_agent_type", "robot", "org", 200L);
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "D1", "ysq_agent_alias", "设计器", "ysq_agent_type", "studio", "org", Fixture.ORG);
        Fixture.save("ysq_rpa_agent", "ysq_agent_no", "S1", "ysq_agent_alias", "标准", "ysq_agent_type", "standardRobot", "org", 200L);
        long id = asset("pwd", "password", encrypt("s3cret"));

        FormView view = Fixture.openRecord(FORM, id);

        assertEquals(ShowType.Modal, view.getFormShowParameter().getOpenStyle().getShowType());
        List<String> items = ((ComboEdit) view.getControl("ysq_robots_no_sel")).getComboItems().stream()
                .map(i -> i.getValue() + "=" + i.getCaption()).toList();
        // The whole-department entry comes first. R2, a robot of org 200, and D1, a studio agent,
        // are left out, while the standard robot S1 is listed even though it also belongs to org
        // 200.
        assertEquals(List.of("-deptall-=本部门全部机器人", "R1=机器人1", "A1=助手1", "S1=标准"), items);
        assertEquals(",-deptall-,", view.getModel().getValue("ysq_robots_no_sel"));
        // The stored value is shown decrypted in the password field, and only that field is
        // required.
        assertEquals("s3cret", view.getModel().getValue("ysq_asset_value_pass"));
        assertTrue(mustInput(view, "ysq_asset_value_pass"));
        assertFalse(mustInput(view, "ysq_asset_value"));

        // Adding a robot after the whole-department entry keeps just the robot. Adding the entry
        // after a robot keeps just the entry. An empty choice falls back to the entry.
        view.getModel().setValue("ysq_robots_no_sel", ",-deptall-,R1,");
        assertEquals(",R1,", view.getModel().getValue("ysq_robots_no_sel"));
        view.getModel().setValue("ysq_robots_no_sel", ",R1,-deptall-,");
        assertEquals(",-deptall-,", view.getModel().getValue("ysq_robots_no_sel"));
        view.getModel().setValue("ysq_robots_no_sel", ",,");
        assertEquals(",-deptall-,", view.getModel().getValue("ysq_robots_no_sel"));

        // Switching to text makes the text field required and clears the stored value. Switching
        // back clears the password field.
        view.getModel().setValue("ysq_asset_type", "text");
        assertTrue(mustInput(view, "ysq_asset_value"));
        assertFalse(mustInput(view, "ysq_asset_value_pass"));
        assertEquals("", view.getModel().getValue("ysq_asset_value_tag"));
        view.getModel().setValue("ysq_asset_type", "password");
        assertTrue(mustInput(view, "ysq_asset_value_pass"));
        assertEquals("", view.getModel().getValue("ysq_asset_value_pass"));

        Host.click(view, "ysq_btok");
        assertEquals(List.of("save"), view.getOperations());
        assertTrue(view.getTips().isEmpty());
        // 保存已打开的变量：同一行
        assertEquals(List.of(id), Store.select("ysq_rpa_asset", null).stream().map(o -> o.getLong("id")).toList());
        // The whole-department choice is what gets stored, not the empty value the row was first
        // saved with.
        assertEquals(",-deptall-,", Store.find("ysq_rpa_asset", id).getString("ysq_robots_no_sel"));
    }

    @Test
    void okStoresNewAssetButRefusesUsedNameAndTooLongText() {
        asset("taken", "text", "x");
        FormView view = Fixture.open(FORM, null);
        view.getModel().setValue("ysq_asset_name", "taken");

        Host.click(view, "ysq_btok");

        // A name already used by another asset is refused before any operation runs, so the store
        // still holds one row.
        assertEquals(List.of("变量名已存在"), view.getTips());
        assertTrue(view.getOperations().isEmpty());
        assertEquals(1, Store.select("ysq_rpa_asset", null).size());

        view.getModel().setValue("ysq_asset_name", "new");
        view.getModel().setValue("ysq_asset_type", "text");
        view.getModel().setValue("ysq_asset_value", "hello");
        Host.click(view, "ysq_btok");

        // After a successful OK, the model's id points at the newly stored row.
        DynamicObject saved = Store.find("ysq_rpa_asset", view.getModel().getDataEntity().getLong("id"));
        assertEquals(List.of("new", "text", "hello"), List.of(saved.getString("ysq_asset_name"),
                saved.getString("ysq_asset_type"), saved.getString("ysq_asset_value_tag")));
        assertEquals(2, Store.select("ysq_rpa_asset", null).size());

        FormView text = Fixture.openRecord(FORM, asset("long", "text", "v"));
        // 4097 characters is one more than the 4096 limit, so OK is refused with the length tip.
        text.getModel().setValue("ysq_asset_value", "x".repeat(4097));

        Host.click(text, "ysq_btok");

        assertEquals(List.of("变量值最大为4096字符"), text.getTips());
        assertTrue(text.getOperations().isEmpty());
    }
}
