/*
 * Seeds an org tree, profit centers, a profit center group, org mappings, customers, a bill field
 * map, app parameters and a t_cad_subelement table, then runs each ProfitCenterService job on that
 * data and prints the answers. seed must run first, since the jobs and both test classes read what
 * it stores. billRequest and subelements are shared with the tests, which compare the service's
 * answers against this data. Each entity is registered anew on every seed, which drops the rows of
 * the previous one, and the table is dropped and rebuilt, so seed can be called again before each
 * test.
 */
package kd.bd.macc.mservice.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.mservice.api.ProfitCenterService;
import kd.bd.macc.mservice.impl.ProfitCenterServiceImpl;
import kd.bd.macc.mservice.impl.SubelementDataUpdateService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Plays the platform's part: puts a small data set into the platform stand-in (stubs/), creates the
 * two services and prints what each job returns.
 *
 * Orgs (view 15): group 100 > company 200 (accounting org) > department 300 > department 400, and
 * org 500 under the group, outside any accounting org.
 */
public class ProfitCenterExample {
    /**
     * Entity name of the bill, used both as the businessbill of the field map and as the request's
     * "entity".
     */
    public static final String BILL = "ex_salebill";
    /**
     * seed writes t_cad_subelement through this route, and subelements reads it back through the
     * same route, so both use the same database.
     */
    public static final DBRoute BASEDATA = new DBRoute("basedata");
    /**
     * App id under which the profitcenter and defprofitcenter parameters are saved;
     * calprofitcenter is saved under another id.
     */
    private static final String PCA_APP_ID = "516FBN5F9X3S";

    /**
     * Order matters: orgs are saved before the rows that refer to them, and the group is saved
     * before the profit centers that point at it. Its entries are added only after those profit
     * centers exist.
     */
    public static void seed() throws SQLException {
        MainEntityType orgType = register(new MainEntityType("bos_org"));
        Map<Long, DynamicObject> orgs = new HashMap<>();
        // Columns are id, name, accounting flag and orgpattern; only 200 is an accounting org.
        Object[][] orgRows = {{100L, "集团", false, 7L}, {200L, "华东公司", true, 1L}, {300L, "销售部", false, 1L},
                {400L, "销售一组", false, 1L}, {500L, "研究院", false, 1L}};
        for (Object[] org : orgRows) {
            // The number is built from the id, for example 100 gives ORG100; enable is the flag
            // string "1".
            orgs.put((Long) org[0], save(orgType, "id", org[0], "number", "ORG" + org[0], "name", org[1], "enable", "1",
                    "fisaccounting", org[2], "orgpattern", org[3]));
        }
        MainEntityType structureType = register(new MainEntityType("bos_org_structure"));
        // Pairs of org and parent. The parent 0 of org 100 finds no org, so the root's parent
        // field holds null.
        long[][] parents = {{100L, 0L}, {200L, 100L}, {300L, 200L}, {400L, 300L}, {500L, 100L}};
        for (long[] link : parents) {
            save(structureType, "id", link[0], "org", orgs.get(link[0]), "parent", orgs.get(link[1]), "view", 15L);
        }

        MainEntityType groupType = register(new MainEntityType("bd_profitcentergroup"));
        MainEntityType profitCenterType = register(new MainEntityType("bd_profitcenter"));
        DynamicObject group = save(groupType, "id", 9001L, "number", "PG9001", "name", "利润中心组");
        Map<Long, DynamicObject> profitCenters = new HashMap<>();
        // Columns are id, name, creating org, enable flag and group; 1004 is disabled with "0",
        // and only 1003 names group 9001 itself.
        Object[][] profitCenterRows = {{1001L, "集团利润中心", 100L, "1", null}, {1002L, "公司利润中心", 200L, "1", null},
                {1003L, "销售部利润中心", 300L, "1", group}, {1004L, "停用利润中心", 400L, "0", null},
                {1005L, "研究院利润中心", 500L, "1", null}};
        for (Object[] pc : profitCenterRows) {
            profitCenters.put((Long) pc[0], save(profitCenterType, "id", pc[0], "number", "PC" + pc[0], "name", pc[1],
                    "createorg", orgs.get(pc[2]), "status", "C", "enable", pc[3], "profitcentergroup", pc[4]));
        }
        // The group lists 1001, 1004 and 1005 as entries. Together with 1003, which points at the
        // group, the test expects 1001, 1003 and 1005, with 1004 left out because it is disabled.
        // The set works on the row already saved, because save keeps that same object.
        group.set("entryentity", entries(new Object[]{"profitcenter", profitCenters.get(1001L)},
                new Object[]{"profitcenter", profitCenters.get(1004L)}, new Object[]{"profitcenter", profitCenters.get(1005L)}));

        MainEntityType mappingType = register(new MainEntityType("bd_profitcentermapping"));
        // Org 300 maps to 1003 with cal true, and org 400 maps to 1001 with cal false; the cal
        // argument of getProfitCenterIdsByUnitMapping filters on this flag.
        save(mappingType, "id", 7001L, "bizorg", orgs.get(300L), "profitcenter", profitCenters.get(1003L), "billstatus", "C", "cal", true);
        save(mappingType, "id", 7002L, "bizorg", orgs.get(400L), "profitcenter", profitCenters.get(1001L), "billstatus", "C", "cal", false);

        // Only the customer type declares fields: profitcenter and org as references to
        // bd_profitcenter and bos_org, and the rest as plain fields.
        MainEntityType customerType = register(new MainEntityType("bd_customer").addField("number").addField("name")
                .addBasedataField("profitcenter", "bd_profitcenter").addBasedataField("org", "bos_org")
                .addField("chkisinternalcompany"));
        // 8001 has both a profit center (1003) and an org (400); 8002 has only org 400; 8003 has
        // org 500, which has no mapping.
        save(customerType, "id", 8001L, "number", "CUS8001", "name", "客户甲", "profitcenter", profitCenters.get(1003L),
                "org", orgs.get(400L), "chkisinternalcompany", false);
        save(customerType, "id", 8002L, "number", "CUS8002", "name", "客户乙", "org", orgs.get(400L), "chkisinternalcompany", false);
        save(customerType, "id", 8003L, "number", "CUS8003", "name", "客户丙", "org", orgs.get(500L), "chkisinternalcompany", false);

        // The bill's field "profitcenter" reads its customer's name (not a base-data field, so left
        // to the next), then the customer's profit center, then the profit center mapped to its org.
        MainEntityType fieldMapType = register(new MainEntityType("bd_profitcenterfieldmap"));
        // One subentry per source field, in the order name, profitcenter, org. Index 2 is
        // therefore the org source, which the tests read and change.
        DynamicObjectCollection sources = new DynamicObjectCollection();
        for (String sourcePfField : new String[]{"name", "profitcenter", "org"}) {
            sources.addAll(entries(new Object[]{"sourcebdfield", "customer", "sourcebdtype", "bd_customer",
                    "sourcepffield", sourcePfField, "isothergrouporg", false}));
        }
        // The entry's pffieldkey is the request key "profitcenter" that billRequest fills per row.
        save(fieldMapType, "id", 6001L, "businessbill", BILL, "enable", true, "entryentity",
                entries(new Object[]{"pffieldkey", "profitcenter", "isotherprofitcenter", false, "subentryentity", sources}));

        // A cad_bgparam row with key enableProfitCenterForService and value "1", the setting
        // behind step 8.
        save(register(new MainEntityType("cad_bgparam")), "id", 1L, "key", "enableProfitCenterForService", "value", "1");

        // Stored with a Long id and a name keyed by locale. The test expects
        // getDefaultProfitCenter to return the id as a string and the name as plain text.
        Map<String, Object> defaultProfitCenter = new LinkedHashMap<>();
        defaultProfitCenter.put("id", 1002L);
        defaultProfitCenter.put("number", "PC1002");
        defaultProfitCenter.put("name", new LinkedHashMap<>(Map.of("zh_CN", "公司利润中心")));
        // These parameters are saved for accounting org 200. Orgs 300 and 400 below it get their
        // answers from 200, while 500, outside any accounting org, gets none.
        SystemParamServiceHelper.saveAppParameter(new AppParam(PCA_APP_ID, "10", 200L, 0L), "profitcenter", true);
        SystemParamServiceHelper.saveAppParameter(new AppParam(PCA_APP_ID, "10", 200L, 0L), "defprofitcenter", defaultProfitCenter);
        SystemParamServiceHelper.saveAppParameter(new AppParam("/KIUHEXROK3D", "10", 200L, 0L), "calprofitcenter", true);
        // Org 100 gets only the profitcenter flag, the one that step 9 and its test read for the
        // group org.
        SystemParamServiceHelper.saveAppParameter(new AppParam(PCA_APP_ID, "10", 100L, 0L), "profitcenter", true);

        // try-with-resources closes the statement and then the connection; "if exists" lets the
        // first seed run before the table exists.
        try (Connection connection = DB.getConnection(BASEDATA); Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists t_cad_subelement");
            statement.execute("create table t_cad_subelement (fid bigint primary key, fcreateorgid bigint, forgid bigint, fctrlstrategy varchar(1))");
            try (PreparedStatement insert = connection.prepareStatement("insert into t_cad_subelement values (?, ?, ?, ?)")) {
                // Pairs of fid and org, with the org written to both fcreateorgid and forgid. Rows
                // 1 and 2 have org 0, which the upgrade replaces with root org 100; row 3 keeps
                // 200.
                for (long[] subelement : new long[][]{{1L, 0L}, {2L, 0L}, {3L, 200L}}) {
                    insert.setLong(1, subelement[0]);
                    insert.setLong(2, subelement[1]);
                    insert.setLong(3, subelement[1]);
                    insert.setString(4, "1");
                    insert.executeUpdate();
                }
            }
        }
    }

    /**
     * @return the t_cad_subelement rows as fid, fcreateorgid, forgid, fctrlstrategy
     */
    public static List<List<Object>> subelements() throws SQLException {
        // Rows are ordered by fid and built with List.of, so tests can compare them with equals
        // against fixed lists.
        List<List<Object>> rows = new ArrayList<>();
        try (Connection connection = DB.getConnection(BASEDATA); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select fid, fcreateorgid, forgid, fctrlstrategy from t_cad_subelement order by fid")) {
            while (resultSet.next()) {
                rows.add(List.of(resultSet.getLong(1), resultSet.getLong(2), resultSet.getLong(3), resultSet.getString(4)));
            }
        }
        return rows;
    }

    /**
     * @return the bill request: its org, and for the field "profitcenter" the customer of rows r1 to r3
     */
    public static Map<String, Object> billRequest() {
        // A LinkedHashMap keeps rows r1 to r3 in order. The outer HashMap stays mutable, so main
        // and the tests can replace "entity" or remove "org".
        Map<String, Object> rows = new LinkedHashMap<>();
        rows.put("r1", Map.of("customer", 8001L));
        rows.put("r2", Map.of("customer", 8002L));
        rows.put("r3", Map.of("customer", 8003L));
        Map<String, Object> request = new HashMap<>();
        request.put("entity", BILL);
        // The bill's org, 400, sits two levels below accounting org 200.
        request.put("org", 400L);
        request.put("profitcenter", rows);
        return request;
    }

    public static void main(String[] args) throws SQLException {
        seed();
        ProfitCenterService service = new ProfitCenterServiceImpl();
        // Both departments lie under accounting org 200; 400 is the child of 300.
        Set<Long> departments = Set.of(300L, 400L);
        System.out.println("1. by unit mapping: " + service.getProfitCenterIdsByUnitMapping(departments)
                + ", cal true: " + service.getProfitCenterIdsByUnitMapping(departments, true)
                + ", cal false: " + service.getProfitCenterIdsByUnitMapping(departments, false));
        System.out.println("2. by org: " + service.getProfitCenterIdsByOrg(departments));
        System.out.println("3. by group: " + service.getProfitCenterIdsByGroup(Set.of(9001L)));
        System.out.println("4. by org 400 and group: " + service.getProfitCenterIds(Set.of(400L), Set.of(9001L), "C", true));
        Map<String, List<String[]>> mappingField = service.getMappingFieldByEntity(BILL);
        mappingField.forEach((field, sources) -> sources.forEach(source ->
                System.out.println("5. field map " + field + ": " + Arrays.toString(source))));
        // The answer holds "code" and, under "data", a map from field to row key to an array of
        // id, number and name.
        Map<String, Object> answer = service.getPrefitCenterByMappingParam(billRequest());
        System.out.println("6. bill profit centers, code " + answer.get("code") + ":");
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object[]>> data = (Map<String, Map<String, Object[]>>) answer.get("data");
        data.forEach((field, rows) -> rows.forEach((row, profitCenter) ->
                System.out.println("   " + field + " " + row + ": " + Arrays.toString(profitCenter))));
        Map<String, Object> noEntity = billRequest();
        noEntity.put("entity", "");
        // An empty entity finds no field map; the test expects code "0".
        System.out.println("   with no entity: " + service.getPrefitCenterByMappingParam(noEntity));
        System.out.println("7. enableProfitCenter 400: " + service.enableProfitCenter(400L) + ", 500: " + service.enableProfitCenter(500L)
                + ", batch: " + service.batchEnableProfitCenter(List.of(400L, 500L)));
        System.out.println("8. enableProfitCenterForParam: " + service.enableProfitCenterForParam(200L));
        System.out.println("9. enableProfitCenterForGroupOrg: " + service.enableProfitCenterForGroupOrg());
        // Drops the answer kept from step 9, so later jobs read the parameters again.
        service.clearParamCacheMap("enableProfitCenterForAll");
        System.out.println("10. enableCalProfitCenter 400: " + service.enableCalProfitCenter(400L)
                + ", batch: " + service.batchEnableCalProfitCenter(List.of(400L, 500L)));
        System.out.println("11. default profit center of 400: " + service.getDefaultProfitCenter(400L));
        System.out.println("12. subelements before: " + subelements());
        // Prints the table after the upgrade, with rows 1 and 2 changed and row 3 as before;
        // "basedata" matches the route key.
        System.out.println("    upgrade success: " + new SubelementDataUpdateService().afterExecuteSqlWithResult("1.0", "1", "basedata", "").isSuccess()
                + ", after: " + subelements());
    }

    /**
     * Registering drops any rows saved earlier under the same name; the type is returned so the
     * call can be nested in save.
     */
    private static MainEntityType register(MainEntityType type) {
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * The saved row is the same object that is returned, so later set calls on it change the
     * stored data.
     */
    private static DynamicObject save(MainEntityType type, Object... fieldValues) {
        DynamicObject row = row(type, fieldValues);
        EntityMetadataCache.save(row);
        return row;
    }

    /**
     * fieldValues alternates name and value, for example "id", 1L, "name", "x". An odd length
     * fails on the missing value, and a name that is not a String fails its cast.
     */
    private static DynamicObject row(MainEntityType type, Object... fieldValues) {
        DynamicObject row = new DynamicObject(type);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * Each array becomes one entry row with a null type; such rows are only nested, never saved on
     * their own.
     */
    private static DynamicObjectCollection entries(Object[]... entryValues) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (Object[] fieldValues : entryValues) {
            entries.add(row(null, fieldValues));
        }
        return entries;
    }
}
