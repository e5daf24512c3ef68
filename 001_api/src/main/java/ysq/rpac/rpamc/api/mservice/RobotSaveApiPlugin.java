/*
 * Registers the calling user's client agent, or updates an existing one, in ysq_rpa_agent and
 * returns the result of AgentServiceHelper.saveAgent. It resolves the current user first, then
 * looks up the agent by id (or by agentDcode when id is absent) together with agentType. If no
 * agent is found, it rejects the assistant type and types without remaining licences, and
 * otherwise creates a fresh record owned by the user. The found or new record is then stamped with
 * the request's access_token, user name, active status, UNBIND window status and type before
 * saving.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.ArrayList;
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

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.HkWinStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * 注册客户端接口
 */
public class RobotSaveApiPlugin implements IBillWebApiPlugin {

	/**
	 * 日志对象
	 */
	private static Log log = LogFactory.getLog(RobotSaveApiPlugin.class);

	/**
	 * 版本号
	 */
	public String getVersion() {
		return "2.0";
	}

	/**
	 * 注册客户端API入口
	 */
	public ApiResult doCustomService(WebApiContext ctx) {
		// 获取请求数据信息
		Map<String, Object> params = ctx.getData();
		// 当前代理类型
		String agentType = params.get("agentType").toString();
		// 获取当前用户ID
		Long userId = RequestContext.get().getCurrUserId();
		// UserServiceHelper.get takes a list, so the single current user id is wrapped, and only
		// the first returned entry is used.
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		// 获取当前用户
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		if (CollectionUtils.isEmpty(userInfoList)) {
			return ISearchApiResultVO.fail(BaseVO.USERNONE, 1);
		}
		Map<String, Object> user = userInfoList.get(0);
		// 获取用户名
		String userName = user.get("username").toString();
		// 查询条件
		QFilter agentFilter = null;
		// A non-empty id takes precedence over agentDcode; when id is missing or empty, agentDcode
		// must be present, or toString throws NullPointerException.
		if (null != params.get("id") && !"".equals(params.get("id").toString())) {
			agentFilter = new QFilter("id", "=", Long.parseLong(params.get("id").toString()));
		} else {
			agentFilter = new QFilter("ysq_agent_dcode", "=", params.get("agentDcode").toString());
		}
		QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", agentType);
		QFilter[] filters = { agentFilter, agentTypeFilter };
		// 查询字段信息
		String feild = YsqAgentConstant.selAllFileds();
		// 查询代理信息
		DynamicObject agent = null;
		// A load failure is logged at debug level and treated as not found, so it falls into the
		// new-agent path below.
		try {
			agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
		} catch (Exception e) {
			log.debug(e.getMessage());
			agent = null;
		}
		// Only a missing agent goes through the assistant and licence checks, so re-registering an
		// existing agent never consumes a licence.
		if (null == agent) {
			// 协助类型：若没有已注册的机器人，则不能注册
			if ("assistant".equals(params.get("agentType"))) {
				return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
			}
			// 判断许可证是否充足
			if (!LicenseUtils.remainingLicCheck(params.get("agentType").toString())) {
				return ISearchApiResultVO.fail(BaseVO.NO_LIS, 1);
			}
			// 获取代理数据表
			agent = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
			// 设置创建人字段
			agent.set("creator", userId);
		}
		// 设置令牌
		agent.set("ysq_access_token", ctx.getRequestHeaders().get("access_token"));
		// 联动机器人编码
		if ("robot".equals(params.get("agentType")) || "standardRobot".equals(params.get("agentType"))) {
			agent.set("ysq_agent_no", params.get("agentDcode"));
		}
		// 用户名
		agent.set("ysq_rpa_user_name", userName);
		// 机器人状态
		agent.set("ysq_status", "yes");
		// 启动状态
		agent.set("ysq_win_status", HkWinStatusEnums.UNBIND.getCode());
		// 设置机器人类型
		agent.set("ysq_agent_type", params.get("agentType"));
		// 返回对象
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		Map<String, Object> rpaRobot;
		// Save failures are caught and returned as code 1 with the exception message, instead of
		// propagating to the platform.
		try {
			rpaRobot = AgentServiceHelper.saveAgent(agent, user, params);
		} catch (Exception e) {
			log.error(e);
			apiResult.setCode(1);
			apiResult.setMsg(e.getMessage());
			return apiResult;
		}
		apiResult.setResult(rpaRobot);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

}
