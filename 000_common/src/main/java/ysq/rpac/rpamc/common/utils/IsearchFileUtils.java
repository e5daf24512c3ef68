/*
 * Reads process packages and converts run parameters between JSON and their stored form.
 * readIpkgFile scans the zip once, parsing the manifest and hashing main.py, and returns the
 * manifest keys that ProcessServiceHelper.saveProcess stores. paramsBase64 and base64ToParams
 * encode and decode stored parameters. analysisParam turns decoded JSON into ParamsVo items.
 */
package ysq.rpac.rpamc.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;

/**
 * 流程包与运行参数工具。
 * 流程包（.ipkg）是一个 zip，根目录下有：
 * package.json —— 清单（UTF-8 JSON 对象），键为 proName、proCode、proVersion、proDesc、proChange、
 * proStudio、Inputs（参数模板数组，每项含 Name、Desc、Type、Value、Required、Help）、
 * ProAppInfos（应用信息，JSON 对象或其加密文本，可缺省）；
 * main.py —— 流程主程序。
 */
public class IsearchFileUtils {

    /** 清单的条目名 */
    public static final String MANIFEST = "package.json";

    /** 流程主程序的条目名 */
    public static final String MAIN_PY = "main.py";

    /**
     * 读取流程包
     * @param in 流程包的输入流
     * @return 清单各键（Inputs、对象形式的 ProAppInfos 转为 JSON 文本）
     *         及 mainPyMd5（main.py 的 MD5），不是流程包（没有清单）时为 null
     * @throws IOException 读取失败
     */
    public static Map<String, Object> readIpkgFile(InputStream in) throws IOException {
        JSONObject manifest = null;
        String mainPyMd5 = null;
        // Entry names are decoded as UTF-8. The caller's stream is wrapped but not closed here.
        ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Names are compared exactly, so only root-level entries count. If a name occurs
            // twice, the later entry wins.
            if (MANIFEST.equals(entry.getName())) {
                // On a zip stream, readAllBytes reads only the current entry's data.
                manifest = JSON.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            } else if (MAIN_PY.equals(entry.getName())) {
                mainPyMd5 = md5Hex(zip.readAllBytes());
            }
        }
        // Without a manifest the file is not treated as a package, even if main.py was found.
        if (manifest == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (String key : new String[]{"proName", "proCode", "proVersion", "proDesc", "proChange", "proStudio",
                "Inputs", "ProAppInfos"}) {
            Object value = manifest.get(key);
            // Objects and arrays become JSON text, so Inputs arrives as an array string and an
            // object ProAppInfos as object text. A ProAppInfos string stays as it is, and absent
            // keys map to null.
            map.put(key, value instanceof JSON ? JSON.toJSONString(value) : value);
        }
        // This is null when the package has no main.py.
        map.put("mainPyMd5", mainPyMd5);
        return map;
    }

    /**
     * 小写十六进制的 MD5
     */
    private static String md5Hex(byte[] bytes) {
        try {
            // The 16-byte digest becomes 32 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 运行参数 JSON 转为存储形式（UTF-8 的 base64）
     * @param json 运行参数 JSON
     * @return 存储形式
     */
    public static String paramsBase64(String json) {
        // Produces standard padded base64 of the UTF-8 bytes; null input throws.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 存储形式转回运行参数 JSON
     * @param stored 存储形式
     * @return 运行参数 JSON，空值为空串；不是 base64 的文本原样返回
     */
    public static String base64ToParams(String stored) {
        if (StringUtils.isBlank(stored)) {
            return "";
        }
        try {
            // Whitespace around the value is trimmed before decoding.
            return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not valid base64, such as plain JSON, comes back unchanged.
            return stored;
        }
    }

    /**
     * 解析运行参数列表
     * @param json 运行参数 JSON 数组
     * @return 参数列表，空值为空列表
     */
    public static List<ParamsVo> analysisParam(String json) {
        List<ParamsVo> list = new ArrayList<>();
        if (StringUtils.isBlank(json)) {
            return list;
        }
        // Each element must be a JSON object; missing keys leave the matching ParamsVo fields
        // null.
        JSONArray array = JSON.parseArray(json);
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            list.add(new ParamsVo(item.getString("Name"), item.getString("Desc"), item.getString("Type"),
                    item.getString("Value"), item.getString("Required"), item.getString("Help")));
        }
        return list;
    }
}
