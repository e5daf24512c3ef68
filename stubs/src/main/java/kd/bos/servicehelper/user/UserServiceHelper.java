// Stand-in for the Kingdee Cosmic platform: users, read from the bos_user entity.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /**
     * One map per user found (unknown ids skipped): the bos_user fields (id, username, ...; a reference as its object)
     * and each entry as a list of row maps, e.g. entryentity rows with "dpt" -> the org object.
     */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "bos_user");
            if (user != null) users.add(toMap(user));
        }
        return users;
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        o.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection rows) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DynamicObject row : rows) list.add(toMap(row));
                v = list;
            }
            map.put(k, v);
        });
        return map;
    }
}
