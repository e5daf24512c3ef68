/*
 * Tests the app import form: uploading an .ipkg package fills the form, and saving imports it.
 * Packages are built in memory as zips of package.json and main.py, put into the temp file cache,
 * and uploaded to the attachment panel. Saving either refuses with one message, asks before
 * overwriting a standard process, or moves the file onto the process record and closes with return
 * data true. The exit button closes at once when no file is uploaded and asks first when one is.
 */
package ysq.rpac.rpamc.plugin.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import ysq.rpac.rpamc.plugin.Fixture;

/** 应用导入界面 ysq_app_import：上传流程包（AppFileUploadPlugin）与导入（AppImportFormPlugin）。 */
class AppImportFormPluginTest {
    private static final String MAIN = "print('hi')";
    private static final String BAD = "导入失败，请上传合法的RPA标准应用。";
    private FormView view;

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    private static String md5() throws Exception {
        // This is the hex MD5 of main.py's content. appInfo carries it as main_md5, and a value of
        // "0000" is used to make it mismatch.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(MAIN.getBytes(UTF_8)));
    }

    private static String appInfo(String md5) {
        return "{\"AppSn\":\"APP1\",\"main_md5\":\"" + md5 + "\",\"ProChange\":\"修复\",\"ProVersion\":\"1.0.2\"}";
    }

    /**
     * Passing null for appInfo omits ProAppInfos, which makes the package fail the standard-app
     * checks.
     */
    private static String manifest(String version, String appInfo) {
        return "{\"proName\":\"发票流程\",\"proCode\":\"APP1\",\"proVersion\":\"" + version + "\",\"proDesc\":\"开票\","
                + "\"proChange\":\"修复\",\"proStudio\":\"3.1\",\"Inputs\":[{\"Name\":\"n\"}]"
                + (appInfo == null ? "" : ",\"ProAppInfos\":" + appInfo) + "}";
    }

    /** 流程包：package.json 与 main.py 的 zip。 */
    private static byte[] ipkg(String manifest) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("package.json"));
            zip.write(manifest.getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("main.py"));
            zip.write(MAIN.getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    /** 应用中心的 APP1；产品类型为许可模式加 typeOffset。 */
    private static void center(int typeOffset, String openSource) {
        // The product type is the current licence mode plus the offset. Offset 0 matches the
        // system; offset 1 does not (mode 0 gives "1").
        Fixture.save("ysq_app_center", "ysq_proc_code", "APP1", "ysq_app_name", "发票助手",
                "ysq_app_product_type", String.valueOf(LicenseServiceHelper.getModeType() + typeOffset), "ysq_app_open_source", openSource);
    }

    private void open(String procCode) {
        // With procCode set, the uploaded package's proCode must equal it.
        view = Fixture.open("ysq_app_import", procCode == null ? null : Map.of("procCode", procCode));
    }

    private String upload(byte[] bytes) {
        // The temp cache returns the URL under which the uploaded file is referenced.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().put(bytes);
        Map<String, Object> file = new HashMap<>(Map.of("name", "a.ipkg", "url", url));
        Host.upload(view, "ysq_attachmentpanelap", new ArrayList<>(List.of(file)));
        return url;
    }

    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    private List<Map<String, Object>> stored() {
        // Attachments are looked up on the process record by ysq_fid in panel "attachmentpanel".
        // The list stays empty until an import succeeds.
        return AttachmentServiceHelper.getAttachments("ysq_rpa_process", view.getModel().getDataEntity().getLong("ysq_fid"), "attachmentpanel");
    }

    @Test
    void uploadFillsTheFormFromThePackage() throws Exception {
        center(0, "no");
        open(null);
        String url = upload(ipkg(manifest("1.0.2", appInfo(md5()))));
        assertEquals(List.of("APP1", "1.0.2", "开票", url, "修复", "3.1", "[{\"Name\":\"n\"}]", md5(), "发票助手"),
                List.of(value("ysq_proc_code"), value("ysq_last_version"), value("ysq_app_explain"), value("ysq_proc_file"),
                        value("ysq_pro_change"), value("ysq_studio_ver"), value("ysq_param_tag"), value("ysq_main_py_md5"),
                        value("ysq_app_name")));
        // Comparing parsed objects ignores key order and formatting in the stored JSON.
        assertEquals(JSON.parseObject(appInfo(md5())), JSON.parseObject((String) value("ysq_is_app")));
    }

    @Test
    void uploadClearsAppInfoAndFallsBackToThePackageName() throws Exception {
        open(null);
        view.getModel().setValue("ysq_is_app", "旧信息");
        // A non-zip upload must empty both the old app info and the process code.
        upload("不是流程包".getBytes(UTF_8));
        assertEquals(List.of("", ""), List.of(value("ysq_is_app"), value("ysq_proc_code")));
        // With no app-centre row and no app info, the app name falls back to the manifest's
        // proName.
        upload(ipkg(manifest("1.0.2", null)));
        assertEquals(List.of("", "发票流程"), List.of(value("ysq_is_app"), value("ysq_app_name")));
    }

    @Test
    void importMovesTheFileToTheProcessAndCloses() throws Exception {
        center(0, "no");
        open("APP1");
        byte[] pkg = ipkg(manifest("1.0.2", appInfo(md5())));
        upload(pkg);
        Host.click(view, "ysq_btn_save");
        assertEquals(List.of(), view.getErrors());
        List<Map<String, Object>> files = stored();
        String name = (String) files.get(0).get("name");
        // The stored name is 32 hex characters plus ".ipkg", and the process file path is
        // rewritten to /doc/ipkg/ with that name.
        assertTrue(name.matches("[0-9a-f]{32}\\.ipkg"), name);
        assertEquals("/doc/ipkg/" + name, value("ysq_proc_file"));
        assertArrayEquals(pkg, Store.readFile((String) files.get(0).get("url")));
        assertEquals(false, value("ysq_is_start_up"));
        assertEquals(true, view.getReturnData());
        assertTrue(view.isClosed());
    }

    private void refused(String message, String procCode, String manifest, Runnable data) throws IOException {
        // Each call resets the store because importRefusals calls this repeatedly. data then seeds
        // rows before the form opens.
        Fixture.reset();
        data.run();
        open(procCode);
        if (manifest != null) {
            upload(ipkg(manifest));
        }
        Host.click(view, "ysq_btn_save");
        // Some refusals appear as errors and others as tips, so the two lists are merged and must
        // hold exactly the one message.
        List<String> shown = new ArrayList<>(view.getErrors());
        shown.addAll(view.getTips());
        assertEquals(List.of(message), shown);
        assertEquals(List.of(), stored());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }

    @Test
    void importRefusals() throws Exception {
        String ok = manifest("1.0.2", appInfo(md5()));
        Runnable std = () -> center(0, "no");
        // No upload at all.
        refused("流程包不可为空。", null, null, std);
        // The package is APP1 but the form was opened for APP2.
        refused("该ipkg包非当前应用", "APP2", ok, std);
        // The version "1.0.2.3.4.5.6" has 13 characters, over the 11-character limit.
        refused("流程版本过长，只能为1~11字符", null, manifest("1.0.2.3.4.5.6", appInfo(md5())), std);
        // The app name is already used by a process with another code.
        refused("“流程名”已存在。", null, ok, () -> {
            std.run();
            Fixture.save("ysq_rpa_process", "ysq_proc_code", "APP9", "ysq_proc_name", "发票助手");
        });
        // The next four cases are: no app info, no app-centre row, a product type for the other
        // mode, and an MD5 mismatch.
        refused(BAD, null, manifest("1.0.2", null), std);
        refused(BAD, null, ok, () -> { });
        refused("保存失败,请根据当前系统类型上传对应的应用包。", null, ok, () -> center(1, "no"));
        refused(BAD, null, manifest("1.0.2", appInfo("0000")), std);
        // A custom process with the same code blocks the import outright instead of asking to
        // overwrite.
        refused("流程已存在。请删除同名流程或修改流程包名称后再上传。", null, ok, () -> {
            std.run();
            Fixture.save("ysq_rpa_process", "ysq_proc_code", "APP1", "ysq_proc_name", "发票助手", "ysq_proc_type", "custom");
        });
    }

    @Test
    void standardProcessOfTheAppIsOverwrittenOnYes() throws Exception {
        // 已在 ysq_app_mine 中：不再比对产品类型；开源应用：不校验 MD5
        center(1, "yes");
        // Because the app is owned and open-source, the MD5 of "0000" is not rejected. The
        // existing standard process then leads to an overwrite confirmation.
        Fixture.save("ysq_app_mine", "ysq_proc_code", "APP1");
        Fixture.save("ysq_rpa_process", "ysq_proc_code", "APP1", "ysq_proc_name", "发票助手", "ysq_proc_type", "standard");
        open(null);
        byte[] pkg = ipkg(manifest("1.0.2", appInfo("0000")));
        upload(pkg);
        Host.click(view, "ysq_btn_save");
        assertEquals("当前应用已存在，是否确认覆盖更新当前发票助手应用？应用名称：发票助手；应用版本：1.0.2", view.getConfirms().get(0).message());
        // Nothing is stored while the confirmation is pending.
        assertEquals(List.of(), stored());
        assertFalse(view.isClosed());
        Host.answer(view, MessageBoxResult.Yes);
        assertArrayEquals(pkg, Store.readFile((String) stored().get(0).get("url")));
        // After Yes, the "donothing" operation runs exactly once.
        assertEquals(List.of("donothing"), view.getOperations());
        assertEquals(true, view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void appAmongOwnAppsButNotInTheAppCentreImports() throws Exception {
        // The app is owned but has no app-centre row, and it still imports despite the mismatching
        // MD5.
        Fixture.save("ysq_app_mine", "ysq_proc_code", "APP1");
        open(null);
        upload(ipkg(manifest("1.0.2", appInfo("0000"))));
        Host.click(view, "ysq_btn_save");
        assertEquals(1, stored().size());
        assertTrue(view.isClosed());
    }

    @Test
    void exitClosesAtOnceWithoutAFileAndAsksFirstWithOne() throws Exception {
        open(null);
        // With nothing uploaded, exit closes at once without a confirmation.
        Host.click(view, "ysq_but_exit");
        assertEquals(List.of(), view.getConfirms());
        assertTrue(view.isClosed());
        open(null);
        upload(ipkg(manifest("1.0.2", null)));
        Host.click(view, "ysq_but_exit");
        assertEquals(1, view.getConfirms().size());
        assertFalse(view.isClosed());
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
