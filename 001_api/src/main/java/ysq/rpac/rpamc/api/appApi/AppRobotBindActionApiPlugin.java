/*
 * Serves the app-side request that lists standard RPA processes for a robot. doCustomService first
 * requires a commtoken header that AgentServiceHelper resolves to an agent, then routes by request
 * URL; only appBindListURL is dispatched, and any other path gets a "404" failure. The list
 * handler queries process records of type standard, adds each one's first attachment URL, and
 * returns the maps under procList with code 0. deleteSchAgent separately removes one agent number
 * from the robot fields of every schedule that has a given process code.
 */
package ysq.rpac.rpamc.api.appApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

public class AppRobotBindActionApiPlugin implements IBillWebApiPlugin {

	/*----------Invocation Paths----------*/
	public static final String appBindListURL = "/app/ysq_app/appBindList";


	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		String url = ctx.getRequestURL();
		// 校验通行证是否可用
		Object commtoken = ctx.getRequestHeaders().get("commtoken");
		// A missing header is rejected before the token lookup. ObjectUtils.isEmpty also treats an
		// empty string as empty, so a header with a blank value fails here with code 1.
		if (ObjectUtils.isEmpty(commtoken)) {
			return ISearchApiResultVO.fail("commtoken is none!", 1);
		}
		CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
		// A token that resolves to no agent stops the request, so the routed handler is reached
		// only by a known agent.
		if (null == agent) {
            return (ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1));
		}
		// A String switch needs its case labels to be compile-time constants, which is why the
		// path is a static final field.
		switch (url) {
		case AppRobotBindActionApiPlugin.appBindListURL:
			return appBindListURL(ctx);
		default:
			return (ISearchApiResultVO.fail("404", 1));
		}
	}

	/**
	 * 返回所有标准流程的基础信息及附件地址，结果放在procList中
	 * @param ctx
	 * @return
	 */
	@Deprecated
	private ApiResult appBindListURL(WebApiContext ctx) {
		Object commtoken = ctx.getRequestHeaders().get("commtoken");
		//操作结果集
		Map<String, List<Map<String, Object>>> resaultMap = new HashMap<String, List<Map<String, Object>>>();
		if (commtoken == null) {
			return ISearchApiResultVO.fail("commtoken为空！", 1);
		}

		AgentServiceHelper.checkCommonToken(commtoken.toString());
		// 查找标准流程
		QFilter procType = new QFilter("ysq_proc_type", "=", "standard");
		QFilter[] proFilters = new QFilter[] { procType };
		// selAllFileds supplies the select list, and the filter keeps only rows whose
		// ysq_proc_type is standard.
		DynamicObjectCollection procList = QueryServiceHelper.query("ysq_rpa_process", YsqProcessConstant.selAllFileds(), proFilters);
		List<Map<String, Object>> bindList = new ArrayList<Map<String, Object>>();
		List<String> procCodelist = new ArrayList<String>();
		procList.stream().forEach(proc -> procCodelist.add(proc.getString("ysq_proc_code")));
		procList.stream().forEach(proc -> {
			// 单个流程内容
			Map<String, Object> onePorcVer = new HashMap<String, Object>();
			onePorcVer.put("proc_name", proc.getString("ysq_proc_name"));
			onePorcVer.put("proc_code", proc.getString("ysq_proc_code"));
			onePorcVer.put("proc_file", proc.getString("ysq_proc_file"));
			// Each process costs one attachment lookup by its id in the attachmentpanel field.
			// Only the first attachment's url is used, so when three files are uploaded the other
			// two are left out.
			List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process",
					proc.getLong("id"), "attachmentpanel");
			// 未上传流程包时附件地址为空
			String url = attachmentpanel.isEmpty() ? "" : attachmentpanel.get(0).get("url").toString();
			onePorcVer.put("file_url", url);
			onePorcVer.put("proc_ver", proc.getString("ysq_proc_ver"));
			onePorcVer.put("publish", proc.getString("ysq_publish_time"));
			// proc_run_mode gets the same fixed value for every entry and is not read from the
			// record.
			onePorcVer.put("proc_run_mode", "all");
			onePorcVer.put("is_assistant", proc.getBoolean("ysq_is_assistant"));
			onePorcVer.put("is_start_up", proc.getBoolean("ysq_is_start_up"));
			onePorcVer.put("proc_desc", proc.getString("ysq_proc_desc"));
			bindList.add(onePorcVer);
		});
		// An empty query still succeeds, giving procList mapped to an empty list with code 0.
		resaultMap.put("procList", bindList);

		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setResult(resaultMap);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

	/**
	 * Tags in ysq_exec_robots_no_tag are wrapped as -no-, so for agent 7 the tag "-3--7--9-"
	 * becomes "-3--9-". ysq_robots_sel uses comma delimiters, so ",3,7,9," becomes ",3,9,". Only
	 * the tag's contains check decides whether both fields change.
	 */
	public void deleteSchAgent(String procCode, CdaAgentVO agent) {
		QFilter schProcCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
		DynamicObject[] procSchList = BusinessDataServiceHelper.load("ysq_process_schedule",
				YsqScheduleConstant.selAllFileds(), new QFilter[] { schProcCodeFilter });
		if (null != procSchList && procSchList.length > 0) {
			for (int i = 0; i < procSchList.length; i++) {
				String execRobotsNo = procSchList[i].getString("ysq_exec_robots_no_tag");
				String robotsSel = procSchList[i].getString("ysq_robots_sel");
				if (execRobotsNo.contains("-" + agent.getAgentNo() + "-")) {
					String newNo = execRobotsNo.replace("-" + agent.getAgentNo() + "-", "");
					String newNoSel = robotsSel.replace("," + agent.getAgentNo() + ",", ",");
					procSchList[i].set("ysq_exec_robots_no_tag", newNo);
					procSchList[i].set("ysq_robots_sel", newNoSel);
				}
				// Each loaded schedule is saved, whether or not it was changed.
				SaveServiceHelper.update(procSchList[i]);
			}
		}
	}
}
