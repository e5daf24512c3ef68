package ysq.rpac.rpamc.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.WebApiContext;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/**
 * Shared setup of the API tests: a store holding one department and its user, who is the current user, and calls
 * through a plug-in as the gateway makes them. Tokens, numbers and codes are fresh per test, as the static
 * registries (robot cache, job queue, job status cache) outlive Store.clear().
 */
final class Api {
	static DynamicObject dept;
	static DynamicObject user;

	private Api() {
	}

	static void reset() {
		Store.clear();
		dept = put("bos_org", "number", "D01", "name", "Sales");
		user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("username", "alice");
		user.set("name", "Alice");
		user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept.getLong("id"));
		Store.put(user);
		RequestContext.set(user.getLong("id"), dept.getLong("id"), "acct", "tenant");
	}

	/** Stores a new object of the entity with these key/value pairs. */
	static DynamicObject put(String entity, Object... kv) {
		return Store.put(entity, kv);
	}

	/** Stores an agent of this type whose number and device code are {@code no}, with a fresh comm token. */
	static DynamicObject agent(String type, String no) {
		return put("ysq_rpa_agent", "ysq_agent_type", type, "ysq_agent_no", no, "ysq_agent_dcode", no,
				"ysq_comm_token", uid("tok"), "ysq_data_status", "free");
	}

	/** Stores a pending job of the process code for these robots and queues it. */
	static RpaJobVO queueJob(String procCode, String execRobotsNo) {
		RpaJobVO job = new RpaJobVO();
		job.setJobNo(uid("J"));
		job.setStatus("pending");
		job.setProcCode(procCode);
		job.setExecRobotsNo(execRobotsNo);
		DynamicObject row = job.buildDynamicObject();
		Store.put(row);
		job.setFid(row.getLong("id"));
		JobQueueProducer.getInstance().addJob(job, "");
		return job;
	}

	static String uid(String prefix) {
		return prefix + ID.genLongId();
	}

	/** The stored object as loaded now. */
	static DynamicObject row(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static ISearchApiResultVO call(IBillWebApiPlugin plugin, String url, Map<String, Object> headers,
			Map<String, Object> data, Map<String, Object> query) {
		return (ISearchApiResultVO) plugin.doCustomService(new WebApiContext(url, headers, data, query));
	}
}
