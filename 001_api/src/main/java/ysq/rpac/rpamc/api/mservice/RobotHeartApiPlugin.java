/*
 * Handles robot heartbeats. After the commtoken header resolves to an agent, the request body must
 * carry a data status equal to the FREE or RUNNING code, plus an optional job number. A
 * distributed lock per account and per agent extended number means only the caller that takes the
 * lock updates state through AgentServiceHelper.robotsHeartNew. A call that does not get the lock
 * is answered with action nothing.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.ApiParamsEnums;
import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;

public class RobotHeartApiPlugin implements IBillWebApiPlugin {
	private static Log log = LogFactory.getLog(RobotHeartApiPlugin.class);

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		Object commtoken = ctx.getRequestHeaders().get("commtoken");
		Map<String, Object> param = ctx.getData();
		if (ObjectUtils.isEmpty(commtoken)) {
			return ISearchApiResultVO.fail("commtoken is none!", 1);
		}
		CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
		if (null == agent) {
			return (ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1));
		}
		// Both values come from the request body under the keys defined in ApiParamsEnums; jobNo
		// may be null and is passed on unchanged.
		String dataStatus = MapUtils.getString(param, ApiParamsEnums.DATA_STATUS.getParamKey());
		String jobNo = MapUtils.getString(param, ApiParamsEnums.JOB_NO.getParamKey());
		if (StringUtils.isBlank(dataStatus)) {
            return (ISearchApiResultVO.fail(BaseVO.RPA_STATUS_NULL, 1));
		}
		if (!(RoborDataStatusEnums.FREE.getCode().equals(dataStatus)
				|| RoborDataStatusEnums.RUNNING.getCode().equals(dataStatus))) {
            return (ISearchApiResultVO.fail(BaseVO.RPA_STATUS_ERROR, 1));
		}
		//采用分布式锁防止脏点数据
		DLock lock = DLock.create(RedisLockKeysEnums.KEY_HEAD.getKey()+RequestContext.get().getAccountId()+RedisLockKeysEnums.KEY_SPLIT_LOCK.getKey()+RedisLockKeysEnums.ROBOT_HEART_HEAD.getKey()+agent.getExtendAgentNo());
		BaseRapiResultVO result = null;
		try {
			if (lock.tryLock()) {
				result = AgentServiceHelper.robotsHeartNew(agent, dataStatus,jobNo);
			} else {
				result =new BaseRapiResultVO();
				result.setAction("nothing");
			}
		} catch (Exception e) {
			// A failure in the heartbeat update returns code 1 with the exception message. The
			// finally block still runs, so the lock is released either way.
			log.error("心跳失败："+e.getMessage());
			return ISearchApiResultVO.fail("心跳失败：" + e.getMessage(), 1);
		} finally {
			//释放
			lock.unlock();
			lock.close();
		}
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		// result is either the service's reply or the placeholder with action nothing, and both
		// are sent with code 0.
		apiResult.setResult(result);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

}
