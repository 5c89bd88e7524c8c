package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's OrgUnitServiceHelper: the org tree, read from the bos_org_structure
 * rows (org, parent, view).
 */
public class OrgUnitServiceHelper {

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewType, List<Long> orgIds) {
        Map<Long, List<Long>> superiorOrgs = new HashMap<>();
        for (Long orgId : orgIds) {
            superiorOrgs.put(orgId, getAllSuperiorOrgs(viewType, orgId));
        }
        return superiorOrgs;
    }

    /**
     * @return the org's superiors in the view, parent first, up to the top
     */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        List<Long> superiorOrgs = new ArrayList<>();
        long org = orgId;
        while (true) {
            DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                    new QFilter("org", "=", org).and("view", "=", viewType).toArray());
            if (structure == null || structure.get("parent") == null) {
                return superiorOrgs;
            }
            org = structure.getLong("parent");
            superiorOrgs.add(org);
        }
    }

    /**
     * @return the org of the structure row that has no parent, 0 when there is none
     */
    public static long getRootOrgId() {
        for (DynamicObject structure : QueryServiceHelper.query("bos_org_structure", "org, parent", new QFilter[0])) {
            if (structure.get("parent") == null) {
                return structure.getLong("org");
            }
        }
        return 0L;
    }
}
