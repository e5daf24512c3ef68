// Stand-in for the Kingdee Cosmic platform: the org service.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgTreeParam;

public interface IOrgService {
    /** The org given by the param's id and all below it, as maps with id and name. */
    List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param);
}
