/*
 * Tests the process upload and the pre-upload check of StudioProcessApiPlugin. A local HttpServer
 * on a free port serves generated package bytes from SERVED, so the plugin downloads each package
 * from a real URL. setUp registers a studio agent numbered with the current user's id. Uploads
 * succeed for that user, and a user without such an agent is refused. Fresh paths and process
 * codes keep tests apart, because the queues and SERVED outlive each test.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.stub.Store;

import ysq.rpac.rpamc.api.appApi.AppRobotBindActionApiPlugin;
import ysq.rpac.rpamc.api.mservice.StudioProcessApiPlugin;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/** Studio 的流程上传（流程包经本机回环端口以 HTTP 提供）及上传前的校验。 */
class StudioProcessApiTest {
	/**
	 * Maps URL paths to response bodies. It is concurrent because the server's handler thread
	 * reads entries that test threads write.
	 */
	private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
	private static HttpServer server;

	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which serve reads back; a backlog of 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = SERVED.get(ex.getRequestURI().getPath());
			// Unknown paths answer 404 with length -1, which sends no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void setUp() {
		Api.reset();
		// The studio agent's number is the current user's id, which is what lets this user upload.
		Api.agent("studio", String.valueOf(Api.user.getLong("id")));
	}

	/** 提供这些字节并返回其 url。 */
	private static String serve(byte[] bytes) {
		// A fresh path per call stops packages from different tests replacing each other in the
		// static map.
		String path = "/" + Api.uid("p") + ".ipkg";
		SERVED.put(path, bytes);
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private static byte[] ipkg(String code, String name, String version) throws IOException {
		// The manifest carries the name, code, version and one input, month, and repeats the code
		// as AppSn. main.py is added as a second entry, and a 32-character hash of it is stored
		// later.
		String manifest = "{\"proName\":\"" + name + "\",\"proCode\":\"" + code + "\",\"proVersion\":\"" + version
				+ "\",\"proDesc\":\"desc\",\"proChange\":\"first\",\"proStudio\":\"5.1\","
				+ "\"Inputs\":[{\"Name\":\"month\",\"Type\":\"text\"}],\"ProAppInfos\":{\"AppSn\":\"" + code + "\"}}";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("package.json"));
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("main.py"));
			zip.write("print('hi')\n".getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static ISearchApiResultVO upload(String path, String url) {
		// Package name, size and URL go as query parameters; headers and body are null.
		return Api.call(new StudioProcessApiPlugin(), path, null, null,
				Api.map("name", "flow.ipkg", "size", "100", "url", url));
	}

	private static ISearchApiResultVO check(Object code, Object ver) {
		// Code and version are typed as Object so blank and null values can be sent.
		return Api.call(new StudioProcessApiPlugin(), StudioProcessApiPlugin.processUploadCheckURL, null, null,
				Api.map("procCode", code, "procVer", ver));
	}

	private static List<DynamicObject> withCode(String entity, String code) {
		return Store.select(entity, new QFilter[] { new QFilter("ysq_proc_code", "=", code) });
	}

	@Test
	void uploadSavesNewProcessAndVersionRenamingAClashingName() throws IOException {
		// Another code already uses the name Invoices, so the new process must be renamed to
		// Invoices_ plus digits.
		Api.put("ysq_rpa_process", "ysq_proc_code", "OTHER", "ysq_proc_name", "Invoices");
		String code = Api.uid("P");
		String url = serve(ipkg(code, "Invoices", "1.0"));
		ISearchApiResultVO r = upload(StudioProcessApiPlugin.upprocURL, url);
		assertEquals(0, r.getCode());
		// The upload answers with the id of the new process row.
		long procId = (Long) r.getResult();
		DynamicObject proc = Api.row("ysq_rpa_process", procId);
		assertEquals(code, proc.getString("ysq_proc_code"));
		assertTrue(proc.getString("ysq_proc_name").matches("Invoices_\\d+"), proc.getString("ysq_proc_name"));
		assertEquals("1.0", proc.getString("ysq_proc_ver"));
		assertEquals("month", JSON.parseArray(proc.getString("ysq_param_tag")).getJSONObject(0).get("Name"));
		assertEquals(Api.user.getLong("id"), proc.getLong("creator"));
		// The upload also writes a version row linked back by ysq_proc_fid, holding the package
		// URL and the main.py hash. It attaches the same URL to the process.
		DynamicObject ver = withCode("ysq_rpa_process_ver", code).get(0);
		assertEquals(procId, ver.getLong("ysq_proc_fid"));
		assertEquals(url, ver.getString("ysq_proc_file"));
		assertEquals(32, ver.getString("ysq_main_py_md5").length());
		assertEquals(url, AttachmentServiceHelper.getAttachments("ysq_rpa_process", procId, "attachmentpanel")
				.get(0).get("url"));
	}

	@Test
	void uploadOfAKnownCodeUpdatesItsProcessFileAndCancelsUnclaimedPendingJobs() throws IOException {
		String code = Api.uid("S");
		DynamicObject std = Api.put("ysq_rpa_process", "ysq_proc_code", code, "ysq_proc_name", "Std app",
				"ysq_proc_type", "standard", "ysq_proc_ver", "1.0");
		AttachmentServiceHelper.upload("ysq_rpa_process", std.getLong("id"), "attachmentpanel",
				List.of(Api.map("name", "old.ipkg", "url", "ysq_rpamc/old.ipkg")));
		// Both jobs are pending for this code, but only claimed is registered with
		// RobotPendingJobProducer.
		RpaJobVO unclaimed = Api.queueJob(code, "-" + Api.uid("r") + "-");
		RpaJobVO claimed = Api.queueJob(code, "-" + Api.uid("r") + "-");
		RobotPendingJobProducer.getInstance().addJob(claimed.getJobNo());
		String url = serve(ipkg(code, "Std app", "2.0"));
		// Uploading a code that already exists updates that process in place, keeping a single row
		// and its name while raising the version.
		assertEquals(0, upload(StudioProcessApiPlugin.processUploadURL, url).getCode());

		List<DynamicObject> procs = withCode("ysq_rpa_process", code);
		assertEquals(1, procs.size());
		assertEquals("Std app", procs.get(0).getString("ysq_proc_name"));
		assertEquals("2.0", procs.get(0).getString("ysq_proc_ver"));
		assertEquals(std.getLong("id"), withCode("ysq_rpa_process_ver", code).get(0).getLong("ysq_proc_fid"));
		// The unclaimed job is cancelled and removed from the queue, while the claimed one stays
		// pending.
		assertEquals("cancelled", Api.row("ysq_rpa_job", unclaimed.getFid()).getString("ysq_status"));
		assertNull(JobQueueProducer.getInstance().pollJob(j -> j.getJobNo().equals(unclaimed.getJobNo())));
		assertEquals("pending", Api.row("ysq_rpa_job", claimed.getFid()).getString("ysq_status"));

		String token = Api.agent("standardRobot", Api.uid("r")).getString("ysq_comm_token");
		ISearchApiResultVO list = Api.call(new AppRobotBindActionApiPlugin(),
				AppRobotBindActionApiPlugin.appBindListURL, Api.map("commtoken", token), null, null);
		Map<?, ?> app = (Map<?, ?>) ((List<?>) ((Map<?, ?>) list.getResult()).get("procList")).get(0);
		// The standard app list now offers the newly uploaded package URL instead of the old
		// attachment.
		assertEquals(url, app.get("file_url"));
	}

	@Test
	void uploadRefusedWithoutStudioAgentOrReadablePackage() {
		// Bytes that are not a zip fail parsing with code 1 and a fixed message.
		ISearchApiResultVO r = upload(StudioProcessApiPlugin.upprocURL, serve(new byte[] { 1, 2, 3 }));
		assertEquals(1, r.getCode());
		assertEquals("流程包解析失败，请上传合法的流程包。", r.getMsg());
		// For an unknown user the empty package is never parsed, since the answer is NO_LIS rather
		// than the parse message.
		RequestContext.set(ID.genLongId(), 0, "acct", "tenant");
		assertEquals(BaseVO.NO_LIS, upload(StudioProcessApiPlugin.upprocURL, serve(new byte[0])).getMsg());
	}

	@Test
	void checkBeforeUploadTellsWhoseTheCodeIs() {
		String code = Api.uid("P");
		// An unused code answers 0, a code created by another user 1, and 2 once a row created by
		// the current user is also stored.
		assertEquals(0, check(code, "1.0").getResult());
		Api.put("ysq_rpa_process", "ysq_proc_code", code, "creator", Api.put("bos_user").getLong("id"));
		assertEquals(1, check(code, "1.0").getResult());
		Api.put("ysq_rpa_process", "ysq_proc_code", code, "creator", Api.user.getLong("id"));
		assertEquals(2, check(code, "1.0").getResult());
		// A blank code or null version throws KDException with its message instead of returning an
		// error code.
		assertEquals("流程编号为空", assertThrows(KDException.class, () -> check(" ", "1.0")).getMessage());
		assertEquals("流程版本为空", assertThrows(KDException.class, () -> check(code, null)).getMessage());
	}
}
