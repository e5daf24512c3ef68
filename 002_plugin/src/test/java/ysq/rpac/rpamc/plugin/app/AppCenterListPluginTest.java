/*
 * Drives the list's "update apps" button against a local HttpServer. The server serves a catalogue
 * at /apps.json and package bytes under /pkg, and the catalogue URL is passed through the
 * LicenseUtils system property. The tests check three cases: apps missing locally are inserted
 * with all versions, apps with a newer update time are renamed and gain missing versions, and apps
 * with an equal update time are skipped. They also check that only newly needed packages are
 * downloaded into Store.FILES as attachments, and that an unreadable catalogue gives a tip and
 * inserts nothing.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.plugin.Fixture;

class AppCenterListPluginTest {
    /**
     * Maps a request path to its body. A mutable per-test copy lets a test remove an entry to
     * force a 404.
     */
    private final Map<String, String> files = new HashMap<>(Map.of("/pkg/a", "A", "/pkg/b", "B", "/pkg/c1", "C1", "/pkg/c2", "C2"));
    private HttpServer server;
    private String base;

    @BeforeEach
    void setUp() throws IOException {
        Fixture.reset();
        // Port 0 lets the system pick a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The catalogue is built on each request because its links embed base, which is only
            // known after start.
            String body = "/apps.json".equals(path) ? catalogue() : files.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing body answers 404, and the length -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        System.clearProperty(LicenseUtils.APP_CENTER_URL_PROPERTY);
    }

    /**
     * versions holds pairs of version code and path, and each pair becomes one catalogue entry.
     * For example, "1.2.0", "/pkg/a" gives code 1.2.0 with the link base + "/pkg/a".
     */
    private String app(String code, String name, String updated, String... versions) {
        StringBuilder vers = new StringBuilder();
        for (int i = 0; i < versions.length; i += 2) {
            vers.append(i == 0 ? "" : ",").append("{\"ysqAppVerCode\":\"").append(versions[i])
                    .append("\",\"ysqAppUpdateContent\":\"v").append(versions[i])
                    .append("\",\"ysqAppLink\":\"").append(base).append(versions[i + 1]).append("\"}");
        }
        return "{\"ysqProcCode\":\"" + code + "\",\"ysqAppName\":\"" + name + "\",\"ysqUpdateDate\":\"" + updated
                + "\",\"ysqLaunchDate\":\"2024-01-01 00:00:00\",\"ysqAppOpenSource\":\"yes\",\"ysqProductType\":\"0\""
                + ",\"ysqAppCenterVerList\":[" + vers + "]}";
    }

    private String catalogue() {
        // N1 lists 1.10.0 before 1.2.0, yet the test expects stored order 1.2.0 then 1.10.0, which
        // is numeric rather than text order. C1's update time is later than the one storeApp
        // writes. S1's is equal, so S1 must be skipped.
        return "[" + app("N1", "新应用", "2024-03-02 00:00:00", "1.10.0", "/pkg/b", "1.2.0", "/pkg/a") + ","
                + app("C1", "新名", "2024-02-01 00:00:00", "1.0.0", "/pkg/c1", "1.1.0", "/pkg/c2") + ","
                + app("S1", "改名", "2024-01-01 00:00:00", "1.0.0", "/pkg/c1") + "]";
    }

    /**
     * Every stored app gets the same update time. Version rows are added to the entry collection
     * and then put back so they are kept.
     */
    private static void storeApp(String code, String name, String... versions) {
        DynamicObject app = Fixture.save("ysq_app_center", "ysq_proc_code", code, "ysq_app_name", name,
                "ysq_update_date", "2024-01-01 00:00:00");
        for (String version : versions) {
            app.getDynamicObjectCollection("ysq_rpa_app_center_ver").addNew().set("ysq_app_ver_code", version);
        }
        Store.put(app);
    }

    private static FormView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ysq_app_center");
        return Host.open(parameter);
    }

    private static DynamicObject load(String code) {
        return BusinessDataServiceHelper.loadSingle("ysq_app_center", "", new QFilter[]{new QFilter("ysq_proc_code", "=", code)});
    }

    private static List<String> versions(DynamicObject app) {
        DynamicObjectCollection rows = app.getDynamicObjectCollection("ysq_rpa_app_center_ver");
        // The "seq:code" strings make both the order and the numbering of the rows visible.
        return rows.stream().map(r -> r.getInt("seq") + ":" + r.getString("ysq_app_ver_code")).toList();
    }

    @Test
    void updateInsertsNewUpdatesChangedSkipsUnchanged() {
        storeApp("C1", "旧名", "1.0.0");
        storeApp("S1", "原名");
        System.setProperty(LicenseUtils.APP_CENTER_URL_PROPERTY, base + "/apps.json");
        FormView view = openList();

        Host.itemClick(view, "ysq_update_app");

        DynamicObject inserted = load("N1");
        assertEquals("新应用", inserted.getString("ysq_app_name"));
        assertEquals(Fixture.ORG, inserted.getDynamicObject("createorg").getLong("id"));
        assertEquals(List.of("1:1.2.0", "2:1.10.0"), versions(inserted));
        DynamicObject updated = load("C1");
        assertEquals("新名", updated.getString("ysq_app_name"));
        assertEquals("2024-02-01 00:00:00", updated.getString("ysq_update_date"));
        assertEquals(List.of("1:1.0.0", "2:1.1.0"), versions(updated));
        DynamicObject skipped = load("S1");
        assertEquals("原名", skipped.getString("ysq_app_name"));
        assertTrue(versions(skipped).isEmpty());
        // The expected files are A and B for the new N1, plus C2 for C1's added 1.1.0. C1's
        // existing 1.0.0 and the skipped S1 need no download, which gives three attachments.
        Set<String> stored = Store.FILES.values().stream().map(b -> new String(b, StandardCharsets.UTF_8)).collect(Collectors.toSet());
        assertEquals(Set.of("A", "B", "C2"), stored);
        assertEquals(3, BusinessDataServiceHelper.load("bd_attachment", "", null).length);
        assertTrue(view.getTips().isEmpty());
    }

    @Test
    void aVersionThatFailsToDownloadIsAddedWithoutItsFile() {
        // /pkg/c2 now returns 404. C1 still gains 1.1.0, only without its file.
        files.remove("/pkg/c2");
        storeApp("C1", "旧名", "1.0.0");
        System.setProperty(LicenseUtils.APP_CENTER_URL_PROPERTY, base + "/apps.json");

        Host.itemClick(openList(), "ysq_update_app");

        assertEquals(List.of("1:1.0.0", "2:1.1.0"), versions(load("C1")));
        // S1 was not stored in this test, so it is inserted from the catalogue with its single
        // version.
        assertEquals(List.of("1:1.0.0"), versions(load("S1")));
    }

    @Test
    void unreadableCatalogueTipsAndCancels() {
        // A 404 for the catalogue must end in the failure tip and leave the app table empty.
        System.setProperty(LicenseUtils.APP_CENTER_URL_PROPERTY, base + "/missing.json");
        FormView view = openList();

        Host.itemClick(view, "ysq_update_app");

        assertEquals(List.of("获取最新应用资源失败。"), view.getTips());
        assertEquals(0, BusinessDataServiceHelper.load("ysq_app_center", "", null).length);
    }
}
