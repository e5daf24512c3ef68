// Stand-in for the Kingdee Cosmic platform: platform services by interface; only IOrgService is offered.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class ServiceFactory {
    private static final IOrgService ORG_SERVICE = param -> {
        List<Map<String, Object>> tree = new ArrayList<>();
        for (Long id : OrgUnitServiceHelper.getAllSubordinateOrgs("01", List.of(param.getId()), true)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            if (org != null) tree.add(Map.of("id", id, "name", String.valueOf(org.get("name"))));
        }
        return tree;
    };

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == IOrgService.class) return type.cast(ORG_SERVICE);
        throw new IllegalArgumentException("No service " + type.getName());
    }
}
