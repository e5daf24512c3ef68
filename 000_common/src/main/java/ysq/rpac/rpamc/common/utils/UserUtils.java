/*
 * Finds the current user's department by loading that user through UserServiceHelper and reading
 * the department on the first entryentity row. It falls back to the request context's org.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 当前用户工具
 */
public class UserUtils {

    /**
     * 当前用户所在部门：用户分录 entryentity 第一行的部门 dpt，没有时取当前组织
     * @return 部门id
     */
    public static Long getDptId() {
        RequestContext rc = RequestContext.get();
        List<Map<String, Object>> users = UserServiceHelper.get(Collections.singletonList(rc.getCurrUserId()));
        if (users != null && !users.isEmpty()) {
            List<Map> entries = ObjectToMapListUtils.castList(users.get(0).get("entryentity"), Map.class);
            // Only a DynamicObject department counts. An unknown user, an empty entry list or any
            // other value falls through to the current org id.
            if (!entries.isEmpty() && entries.get(0).get("dpt") instanceof DynamicObject) {
                return ((DynamicObject) entries.get(0).get("dpt")).getLong("id");
            }
        }
        return rc.getOrgId();
    }
}
