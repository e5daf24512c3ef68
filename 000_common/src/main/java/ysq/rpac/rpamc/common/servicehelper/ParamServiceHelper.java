/*
 * Prepares a job's run parameters for storage. File parameters still pointing at a temporary
 * upload are moved to the file service and attached to the job. The whole parameter array is then
 * base64-encoded with IsearchFileUtils.paramsBase64.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.servicehelper.AttachmentServiceHelper;

import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/**
 * 运行参数服务
 */
public class ParamServiceHelper {

    /**
     * 生成任务的运行参数：仍指向临时上传文件（值含 /temp）的文件参数转存到文件服务，
     * 作为任务 fid 的附件（附件面板标识为参数名），
     * 参数值改为文件服务路径
     * @param param 运行参数 JSON 数组，可为空
     * @param fid 任务id
     * @return 运行参数的存储形式（IsearchFileUtils.paramsBase64），空参数原样返回
     */
    public static String getJobParamFile(String param, long fid) {
        // Blank input comes back unchanged, not encoded, so a stored value is either blank or
        // base64.
        if (StringUtils.isBlank(param)) {
            return param;
        }
        JSONArray params = JSON.parseArray(param);
        for (int i = 0; i < params.size(); i++) {
            JSONObject item = params.getJSONObject(i);
            String value = item.getString("Value");
            // Only file-type items whose Value contains "/temp" are moved; all other items pass
            // through untouched.
            if ("file".equals(item.getString("Type")) && value != null && value.contains("/temp")) {
                String fileName = item.getString("FileExtName");
                // The item's FileExtName becomes the stored file's name.
                String filePath = AttachmentServiceHelper.saveTempToFileService(value, "ysq_rpamc", "ysq_rpa_job",
                        fid, fileName);
                Map<String, Object> file = new HashMap<>();
                file.put("url", filePath);
                file.put("name", fileName);
                file.put("size", 1000);
                file.put("uid", filePath);
                List<Map<String, Object>> files = new ArrayList<>();
                files.add(file);
                // The attachment goes to job fid, under a panel keyed by the parameter's Name.
                AttachmentServiceHelper.upload("ysq_rpa_job", fid, item.getString("Name"), files);
                // Replacing the value makes the encoded JSON carry the file service path instead
                // of the temporary one.
                item.put("Value", filePath);
            }
        }
        // The whole array is serialized again, so every item, changed or not, ends up in the
        // encoded text.
        return IsearchFileUtils.paramsBase64(params.toJSONString());
    }
}
