/*
 * Tells a robot client its alias, its organization and whether licences remain for robots and
 * standard apps. The current user's first department gives the fallback organization, or the
 * request's current organization when no department is assigned. The agent is then looked up by
 * the user id for an assistant, or by the agentDcode parameter otherwise, together with agentType.
 * An organization bound to the agent overrides the fallback. A missing assistant is an error,
 * while any other missing robot still succeeds, with the dcode as alias and no organization
 * fields.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.ObjectToMapListUtils;

/**
 * 获取机器人组织信息
 */
public class RobotGetAliasAndOrgApiPlugin implements IBillWebApiPlugin {
	private static Log log = LogFactory.getLog(RobotGetAliasAndOrgApiPlugin.class);

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		Map<String, Object> params = ctx.getData();
		Long userId = RequestContext.get().getCurrUserId(); 
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		if (CollectionUtils.isEmpty(userInfoList)) {
			return ISearchApiResultVO.fail(BaseVO.USERNONE, 1);
		}
		// Only the first user record is read; its entryentity holds the department entries, cast
		// to maps.
		Map<String, Object> uservo = userInfoList.get(0);
		Object entryentity = uservo.get("entryentity");
		List<Map> list = ObjectToMapListUtils.castList(entryentity, Map.class);
		// 用户未分配部门时取当前组织
		DynamicObject dpt = CollectionUtils.isEmpty(list) || null == list.get(0).get("dpt")
				? BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org")
				: (DynamicObject) list.get(0).get("dpt");
		// These three values are the fallback used below when the agent has no bound organization.
		String curOrgId = dpt.get("id").toString();
		String curOrgCode = dpt.get("number").toString();
		String curOrgname = dpt.get("name").toString();
		Map<String, Object> result = new HashMap<String, Object>();
		// 判断是小助手还是文件机器人获取机器人信息
		// 如果是小助手，按当前用户id查找
				QFilter agentFilter = null;
		if ("assistant".equals(params.get("agentType"))) {

			if (null != userId) {
				agentFilter = new QFilter("ysq_agent_no", "=", userId.toString());
			}
		} else {
			Object dcodeObj = params.get("agentDcode");
			if (null != dcodeObj) {
				agentFilter = new QFilter("ysq_agent_no", "=", dcodeObj.toString());
			}
		}
		Object typeObj = params.get("agentType");
		// agentType is read again here and also becomes a ysq_agent_type filter, so a single
		// record has to match both conditions.
		QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", typeObj.toString());
		QFilter[] filters = { agentFilter, agentTypeFilter };
		String feild = YsqAgentConstant.selAllFileds();
		DynamicObject agent;
		// 对查询异常进行捕获
		try {
			// Any query exception is logged at debug level, and its message is returned as a
			// failure with code 1.
			agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
		}catch (Exception e) {
			log.debug(e.getMessage());
			return ISearchApiResultVO.fail(e.getMessage(), 1);
		}
		// The licence flags are added before the null check, so they appear in both kinds of
		// success response.
		result.put("canUseRobot", LicenseUtils.remainingLicCheck("robot"));
		result.put("canUseApp", LicenseUtils.remainingLicCheck("standardRobot"));
		// 如果未查询到机器人，取组织当前默认组织，否则取机器人绑定组织
		if (null == agent) {
			// 判断助手类型显示不同信息提示
			if ("assistant".equals(params.get("agentType"))) {
				return ISearchApiResultVO.fail(BaseVO.USER_NO_APPLY_ASSISTANT, 1);
			}
			result.put("agentAlias", params.get("agentDcode"));
			ISearchApiResultVO apiResult = new ISearchApiResultVO();
			apiResult.setResult(result);
			apiResult.setCode(0);
			apiResult.setMsg(BaseVO.SUCCESS);
			return apiResult;
		}
		result.put("id", agent.get("id").toString());
		result.put("agentAlias", agent.getString("ysq_agent_alias"));

		String orgCode = "";
		String orgName = "";
		String orgId = "";
		if(ObjectUtils.isNotEmpty(agent.get("org"))) {
			DynamicObject orgObj = agent.getDynamicObject("org");
			orgId = orgObj.getString("id");
			orgCode = orgObj.getString("number");
			orgName = orgObj.getString("name");
		}
		// Each organization field falls back separately. An agent organization with an empty
		// number gives the user's organization code but keeps the agent organization's id.
		result.put("orgId", StringUtils.isEmpty(orgId)?curOrgId:orgId);
		result.put("orgCode", StringUtils.isEmpty(orgCode)?curOrgCode:orgCode);
		result.put("curOrgName", StringUtils.isEmpty(orgName)?curOrgname:orgName);
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setResult(result);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

}
