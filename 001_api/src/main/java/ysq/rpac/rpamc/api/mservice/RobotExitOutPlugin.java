/*
 * Marks a robot offline when it signs out. The commtoken header is resolved to an agent, and the
 * ysq_rpa_agent record with the same token is loaded. Its ysq_data_status is set to the OFFLINE
 * code and saved, and the agent stored under that token in RobotCache is replaced with the updated
 * value object.
 */
package ysq.rpac.rpamc.api.mservice;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

public class RobotExitOutPlugin implements IBillWebApiPlugin  {
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Shared singleton cache keyed by comm token; doCustomService writes the updated agent back
	 * into it.
	 */
	private RobotCache robotCache = RobotCache.getInstance();
	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		Object commtoken = ctx.getRequestHeaders().get("commtoken");
		if (ObjectUtils.isEmpty(commtoken)) {
    		return ISearchApiResultVO.fail("commtoken is none!", 1);
    	}
		String commToken = commtoken.toString();
		CdaAgentVO agent= AgentServiceHelper.checkCommonToken(commToken);
		if(null==agent) {
			return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
		}
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("ysq_comm_token", "=", commToken);
		DynamicObject agentDb = null;
		// A load failure is only logged at debug level and treated as no record, so the caller
		// gets the same ROBOTNONE failure as for an unknown token.
		try {
			agentDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent",YsqAgentConstant.selAllFileds(),filters);
		}catch (Exception e) {
			log.debug(e.getMessage());
			agentDb=null;
		}
		if(null==agentDb) {
			return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
		}
		// The status is set on both the value object and the database row, so the value put into
		// the cache carries the same code as the saved row.
		agent.setDataStatus(RoborDataStatusEnums.OFFLINE.getCode());
		agentDb.set("ysq_data_status", RoborDataStatusEnums.OFFLINE.getCode());
		SaveServiceHelper.update(agentDb);
		robotCache.put(agent.getCommToken(), agent);
		return apiResult; 
	}

}
