// Stand-in for the Kingdee Cosmic platform: the org tree, read from the bos_org entity by its parent reference.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The given orgs and the orgs below them, at any depth, breadth first; one view only (every caller includes self). */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>(orgIds);
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        List<DynamicObject> orgs = Store.select("bos_org", null);
        while (!todo.isEmpty()) {
            long parent = todo.poll();
            for (DynamicObject org : orgs) {
                if (Values.toLong(org.get("parent")) == parent && found.add(org.getLong("id"))) todo.add(org.getLong("id"));
            }
        }
        return new ArrayList<>(found);
    }
}
