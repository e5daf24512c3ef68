/*
 * Shared fixture for the API tests. reset clears the Store, seeds one department and a user
 * pointing at it, and makes that user current in RequestContext. The other helpers save rows,
 * queue jobs and reload rows. call runs a plugin's doCustomService with a WebApiContext built from
 * url, headers, body and query, then casts the answer to ISearchApiResultVO.
 */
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
 * 接口测试的公共准备：仓库中放入一个部门及其用户（即当前用户），并像网关那样经插件发起调用。
 * 令牌、编号和编码每个测试都重新生成，因为静态注册表（机器人缓存、任务队列、任务状态缓存）
 * 在 Store.clear() 之后仍然保留。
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
		// The user's department is held as the department id on its first entryentity row.
		user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept.getLong("id"));
		Store.put(user);
		// Tests that need a refusal later replace this context with an unknown user id and org 0.
		RequestContext.set(user.getLong("id"), dept.getLong("id"), "acct", "tenant");
	}

	/** 以这些键值对保存该实体的一个新对象。 */
	static DynamicObject put(String entity, Object... kv) {
		return Store.put(entity, kv);
	}

	/** 保存该类型的机器人，编号和设备编码均为 {@code no}，并生成新的通行证。 */
	static DynamicObject agent(String type, String no) {
		return put("ysq_rpa_agent", "ysq_agent_type", type, "ysq_agent_no", no, "ysq_agent_dcode", no,
				"ysq_comm_token", uid("tok"), "ysq_data_status", "free");
	}

	/** 为这些机器人保存该流程编码的待执行任务，并放入任务队列。 */
	static RpaJobVO queueJob(String procCode, String execRobotsNo) {
		RpaJobVO job = new RpaJobVO();
		job.setJobNo(uid("J"));
		job.setStatus("pending");
		job.setProcCode(procCode);
		job.setExecRobotsNo(execRobotsNo);
		// The row is saved first so its generated id can be kept as fid before the job is queued;
		// tests reload the row by that fid to read its status.
		DynamicObject row = job.buildDynamicObject();
		Store.put(row);
		job.setFid(row.getLong("id"));
		JobQueueProducer.getInstance().addJob(job, "");
		return job;
	}

	static String uid(String prefix) {
		return prefix + ID.genLongId();
	}

	/** 当前重新加载的已保存对象。 */
	static DynamicObject row(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException
		// and a non-String key throws ClassCastException. LinkedHashMap keeps the given order.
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
