/*
 * Routes two robot-cloud web API paths to RpaSercviceImpl. getParams returns the service's process
 * list and getTaskStatus returns a task status, each built from the request body map, and any
 * other path fails with "404". No commtoken header is read here. Both handlers wrap whatever the
 * service returns with code 0 and the success message.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.api.oapi.impl.RpaSercviceImpl;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;

public class RobotCloudApiPlugin implements IBillWebApiPlugin {
	private static Log log = LogFactory.getLog(RobotCloudApiPlugin.class);
	/*----------Invocation Paths----------*/
	public static final String getParamsURL = "/app/ysq_rpamc/getParams";
	public static final String getTaskStatusURL = "/app/ysq_rpamc/getTaskStatus";

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		String url = ctx.getRequestURL();
		switch (url) {
		case getParamsURL:
			return getParams(ctx);
		case getTaskStatusURL:
			return getTaskStatus(ctx);
		default:
			return (ISearchApiResultVO.fail("404", 1));
		}
	}
	
	private ApiResult getTaskStatus(WebApiContext ctx) {
		Map<String, Object> param = ctx.getData();
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		// A new service object is made for each call, so the plugin keeps no state between
		// requests.
		apiResult.setResult(new RpaSercviceImpl().getTaskStatus(param));
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}
	
	private ApiResult getParams(WebApiContext ctx) {
		Map<String, Object> param = ctx.getData();
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setResult(new RpaSercviceImpl().getProcessList(param));
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		
		return apiResult;
	}

}
