/*
 * Checks each ProfitCenterService job against the data of ProfitCenterExample.seed, which runs
 * again before every test. The service's parameter cache is also cleared then, so changes a test
 * makes to rows, to the field map or to a parameter stay within that test. Each test names the ids
 * it expects and how they follow from the org tree, the mappings and the field map.
 */
package kd.bd.macc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.macc.mservice.api.ProfitCenterService;
import kd.bd.macc.mservice.example.ProfitCenterExample;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The jobs on the example's data: orgs 100 > 200 (accounting) > 300 > 400, and 500 under 100.
 */
class ProfitCenterServiceImplTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a new service.
     */
    private final ProfitCenterService service = new ProfitCenterServiceImpl();

    /**
     * Reseeding replaces the rows that tests change, and clearing drops any answer kept from an
     * earlier test.
     */
    @BeforeEach
    void seed() throws Exception {
        ProfitCenterExample.seed();
        service.clearParamCacheMap("enableProfitCenterForAll");
    }

    @Test
    void unitMappingFiltersByCal() {
        Set<Long> departments = Set.of(300L, 400L);
        assertEquals(Map.of(300L, List.of(1003L), 400L, List.of(1001L)), service.getProfitCenterIdsByUnitMapping(departments));
        assertEquals(Map.of(300L, List.of(1003L)), service.getProfitCenterIdsByUnitMapping(departments, true));
        assertEquals(Map.of(400L, List.of(1001L)), service.getProfitCenterIdsByUnitMapping(departments, false));
    }

    @Test
    void byOrgListsEnabledProfitCentersOfTheOrgAndItsSuperiors() {
        // 1001 and 1002 are created by superiors; 1004, created by 400 itself, is disabled.
        List<Long> expected = List.of(1001L, 1002L, 1003L);
        assertEquals(Map.of(300L, expected, 400L, expected), service.getProfitCenterIdsByOrg(Set.of(300L, 400L)));
        // An empty set gives null, not an empty map.
        assertNull(service.getProfitCenterIdsByOrg(Set.of()));
    }

    @Test
    void byGroupListsEnabledEntriesAndMembers() {
        // The entries 1001, 1004 and 1005 plus 1003, which names the group itself, minus the
        // disabled 1004.
        assertEquals(Set.of(1001L, 1003L, 1005L), service.getProfitCenterIdsByGroup(Set.of(9001L)));
    }

    @Test
    void orgsAndGroupsGiveTheIntersection() {
        // The org gives 1001, 1002, 1003; the group 1001, 1003, 1005.
        assertEquals(Set.of(1001L, 1003L), service.getProfitCenterIds(Set.of(400L), Set.of(9001L), "C", true));
    }

    @Test
    void mappingFieldByEntityReadsTheFieldMap() {
        // The key joins pffieldkey and isotherprofitcenter with "@". Each array holds
        // sourcebdfield, sourcebdtype, sourcepffield and isothergrouporg as strings.
        List<String[]> sources = service.getMappingFieldByEntity(ProfitCenterExample.BILL).get("profitcenter@false");
        assertEquals(3, sources.size());
        assertArrayEquals(new String[]{"customer", "bd_customer", "org", "false"}, sources.get(2));
    }

    @Test
    @SuppressWarnings("unchecked")
    void billRowsResolveInConfigurationOrderThenToTheDefault() {
        // r1's customer has profit center 1003 and org 400 (mapped to 1001): the earlier configuration
        // wins. r2's customer has only org 400. r3's org 500 has no mapping: the default of 400's
        // accounting org, 1002.
        Map<String, Object> answer = service.getPrefitCenterByMappingParam(ProfitCenterExample.billRequest());
        assertEquals("1", answer.get("code"));
        Map<String, Object[]> rows = ((Map<String, Map<String, Object[]>>) answer.get("data")).get("profitcenter");
        assertArrayEquals(new Object[]{1003L, "PC1003", "销售部利润中心"}, rows.get("r1"));
        assertArrayEquals(new Object[]{1001L, "PC1001", "集团利润中心"}, rows.get("r2"));
        assertArrayEquals(new Object[]{1002L, "PC1002", "公司利润中心"}, rows.get("r3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void onlyInternalCompanyCustomersFallBackToTheirOrgsDefault() {
        // With the fallback on and 400's mapping gone, r2's customer (org 400) is an internal company
        // and takes 400's default 1002; r3's (org 500), read last, is not and stays unresolved.
        EntityMetadataCache.rows("bd_profitcentermapping").remove(1);
        EntityMetadataCache.rows("bd_customer").get(1).set("chkisinternalcompany", true);
        EntityMetadataCache.rows("bd_profitcenterfieldmap").get(0).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(2).set("isothergrouporg", true);
        Map<String, Object> request = ProfitCenterExample.billRequest();
        // Without the bill org, and with only r2 and r3; a row that resolves to nothing is absent
        // from the data.
        request.remove("org");
        request.put("profitcenter", Map.of("r2", Map.of("customer", 8002L), "r3", Map.of("customer", 8003L)));
        Map<String, Object[]> rows = ((Map<String, Map<String, Object[]>>) service.getPrefitCenterByMappingParam(request).get("data")).get("profitcenter");
        assertEquals(Set.of("r2"), rows.keySet());
        assertEquals(1002L, rows.get("r2")[0]);
    }

    @Test
    void billRequestsWithoutAFieldMapFail() {
        Map<String, Object> request = ProfitCenterExample.billRequest();
        request.put("entity", "");
        assertEquals("0", service.getPrefitCenterByMappingParam(request).get("code"));
        request.put("entity", "unknown_bill");
        assertEquals("0", service.getPrefitCenterByMappingParam(request).get("code"));
    }

    @Test
    void parametersComeFromTheAccountingOrgAbove() {
        // 400 is two levels below its accounting org 200; 500 has none above it.
        assertTrue(service.enableProfitCenter(400L));
        assertEquals(Map.of(400L, true, 500L, false), service.batchEnableProfitCenter(List.of(400L, 500L)));
        assertTrue(service.enableCalProfitCenter(400L));
        assertEquals(Map.of(400L, true, 500L, false), service.batchEnableCalProfitCenter(List.of(400L, 500L)));
        // The stored Long id and name keyed by locale come back as the string "1002" and the plain
        // name.
        assertEquals(Map.of("id", "1002", "number", "PC1002", "name", "公司利润中心"), service.getDefaultProfitCenter(400L));
        // Org 500 has no accounting org above it, so the default is an empty map, not null.
        assertTrue(service.getDefaultProfitCenter(500L).isEmpty());
    }

    @Test
    void enableProfitCenterForParamReadsTheServiceParameter() {
        assertTrue(service.enableProfitCenterForParam(200L));
    }

    @Test
    void groupOrgAnswerIsKeptUntilTheCacheIsCleared() {
        // The first call keeps its answer. Saving false for org 100 leaves it unchanged until the
        // cache is cleared.
        assertTrue(service.enableProfitCenterForGroupOrg());
        SystemParamServiceHelper.saveAppParameter(new AppParam("516FBN5F9X3S", "10", 100L, 0L), "profitcenter", false);
        assertTrue(service.enableProfitCenterForGroupOrg());
        service.clearParamCacheMap("enableProfitCenterForAll");
        assertFalse(service.enableProfitCenterForGroupOrg());
    }
}
