// Stand-in for the Kingdee Cosmic platform: attachments per (form id, pk, attachment key), and moving temp files into the file service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.stub.Store;

public final class AttachmentServiceHelper {
    /** Start of the url of an attachment kept in the file service: {@code <this>/<uid>&file=<path>}. */
    private static final String DOWNLOAD_URL = "http://127.0.0.1/ierp/attachment/download.do?path=";

    private AttachmentServiceHelper() {
    }

    /** Copies of the attachment maps (uid, name, size, url, ...); empty when none. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : Store.ATTACHMENTS.getOrDefault(key(formId, pk, attachKey), List.of())) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /**
     * Adds the attachments. One without uid gets one; a url that is a file-service path becomes
     * {@code DOWNLOAD_URL + "/" + uid + "&file=" + path}; a full url (http...) is kept.
     */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> list = Store.ATTACHMENTS.computeIfAbsent(key(formId, pk, attachKey), k -> new CopyOnWriteArrayList<>());
        for (Map<String, Object> a : attachments) {
            Map<String, Object> m = new LinkedHashMap<>(a);
            m.putIfAbsent("uid", "rc-upload-" + ID.genLongId());
            Object url = m.get("url");
            if (url != null && !url.toString().contains("://")) m.put("url", DOWNLOAD_URL + "/" + m.get("uid") + "&file=" + url);
            list.add(m);
        }
    }

    /** Puts the temp file's bytes into the file service and returns their path {@code appId/formId/pk/<n>/fileName}. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String fileName) {
        byte[] bytes = Store.readFile(tempUrl);
        if (bytes == null) throw new KDException("No temp file at " + tempUrl);
        String path = appId + "/" + formId + "/" + pk + "/" + ID.genLongId() + "/" + fileName;
        Store.FILES.put(path, bytes);
        return path;
    }

    /** Removes the attachment with this uid, whatever its attachment key. */
    public static void remove(String formId, Object pk, String attachmentUid) {
        String prefix = key(formId, pk, "");
        Store.ATTACHMENTS.forEach((k, list) -> {
            if (k.startsWith(prefix)) list.removeIf(m -> String.valueOf(m.get("uid")).equals(attachmentUid));
        });
    }

    private static String key(String formId, Object pk, String attachKey) {
        return formId + "|" + pk + "|" + attachKey;
    }
}
