/*
 * Answers two cloud queries against stored rows: task status by job number from ysq_rpa_job, and
 * processes with their parameter templates from ysq_rpa_process. Both methods pass their request
 * parameter through toList, so a JSON list and a comma-separated string are accepted alike. Both
 * return lists of plain maps.
 */
package ysq.rpac.rpamc.api.oapi.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 机器人云端服务：任务状态、流程及其运行参数模板
 */
public class RpaSercviceImpl {

	/**
	 * 查询任务状态
	 * @param param 请求参数：jobNos，任务编号列表或逗号分隔的文本
	 * @return 每个任务编号一项：jobNo、status（找不到的任务为 null）
	 */
	public Object getTaskStatus(Map<String, Object> param) {
		List<String> jobNos = toList(param == null ? null : param.get("jobNos"));
		Map<String, String> statusMap = new HashMap<String, String>();
		// Skipping the query for an empty list avoids an "in" filter with no values; the result is
		// then empty as well.
		if (!jobNos.isEmpty()) {
			QFilter[] filters = { new QFilter("ysq_job_no", "in", jobNos) };
			for (DynamicObject job : QueryServiceHelper.query("ysq_rpa_job", "ysq_job_no,ysq_status", filters)) {
				statusMap.put(job.getString("ysq_job_no"), job.getString("ysq_status"));
			}
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Looping over the requested numbers, not the query rows, keeps request order and
		// duplicates and gives unknown numbers a null status. For example, "J1,J9" with only J1
		// stored gives J1 running, then J9 null.
		for (String jobNo : jobNos) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("jobNo", jobNo);
			item.put("status", statusMap.get(jobNo));
			result.add(item);
		}
		return result;
	}

	/**
	 * 查询流程及其运行参数模板
	 * @param param 请求参数：procCode，流程编码列表或逗号分隔的文本，不传时返回全部流程
	 * @return 每个流程一项：procCode、procName、procVer、params（参数模板数组，无模板时为空数组）
	 */
	public Object getProcessList(Map<String, Object> param) {
		List<String> procCodes = toList(param == null ? null : param.get("procCode"));
		// With no codes there is no filter, so every process row is returned.
		QFilter[] filters = procCodes.isEmpty() ? new QFilter[0]
				: new QFilter[] { new QFilter("ysq_proc_code", "in", procCodes) };
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (DynamicObject proc : QueryServiceHelper.query("ysq_rpa_process",
				"ysq_proc_code,ysq_proc_name,ysq_proc_ver,ysq_param_tag", filters)) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("procCode", proc.getString("ysq_proc_code"));
			item.put("procName", proc.getString("ysq_proc_name"));
			item.put("procVer", proc.getString("ysq_proc_ver"));
			String params = proc.getString("ysq_param_tag");
			// Template text is parsed as a JSON array; blank text becomes an empty list, so params
			// is never null.
			item.put("params", StringUtils.isBlank(params) ? new ArrayList<Object>() : JSON.parseArray(params));
			result.add(item);
		}
		return result;
	}

	/**
	 * 列表或逗号分隔的文本转为非空文本列表
	 */
	private List<String> toList(Object value) {
		List<String> list = new ArrayList<String>();
		// A value that is not a collection is split on commas after toString. Blank items are
		// dropped and the rest trimmed, so " a, ,b" gives [a, b].
		Collection<?> items = value instanceof Collection ? (Collection<?>) value
				: value == null ? new ArrayList<Object>() : List.of(value.toString().split(","));
		for (Object item : items) {
			if (item != null && StringUtils.isNotBlank(item.toString())) {
				list.add(item.toString().trim());
			}
		}
		return list;
	}
}
