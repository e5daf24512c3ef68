/*
 * Handles process packages uploaded from a studio client and checks process codes before upload.
 * doCustomService first requires a studio-type agent whose agent number equals the current user
 * id, failing with NO_LIS otherwise. It then routes by request URL: upproc and processUpload both
 * run upproc, upprocCheck runs processUploadCheck, and any other URL fails with "404". upproc
 * stores the uploaded file as an attachment of a newly generated process id. It then downloads and
 * parses that attachment through urlToStream, renames the process on a duplicate name, saves it,
 * and cancels still-pending jobs for the same process code.
 */
package ysq.rpac.rpamc.api.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/**
 * 流程上传接口
 */
public class StudioProcessApiPlugin implements IBillWebApiPlugin {

	/**
	 * 日志对象
	 */
	private static Log log = LogFactory.getLog(StudioProcessApiPlugin.class);

	/**
	 * 上传流程接口
	 */
	public static final String upprocURL = "/app/ysq_rpamc/upproc";

	/**
	 * 上传流程接口
	 */
	public static final String processUploadURL = "/app/ysq_rpamc/processUpload";

	/**
	 * 上传流程校验重复接口
	 */
	public static final String processUploadCheckURL = "/app/ysq_rpamc/upprocCheck";

	/**
	 * 版本号
	 */
	public String getVersion() {
		return "2.0";
	}

	/**
	 * 执行方法入口
	 */
	public ApiResult doCustomService(WebApiContext ctx) {
		// 获取当前用户ID
		Long userId = RequestContext.get().getCurrUserId();
		// 查询条件
		QFilter agentFilter = new QFilter("ysq_agent_no", "=", userId.toString());
		// 代理类型：录制机器人
		QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "studio");
		// 过滤条件
		QFilter[] filters = { agentFilter, agentTypeFilter };
		// 查询字段信息
		String feild = YsqAgentConstant.selAllFileds();
		// 查询对象
		DynamicObject agent = QueryServiceHelper.queryOne("ysq_rpa_agent", feild, filters);
		// This agent check gates all three routes, including the duplicate check.
		if (null == agent) {
			return ISearchApiResultVO.fail(BaseVO.NO_LIS, 1);
		}
		String url = ctx.getRequestURL();
		switch (url) {
		case upprocURL:
			return upproc(ctx);
		case processUploadURL:
			return upproc(ctx);
		case processUploadCheckURL:
			return processUploadCheck(ctx);
		default:
			return ISearchApiResultVO.fail("404", 1);
		}
	}

	/**
	 * The upload must run before getAttachments because the download URL is read back from the
	 * platform's stored attachment, not from the request.
	 */
	public ApiResult upproc(WebApiContext ctx) {
		// 获取data参数
		Map<String, Object> data = ctx.getQueryString();
		// 生成id
		long procId = ID.genLongId();
		// 获取文件名称
		String fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
		// 后面交给平台进行上传
		List<Map<String, Object>> attachments = new ArrayList<>();
		Map<String, Object> attach = new HashMap<String, Object>();
		attach.put("uid", UUID.randomUUID().toString());
		attach.put("name", data.get("name"));
		attach.put("size", data.get("size"));
		attach.put("url", data.get("url"));
		attachments.add(attach);
		// 交给平台上传
		AttachmentServiceHelper.upload("ysq_rpa_process", procId, "attachmentpanel", attachments);
		// 获取附件
		List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process", procId,
				"attachmentpanel");
		// 获取url
		String url = attachmentpanel.get(0).get("url").toString();
		// 远程下载文件并解析
		Map<String, Object> map = urlToStream(url);
		// 判断1.流程名称，2.流程编号是否为空
		if (map != null && ObjectUtils.isNotEmpty(map.get("proName")) && ObjectUtils.isNotEmpty(map.get("proCode"))) {
			String proName = map.get("proName").toString();
			String proCode = map.get("proCode").toString();
			// 判断流程名称有没有重复的
			boolean nameExists = ProcessServiceHelper.checkProcName(proCode, proName);
			if (nameExists) {
				// Example: a duplicate name "Invoice" becomes "Invoice_" plus a new long id; if
				// the result exceeds 64 characters, only the last 64 are kept, so the start of the
				// name is cut off.
				proName = proName + "_" + ID.genLongId();
				// 如果流程名称长度超过64，只取后64位
				if (proName.length() > 64) {
					proName = proName.substring(proName.length() - 64);
				}
				map.put("proName", proName);
			}
		}
		// Only KDException is turned into a failure response; any other exception from the save
		// propagates.
		try {
			// 保存流程
			ProcessServiceHelper.saveProcess(map, procId, fileName, data.get("url").toString());
		} catch (KDException e) {
			return ISearchApiResultVO.fail(e.getMessage(), 1);
		}

		// When a process with the parsed code exists, its pending jobs are cancelled so they are
		// not run against the replaced package.
		if(map!=null) {
			String procCode = map.get("proCode").toString();
			QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
			QFilter[] procFilter = { procCodeFilter };
			boolean exists = QueryServiceHelper.exists("ysq_rpa_process", procFilter);
			if(exists) {
				cancle(procCode);
			}
		}
		// 返回对象
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		apiResult.setResult(procId);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

	/**
	 * Result codes: 0 means the code is unused, 1 means it was uploaded by another user, and 2
	 * means the current user uploaded it. Code 2 overrides 1, so a code uploaded by both another
	 * user and the current user yields 2.
	 */
	public ApiResult processUploadCheck(WebApiContext ctx) {
		// 入参获取
		Map<String, Object> data = ctx.getQueryString();
		// 校验入参
		checkParams(data);
		// 获取流程编号
		String procCode = data.get("procCode").toString();
		// 获取流程版本，暂时不用
		String procVer = data.get("procVer").toString();
		// 默认标识：0。1流程编号存在且不是当前用户上传，2，流程编号存在且是当前用户上传
		int resultCode = 0;
		// 获取当前用户ID
		Long userId = RequestContext.get().getCurrUserId();
		// 返回对象
		ISearchApiResultVO apiResult = new ISearchApiResultVO();
		// 查询条件1，通过流程编号查询是否存在，并且存在的流程不是当前用户上传
		QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
		// 查询条件2，创建人不是当前用户
		QFilter userIdFilter = new QFilter("creator", "!=", userId);
		// 过滤条件
		QFilter[] filters = { procCodeFilter, userIdFilter };
		// A load failure is logged at debug level and treated as no record from another user.
		DynamicObject proc = null;
		try {
			proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", "id", filters);
		} catch (Exception e) {
			log.debug(e.getMessage());
			proc = null;
		}
		if (proc != null) {
			resultCode = 1;
		}
		// 查询条件3，当前用户是否上传过当前流程
		QFilter userFilter = new QFilter("creator", "=", userId);
		// 过滤条件
		QFilter[] procUserFilter = { procCodeFilter, userFilter };
		//是否存在
		boolean exists = QueryServiceHelper.exists("ysq_rpa_process", procUserFilter);
		if (exists) {
			resultCode = 2;
		}
		apiResult.setResult(resultCode);
		apiResult.setCode(0);
		apiResult.setMsg(BaseVO.SUCCESS);
		return apiResult;
	}

	/**
	 * Both procCode and procVer must be non-null and non-blank; for example, a value of "  " is
	 * rejected.
	 */
	private void checkParams(Map<String, Object> map) {
		Object procCodeObj = map.get("procCode");
		Object proVerObj = map.get("procVer");

		if (procCodeObj == null) {
			throw new KDException("流程编号为空");
		}

		String procCodeStr = procCodeObj.toString();

		if (StringUtils.isBlank(procCodeStr)) {
			throw new KDException("流程编号为空");
		}

		if (proVerObj == null) {
			throw new KDException("流程版本为空");
		}

		String proVerStr = proVerObj.toString();
		if (StringUtils.isBlank(proVerStr)) {
			throw new KDException("流程版本为空");
		}
	}

	/**
	 * 远程下载附件并解析
	 * 
	 * @param url
	 * @return
	 */
	public Map<String, Object> urlToStream(String url) {
		InputStream inStream = null;
		Map<String, Object> map = null;
		// Any download or parse exception is logged and swallowed, so callers receive null; the
		// stream is closed in finally either way.
		try {
			URL fileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
			// 输入流
			inStream = conn.getInputStream();
			// 解析文件
			map = IsearchFileUtils.readIpkgFile(inStream);
		} catch (Exception e) {
			log.error("文件解析失败");
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				log.error("文件解析失败");
			}
		}
		return map;
	}

	/**
	 * 取消
	 * 
	 * @param procCode
	 */
	private void cancle(String procCode) {
		// Only jobs still in PENDING status for this process code are candidates for cancellation.
		QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
		QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
		// 获取过滤条件
		QFilter[] filters = { procCodeFilter, statusFilter };
		DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job",
				YsqRpaJobConstant.selAllFileds(), filters);
		if (jobs != null && jobs.length > 0) {
			for (DynamicObject job : jobs) {
				String jobNo = job.getString("ysq_job_no");
				Long jobId = job.getLong("id");
				// 排他判断
				boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
				if (isExist) {
					log.info("任务已被领取，仅等待运行中的流程任务可执行取消操作。");
					continue;
				}
				// Jobs whose status change is already recorded in the status cache are skipped to
				// avoid a second submission.
				boolean submitted = JobStatusCache.getInstance().handChacheStatusCheck(jobId, jobNo,
						RpaJobStatusEnums.PENDING.getCode(), getClass().getName());
				if (submitted) {
					log.info("修改动作已提交，请勿重复提交。");
					continue;
				}
				// 提交取消状态
				try {
					JobStatusCache.getInstance().handChacheStatus(jobId, jobNo,
							RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
				} catch (Exception e) {
					log.debug("exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}", jobId, jobNo,
							RpaJobStatusEnums.CANCELLED.getCode(), new Date());
				}
			}
		}
	}
}
