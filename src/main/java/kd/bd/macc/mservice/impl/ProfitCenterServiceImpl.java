/*
 * Resolves profit centers for organizations, profit-center groups and business-document fields,
 * and reports whether profit-center features are switched on for an organization. The organization
 * lookups widen each org to itself plus every superior that OrgUnitServiceHelper returns for view
 * "15", then query bd_profitcenter by creating org. The field-mapping path starts at
 * getPrefitCenterByMappingParam: it loads the field configuration, resolves each source field
 * through getBaseDataPrefitMap (bd_profitcentermapping for organizations, needQueryOrg to classify
 * the field path), falls back to a default profit center, and then loads id, number and name.
 * Parameter checks first climb the org structure with getAccountOrgId, and the group-level check
 * keeps its answer in the static paramCacheMap until clearParamCacheMap removes the key.
 */
package kd.bd.macc.mservice.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.mservice.api.ProfitCenterService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProfitCenterServiceImpl implements ProfitCenterService {
    private static final Log logger = LogFactory.getLog(ProfitCenterServiceImpl.class);
    private static final String PROFIT_CENTER = "bd_profitcenter";
    private static final String PROFIT_CENTER_MAPPING = "bd_profitcentermapping";
    private static final int CACHE_MAX = 20;
    private static final String BOS_ORG = "bos_org";
    private static final String BD_CUSTOMER = "bd_customer";
    private static final String BD_SUPPLIER = "bd_supplier";
    /**
     * Value put under "code" in the envelope from getPrefitCenterByMappingParam when the mapping
     * succeeded; RETURN_FAIL below marks every failure.
     */
    private static final String RETURN_SUCCESS = "1";
    private static final String RETURN_FAIL = "0";
    /**
     * Entity that holds the per-document field configuration; getMappingFieldByEntity reads one
     * enabled record of it per businessbill.
     */
    public static final String BD_PROFITCENTERFIELDMAP = "bd_profitcenterfieldmap";

    /**
     * Application id used in AppParam to read the "profitcenter" and "defprofitcenter" parameters
     * at the accounting org.
     */
    private final String PCA_APP_ID = "516FBN5F9X3S";

    /**
     * Static and concurrent, so all instances and threads share it; the only key written here is
     * "enableProfitCenterForAll", and it stays until clearParamCacheMap removes it.
     */
    private static Map<String, Object> paramCacheMap = Maps.newConcurrentMap();
    /**
     * Returns null for null or empty input, and an empty map when no profit center matches. Each
     * input org maps to the ids created by itself or by any of its superiors. Example: org A has
     * superior G; superiorOrgToOrg becomes {G: {A}, A: {A}}, so a profit center created by G is
     * listed under A.
     */
    @Override
    public Map<Long, List<Long>> getProfitCenterIdsByOrg(Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) return null;

        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", new ArrayList<>(orgIds));

        // superiorOrgSet is the flat set used in the query filter; superiorOrgToOrg inverts the
        // hierarchy so each creating org points back to the input orgs it serves.
        Set<Long> superiorOrgSet = new HashSet<>(orgIds.size() * 2); //组织及上级组织
        Map<Long, Set<Long>> superiorOrgToOrg = new HashMap<>(orgIds.size() * 2);
        if (allSuperiorOrgs != null && !allSuperiorOrgs.isEmpty()) {
            for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                if (entry == null || entry.getValue() == null) continue;
                superiorOrgSet.addAll(entry.getValue());

                Long org = entry.getKey();
                for (Long superiorOrg : entry.getValue()) {
                    // A superior shared by several input orgs collects all of them, so its profit
                    // centers are listed under each of those orgs.
                    superiorOrgToOrg.computeIfAbsent(superiorOrg, k -> new HashSet<>(10)).add(org);
                }
                // Maps the org to itself so profit centers it created count for it as well.
                superiorOrgToOrg.computeIfAbsent(org, k -> new HashSet<>(10)).add(org);
            }
        }
        // Input orgs are added even if the helper returned nothing for them, so their own profit
        // centers are still queried.
        superiorOrgSet.addAll(orgIds);

        QFilter filter = new QFilter("createorg", "in", superiorOrgSet).and("status", "=", "C")
                .and("enable", "=", "1");
        Map<Long, List<Long>> profitCenterIds = new HashMap<>(16);
        try (DataSet dataSet = ORM.create().queryDataSet("kd.bd.macc.mservice.impl.ProfitCenterServiceImpl", PROFIT_CENTER, "id, createorg", filter.toArray())) {
            if (dataSet == null || dataSet.isEmpty())
                return profitCenterIds;
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long org = row.getLong("createorg");

                // One row can fan out to several input orgs; a createorg missing from the inverse
                // map adds nothing.
                Set<Long> enableOrgs = superiorOrgToOrg.get(org);
                if (enableOrgs == null || enableOrgs.isEmpty()) continue;
                for (Long enableOrg : enableOrgs) {
                    profitCenterIds.computeIfAbsent(enableOrg, k -> new ArrayList<>(10)).add(id);
                }
            }
        }
        return profitCenterIds;
    }

    /**
     * Unions two sources: profit centers listed in the group's entry rows and profit centers whose
     * own profitcentergroup field points at the group. Both keep only enabled ones. Empty input
     * gives an empty set, not null.
     */
    @Override
    public Set<Long> getProfitCenterIdsByGroup(Set<Long> profitCenterGroupIds) {
        Set<Long> profitCenterIds = new HashSet<>(10);
        if (profitCenterGroupIds == null || profitCenterGroupIds.isEmpty()) {
            return profitCenterIds;
        }

        QFilter filter = new QFilter("id", "in", profitCenterGroupIds);
        filter.and("entryentity.profitcenter.enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getProfitCenterIdsByGroup#1", "bd_profitcentergroup", "entryentity.profitcenter profitcenter",
                new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Entry rows whose profit center is empty per CadEmptyUtils are skipped so no
                // blank id enters the set.
                if (!CadEmptyUtils.isEmpty(row.getLong("profitcenter"))) {
                    profitCenterIds.add(row.getLong("profitcenter"));
                }
            }
        }

        // Second query catches profit centers assigned to a group through their own field rather
        // than through the group's entries.
        filter = new QFilter("profitcentergroup", "in", profitCenterGroupIds);
        filter.and("enable", "=", "1");
        try (DataSet stdDataSet = QueryServiceHelper.queryDataSet("getProfitCenterIdsByGroup#2", PROFIT_CENTER, "id",
                new QFilter[]{filter}, null)) {
            while (stdDataSet.hasNext()) {
                Row row = stdDataSet.next();
                profitCenterIds.add(row.getLong("id"));
            }
        }
        return profitCenterIds;
    }

    /**
     * The result is the intersection of the org-based set and the group-based set when groups are
     * given, so with no orgs and some groups it is always empty. Null billStatus or isEnable adds
     * no filter for that column. Example: orgs give {1,2,3} and groups give {2,3,4}, so {2,3} is
     * returned.
     */
    @Override
    public Set<Long> getProfitCenterIds(Set<Long> orgIds, Set<Long> profitCenterGroupIds, String billStatus, Boolean isEnable) {
        Set<Long> profitCenterIds = new HashSet<>(10);

        if (orgIds != null && !orgIds.isEmpty()) {
            Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", new ArrayList<>(orgIds));
            Set<Long> superiorOrgSet = new HashSet<>(orgIds.size() * 2); // 组织及上级组织
            Map<Long, Set<Long>> superiorOrgToOrg = new HashMap<>(orgIds.size() * 2);
            if (allSuperiorOrgs != null && !allSuperiorOrgs.isEmpty()) {
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    superiorOrgSet.addAll(entry.getValue());

                    Long org = entry.getKey();
                    for (Long superiorOrg : entry.getValue()) {
                        superiorOrgToOrg.computeIfAbsent(superiorOrg, k -> new HashSet<>(10)).add(org);
                    }
                    superiorOrgToOrg.computeIfAbsent(org, k -> new HashSet<>(10)).add(org);
                }
            }
            superiorOrgSet.addAll(orgIds);

            QFilter filter = new QFilter("createorg", "in", superiorOrgSet);
            if (billStatus != null) {
                filter.and("status", "=", billStatus);
            }
            if (isEnable != null) {
                // isEnable is passed as a Boolean here, whereas the other queries in this class
                // compare enable with the string "1".
                filter.and("enable", "=", isEnable);
            }
            try (DataSet dataSet = ORM.create().queryDataSet("getProfitCenterIds#1", PROFIT_CENTER, "id, createorg", filter.toArray())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();

                    Long id = row.getLong("id");
                    Long org = row.getLong("createorg");

                    Set<Long> enableOrgs = superiorOrgToOrg.get(org);
                    if (enableOrgs == null || enableOrgs.isEmpty()) continue;
                    // Unlike getProfitCenterIdsByOrg, only checks that the creating org belongs to
                    // the expanded hierarchy and adds the id once to a flat set.
                    profitCenterIds.add(id);
                }
            }
        }

        if (profitCenterGroupIds == null || profitCenterGroupIds.isEmpty()) {
            return profitCenterIds;
        }

        // Group-side ids are collected separately so they can be intersected with the org-side set
        // afterwards.
        Set<Long> profitCenterIdsForGroup = new HashSet<>(10);
        QFilter filter = new QFilter("id", "in", profitCenterGroupIds);
        if (billStatus != null) {
            filter.and("entryentity.profitcenter.status", "=", billStatus);
        }
        if (isEnable != null) {
            filter.and("entryentity.profitcenter.enable", "=", isEnable);
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getProfitCenterIds#2", "bd_profitcentergroup", "entryentity.profitcenter profitcenter",
                new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (!CadEmptyUtils.isEmpty(row.getLong("profitcenter"))) {
                    profitCenterIdsForGroup.add(row.getLong("profitcenter"));
                }
            }
        }

        filter = new QFilter("profitcentergroup", "in", profitCenterGroupIds);
        if (billStatus != null) {
            filter.and("status", "=", billStatus);
        }
        if (isEnable != null) {
            filter.and("enable", "=", isEnable);
        }
        try (DataSet stdDataSet = QueryServiceHelper.queryDataSet("getProfitCenterIds#3", PROFIT_CENTER, "id",
                new QFilter[]{filter}, null)) {
            while (stdDataSet.hasNext()) {
                Row row = stdDataSet.next();
                profitCenterIdsForGroup.add(row.getLong("id"));
            }
        }
        // Keeps only ids found by both the org path and the group path.
        profitCenterIds.retainAll(profitCenterIdsForGroup);
        return profitCenterIds;
    }

    /**
     * 根据业务组织查询利润中心映射
     *
     * @param orgIds 业务组织ID
     */
    @Override
    public Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Set<Long> orgIds) {
        // A null cal adds no filter on the cal column.
        return getProfitCenterIdsByUnitMapping(orgIds, null);
    }

    /**
     * Reads bd_profitcentermapping rows in billstatus "C" for the given business orgs, grouped by
     * bizorg; one org can map to several profit centers. Returns null for null or empty input and
     * an empty map when nothing matches.
     */
    @Override
    public Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Set<Long> orgIds, Boolean cal) {
        if (orgIds == null || orgIds.isEmpty()) return null;

        QFilter filter = new QFilter("bizorg", "in", orgIds).and("billstatus", "=", "C");
        if (cal != null) {
            filter.and("cal", "=", cal);
        }
        Map<Long, List<Long>> profitCenterIds = new HashMap<>(16);

        try (DataSet dataSet = ORM.create().queryDataSet("kd.bd.macc.mservice.impl.ProfitCenterServiceImpl", PROFIT_CENTER_MAPPING, "profitcenter, bizorg", filter.toArray())) {
            if (dataSet == null || dataSet.isEmpty())
                return profitCenterIds;
            for (Row row : dataSet) {
                profitCenterIds.computeIfAbsent(row.getLong("bizorg"), k -> new ArrayList<>(10)).add(row.getLong("profitcenter"));
            }
        }
        return profitCenterIds;
    }

    /**
     * 组装利润中心过滤条件
     *
     * @param orgId 组织ID
     * @return QFilter
     */
    protected QFilter getProfitCenterFilterByOrg(Long orgId) {
        // A null or zero org yields a null filter, which getProfitCenterByOrg passes on as a null
        // result.
        if (orgId == null || orgId == 0) {
            logger.info("未获取到主业务组织");
            return null;
        }
        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
        if (superiorOrgs == null) {
            logger.info("未获取到上级组织");
            // Falls back to an empty list so the filter still covers the org itself.
            superiorOrgs = new ArrayList<>(10);
        }
        superiorOrgs.add(orgId);

        return new QFilter("createorg", "in", superiorOrgs).and("status", "=", "C")
                .and("enable", "=", "1");
    }

    /**
     * Multi-org form of the filter: all superiors are flattened into one set with no record of
     * which input org each belongs to; null or empty input returns null.
     */
    protected QFilter getProfitCenterFilterByOrgs(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            logger.info("未获取到主业务组织");
            return null;
        }

        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgIds);
        Set<Long> superiorOrgs = new HashSet<>(orgIds.size() * 2);
        if (allSuperiorOrgs != null && !allSuperiorOrgs.isEmpty()) {
            for (Map.Entry<Long, List<Long>> longListEntry : allSuperiorOrgs.entrySet()) {
                if (longListEntry != null && longListEntry.getValue() != null) {
                    superiorOrgs.addAll(longListEntry.getValue());
                }
            }
        }
        superiorOrgs.addAll(orgIds);

        return new QFilter("createorg", "in", superiorOrgs).and("status", "=", "C")
               .and("enable", "=", "1");
    }

    /**
     * 获取利润中心
     *
     * @param orgId 组织ID
     * @return 利润中心ID
     */
    protected List<Long> getProfitCenterByOrg(Long orgId) {
        QFilter filter = getProfitCenterFilterByOrg(orgId);
        // A null filter means the org was missing, so null is returned instead of an empty list.
        if (filter == null) return null;

        return getProfitCenterList(filter);
    }

    protected List<Long> getProfitCenterByOrgs(List<Long> orgIds) {
        QFilter filter = getProfitCenterFilterByOrgs(orgIds);
        // Null input propagates as null, matching the single-org variant.
        if (filter == null) return null;

        return getProfitCenterList(filter);
    }

    /**
     * 获取利润中心
     *
     * @param filter 条件
     * @return 利润中心
     */
    protected List<Long> getProfitCenterList(QFilter filter) {
        // Null filter gives null; a filter with no matching rows gives an empty list.
        if (filter == null) {
            return null;
        }
        List<Long> profitCenterIds = new ArrayList<>(10);

        try (DataSet dataSet = ORM.create().queryDataSet("kd.bd.macc.mservice.impl.ProfitCenterServiceImpl", PROFIT_CENTER, "id",
                filter.toArray())) {
            if (dataSet == null || dataSet.isEmpty())
                return profitCenterIds;
            for (Row row : dataSet) {
                profitCenterIds.add(row.getLong("id"));
            }
        }
        return profitCenterIds;
    }

    /**
     * Builds keys of the form pffieldkey + "@" + isotherprofitcenter, for example "customer@true",
     * and values of 4-element arrays [sourcebdfield, sourcebdtype, sourcepffield, isothergrouporg]
     * in subentry order. getEntityResultMap splits the key on "@" and reads the array by those
     * indices. Returns an empty map when no enabled configuration exists for the entity.
     */
    @Override
    public Map<String, List<String[]>> getMappingFieldByEntity(String entityNumber) {
        logger.info("获取利润中心取值配置");
        QFilter qFilter = new QFilter("businessbill", "=", entityNumber);
        qFilter.and("enable", "=", true);
        Map<String, List<String[]>> mappingField = new HashMap<>(2);
        DynamicObject entityDyn = BusinessDataServiceHelper.loadSingleFromCache(BD_PROFITCENTERFIELDMAP, qFilter.toArray());
        if (entityDyn != null) {
            DynamicObjectCollection entryentity = entityDyn.getDynamicObjectCollection("entryentity");
            if (entryentity != null && !entryentity.isEmpty()) {
                for (DynamicObject entry : entryentity) {
                    String pffieldkey = entry.getString("pffieldkey"); // 交易单据字段
                    String isOtherProfitCenter = entry.getString("isotherprofitcenter");
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subentry : subentryentity) {
                        String sourcebdfield = subentry.getString("sourcebdfield");
                        String sourcebdtype = subentry.getString("sourcebdtype");
                        String sourcepffield = subentry.getString("sourcepffield");
                        // 基础资料主业务组织利润中心为空时，是否取所属公司的主业务组织
                        String isOtherGroupOrg = subentry.getString("isothergrouporg");
                        mappingField.computeIfAbsent(pffieldkey + "@" + isOtherProfitCenter, k -> new ArrayList<>(10))
                                .add(new String[] { sourcebdfield, sourcebdtype, sourcepffield, isOtherGroupOrg });
                    }
                }
            }
        }
        return mappingField;
    }

    /**
     * Expects "entity" for the entity number, optionally "org" for the default profit center, and,
     * for each configured document field, a map from row key to a map of source field name to base
     * data id. Returns an envelope with code, message and data, where data maps each document
     * field to row key and [id, number, name].
     */
    @Override
    public Map<String, Object> getPrefitCenterByMappingParam(Map<String, Object> paramMap) {
        // 开始时间
        long start = System.currentTimeMillis();

        String entityNumber = (String) paramMap.get("entity");

        if (StringUtils.isEmpty(entityNumber)) {
            return buildResultMap(RETURN_FAIL, "entityNumber is empty", null);
        }
        // 获取利润中心取值配置
        Map<String, List<String[]>> mappingField = getMappingFieldByEntity(entityNumber);
        // A missing configuration reports the same message as a missing entity number.
        if (mappingField.isEmpty()) {
            return buildResultMap(RETURN_FAIL, "entityNumber is empty", null);
        }

        try {
            // key为交易单据字段，值为各行对应的Object[] 0 利润中心ID，1编码，2名称
            Map<String, Map<String, Object[]>> resultMap = getEntityResultMap(mappingField, paramMap);
            return buildResultMap(RETURN_SUCCESS, "success", resultMap);
        } catch (Exception ex) {
            logger.error("利润中心匹配失败", ex);
            return buildResultMap(RETURN_FAIL, "getError:" + ex.getMessage(), null);
        } finally {
            logger.info("利润中心取值耗时：{}", System.currentTimeMillis() - start);
        }
    }

    /**
     * Accepts "org" as a Long or a numeric String; any other type, a parse failure, zero or a
     * missing default all return 0, which getEntityResultMap reads as no default.
     */
    private Long getDefaultProfitId(Map<String, Object> paramMap) {
        if (paramMap.containsKey("org")) {
            Object org = paramMap.get("org");
            Long orgId = null;
            if (org instanceof Long) {
                orgId = (Long) org;
            } else if (org instanceof String) {
                try {
                    orgId = Long.parseLong((String) org);
                } catch (Exception ex) {
                    logger.error("转换出错", ex);
                }
            }

            if (orgId == null || orgId == 0) return 0L;

            // 获取默认的利润中心
            Map<String, String> returnMap = getDefaultProfitCenter(orgId);
            // getDefaultProfitCenter returns an empty map when the parameter is unset, so the
            // containsKey check falls through to 0.
            if (returnMap != null) {
                if (returnMap.containsKey("id") && returnMap.get("id") != null) {
                    return Long.parseLong(returnMap.get("id"));
                }
            }
        }
        return 0L;
    }

    /**
     * For each configured document field, tries the source configurations in order; a row resolved
     * by an earlier source is skipped by later ones, so the first match wins. Rows still
     * unresolved can then take the default profit center. Fields absent from paramMap or not given
     * as a map are left out of the result.
     */
    private Map<String, Map<String, Object[]>> getEntityResultMap(Map<String, List<String[]>> mappingField, Map<String, Object> paramMap) {
        // key为交易单据字段，值为各行对应的Object[] 0 利润中心ID，1编码，2名称
        Map<String, Map<String, Object[]>> resultMap = new HashMap<>(10);

        // 获取默认的利润中心ID
        Long defaultProfitId = getDefaultProfitId(paramMap);

        for (Map.Entry<String, List<String[]>> mapEntry : mappingField.entrySet()) {
            String key = mapEntry.getKey();
            // Example: "customer@true" splits into pfFieldkey "customer" and isOtherProfitCenter
            // true; a key without "@" leaves the flag false.
            String[] split = key.split("@");
            String pfFieldkey = split[0];
            // 是否能取其他利润中心实体类型名称
            Boolean isOtherProfitCenter = false;
            if (split.length > 1) {
                isOtherProfitCenter = "true".equals(split[1]);
            }
            // 不包含该交易单据字段则跳过
            if (!paramMap.containsKey(pfFieldkey)) {
                continue;
            }
            Object rawSourceValIdMap = paramMap.get(pfFieldkey);
            if (!(rawSourceValIdMap instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Long>> sourceValIdMap = (Map<String, Map<String, Long>>) rawSourceValIdMap;
            if (sourceValIdMap.isEmpty()) {
                continue;
            }

            Map<String, Long> valIdMap = new HashMap<>(10);

            // 标记退出循环
            Map<String, Object> param = new HashMap<>();
            // Shared mutable flag; getBaseDataPrefitMap sets it to false to stop trying further
            // source configurations for this document field after the current one.
            param.put("isContinue", true);

            for (String[] sourceField : mapEntry.getValue()) {
                String sourceBdField = sourceField[0];
                String sourceBdType = sourceField[1];
                String sourcePfField = sourceField[2];
                // 基础资料主业务组织利润中心为空时，是否取所属公司的主业务组织
                Boolean isOtherGroupOrg = "true".equals(sourceField[3]);
                // A configuration with no base data type cannot be queried, so it is skipped.
                if (StringUtils.isEmpty(sourceBdType)) {
                    continue;
                }

                Set<Long> basedataIds = new HashSet<>(10);
                Map<String, Long> sourceKeyToIdMap = new HashMap<>();
                // Collects ids only for rows not yet resolved, so each source is queried just for
                // what is still missing.
                for (Map.Entry<String, Map<String, Long>> valEntry : sourceValIdMap.entrySet()) {
                    if (valIdMap.containsKey(valEntry.getKey())) {
                        continue;
                    }
                    // valEntry.getValue() is the row's own map keyed by source field name; rows
                    // without a value for this field are left for later sources.
                    Long baseDataId = valEntry.getValue().get(sourceBdField);
                    if (!CadEmptyUtils.isEmpty(baseDataId)) {
                        basedataIds.add(baseDataId);
                        sourceKeyToIdMap.put(valEntry.getKey(), baseDataId);
                    }
                }
                if (basedataIds.isEmpty()) {
                    logger.info("利润中心匹配：基础资料实体{}对应的字段{},未找到需要匹配的id", sourceBdField, sourcePfField);
                    continue;
                }
                // 当isOtherGroupOrg为true时，只要不是空就取，否则取默认利润中心
                Map<Long, Long> basedataPrefitMap = getBaseDataPrefitMap(basedataIds, sourceBdType, sourcePfField, isOtherGroupOrg, param);
                // An empty or null result moves on to the next source while the flag is still
                // true; once the flag is false the loop falls through to the assignment and then
                // breaks.
                if (basedataPrefitMap == null || basedataPrefitMap.isEmpty()) {
                    logger.info("利润中心匹配：基础资料实体{}对应的字段{},未查找到需要匹配的id", sourceBdType, sourcePfField);
                    // 未标记退出时继续下一个配置
                    if ((Boolean) param.get("isContinue")) {
                        continue;
                    }
                }
                for (Map.Entry<String, Long> valEntry : sourceKeyToIdMap.entrySet()) {
                    // 如果已获取，则跳过
                    if (valIdMap.containsKey(valEntry.getKey())) {
                        continue;
                    }
                    // An empty lookup map yields 0, which the next check treats as empty, so the
                    // row stays unresolved.
                    Long prefitCenterId = CadEmptyUtils.isEmpty(basedataPrefitMap) ? Long.valueOf(0L) : basedataPrefitMap.get(valEntry.getValue());
                    if (CadEmptyUtils.isEmpty(prefitCenterId)) {
                        continue;
                    }
                    valIdMap.put(valEntry.getKey(), prefitCenterId);
                }
                if (!(Boolean) param.get("isContinue")) {
                    break;
                }
            }
            // 如果不支持拿其它实体类型的利润中心且需要默认利润中心
            if (!isOtherProfitCenter && defaultProfitId != null && defaultProfitId != 0L) {
                Set<String> allIdSet = new HashSet<>(sourceValIdMap.size());
                allIdSet.addAll(sourceValIdMap.keySet());
                allIdSet.removeAll(valIdMap.keySet());
                for (String id : allIdSet) {
                    valIdMap.put(id, defaultProfitId);
                }
            }
            // Every processed field gets an entry, even when no row was resolved.
            resultMap.put(pfFieldkey, buildResultMap(valIdMap));
        }
        return resultMap;
    }

    /**
     * Loads all referenced profit centers in one cached batch; an id with no loaded object still
     * appears, as [id, null, null].
     */
    private Map<String, Object[]> buildResultMap(Map<String, Long> valIdMap) {
        if (valIdMap.isEmpty()) {
            return new HashMap<>();
        }
        // 按利润中心ID批量加载
        Map<Object, DynamicObject> prefitDynMap = BusinessDataServiceHelper.loadFromCache(valIdMap.values().toArray(), PROFIT_CENTER);
        Map<String, Object[]> resultMap = new HashMap<>();
        for (Map.Entry<String, Long> entry : valIdMap.entrySet()) {
            DynamicObject prefitDyn = prefitDynMap.get(entry.getValue());
            if (prefitDyn != null) {
                resultMap.put(entry.getKey(), new Object[] { prefitDyn.getLong("id"), prefitDyn.getString("number"), prefitDyn.getString("name") });
            }else {
                resultMap.put(entry.getKey(), new Object[] { entry.getValue(), null, null });
            }
        }
        return resultMap;
    }

    /**
     * 获取基础资料实体中的利润中心或者主业务组织或者所属公司对应的利润中心
     * @param sourceValIdSet 基础资料ID
     * @param sourceBdType 基础资料实体类型
     * @param sourcePfField 利润中心或组织字段
     * @param isOtherGroupOrg 是否走所属公司主业务组织利润中心(true则拿到所属公司的主业务组织利润中心或者默认利润中心)
     * @param param 退出标记
     * @return 基础资料ID为key，利润中心ID为值的map结果，出错时为null
     */
    private Map<Long, Long> getBaseDataPrefitMap(Set<Long> sourceValIdSet, String sourceBdType, String sourcePfField, Boolean isOtherGroupOrg,
            Map<String, Object> param) {
        // An unknown entity type returns null, which the caller treats like finding nothing.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBdType);
        if (mainEntityType == null) {
            logger.info("利润中心匹配：基础资料实体不存在{}", sourceBdType);
            return null;
        }
        // 如果是主业务组织则根据利润中心映射取值
        if (BOS_ORG.equals(sourceBdType)) {
            Map<Long, Long> basedataPrefitMap = getBosOrgPrefitMap(sourceValIdSet);
            // With the fallback on, each org without a mapping takes the default profit center
            // from its accounting org's parameter.
            if (isOtherGroupOrg) {
                Set<Long> noProfitCenterOrgIds = new HashSet<>(sourceValIdSet);
                noProfitCenterOrgIds.removeAll(basedataPrefitMap.keySet());
                // 在不存在的情况下，获取默认的利润中心
                for(Long noProfitCenterOrgId : noProfitCenterOrgIds) {
                    Map<String, String> returnMap = getDefaultProfitCenter(noProfitCenterOrgId);
                    if (returnMap != null) {
                        if (returnMap.containsKey("id") && returnMap.get("id") != null) {
                            basedataPrefitMap.put(noProfitCenterOrgId, Long.parseLong(returnMap.get("id")));
                        }
                    }
                }
            }
            return basedataPrefitMap;
        }

        // 检查字段类型
        Boolean needQueryOrg = needQueryOrg(mainEntityType, sourcePfField);
        if (needQueryOrg == null) {
            logger.error("字段匹配出错{}，{}", sourceBdType, sourcePfField);
            return null;
        }
        // 源ID和利润中心ID配对，key 源ID，value 利润中心ID
        Map<Long, Long> basedataPrefitMap = new HashMap<>(10);
        // 根据basedataProp拼接需要获取的字段，然后查询，这里返回动态对象集合循环
        QFilter filter = new QFilter("id", "in", sourceValIdSet);
        // 过滤器
        filter.and(sourcePfField + ".enable", "=", "1");

        // 动态构造字段
        String selectField = "id," + sourcePfField;

        // 供应商和客户需要关联是否内部公司判断
        if (BD_SUPPLIER.equals(sourceBdType) || BD_CUSTOMER.equals(sourceBdType)) {
            // Supplier and customer rows also read the internal-company flag, which decides the
            // fallback below.
            selectField = selectField + ",chkisinternalcompany";
        }
        Boolean isInternalCompany = false;
        Set<Long> internalCompanyIds = new HashSet<>(10);
        try (DataSet resultDs = QueryServiceHelper.queryDataSet("prefitmatch-" + sourceBdType, sourceBdType, selectField, filter.toArray(), null)) {
            for (Row row : resultDs) {
                // The stored value is either a profit center id or an org id, depending on
                // needQueryOrg.
                basedataPrefitMap.put(row.getLong("id"), row.getLong(sourcePfField));
                if (BD_SUPPLIER.equals(sourceBdType) || BD_CUSTOMER.equals(sourceBdType)) {
                    // isInternalCompany ends up holding the flag of the last row read, while
                    // internalCompanyIds keeps the per-row set used for the fallback.
                    isInternalCompany = row.getBoolean("chkisinternalcompany");
                    if (isInternalCompany) {
                        internalCompanyIds.add(row.getLong("id"));
                    }
                }

            }
        }
        if (needQueryOrg && !basedataPrefitMap.isEmpty()) {
            // 如果是所属公司或字段
            Map<Long, Long> bosOrgPrefitMap = getBosOrgPrefitMap(basedataPrefitMap.values());
            // With no fallback and no mapping for any org, null is returned so the caller can try
            // the next source.
            if (!isOtherGroupOrg && bosOrgPrefitMap.isEmpty()) {
                return null;
            }
            Map<Long, Long> oprefitMap = new HashMap<>(10);
            for (Map.Entry<Long, Long> entry : basedataPrefitMap.entrySet()) {
                // A direct mapping of the referenced org wins before any default is considered.
                Long bosOrgPrefitId = bosOrgPrefitMap.get(entry.getValue());
                if (bosOrgPrefitId != null) {
                    oprefitMap.put(entry.getKey(), bosOrgPrefitId);
                    continue;
                }
                // Without the fallback, rows whose org has no mapping are left out and remain
                // unresolved.
                if (!isOtherGroupOrg) {
                    continue;
                }
                // 对于供应商和客户来说，判断是否是内部公司，如果是，则取该公司的默认利润中心
                if (BD_SUPPLIER.equals(sourceBdType) || BD_CUSTOMER.equals(sourceBdType)) {
                    if (internalCompanyIds.contains(entry.getKey())) {
                        // 基础资料所属公司
                        Map<String, String> returnMap = getDefaultProfitCenter(entry.getValue());
                        if (returnMap != null) {
                            if (returnMap.containsKey("id") && returnMap.get("id") != null) {
                                oprefitMap.put(entry.getKey(), Long.parseLong(returnMap.get("id")));
                            }
                        }
                    }
                } else {
                    // 基础资料所属公司
                    Map<String, String> returnMap = getDefaultProfitCenter(entry.getValue());
                    if (returnMap != null) {
                        if (returnMap.containsKey("id") && returnMap.get("id") != null) {
                            oprefitMap.put(entry.getKey(), Long.parseLong(returnMap.get("id")));
                        }
                    }
                }
            }
            // 标记退出外层循环
            if (isOtherGroupOrg && isInternalCompany) {
                param.put("isContinue", false);
            }
            return oprefitMap;
        }
        // Direct profit center path: values are returned as read, and empty ones are dropped by
        // the caller's CadEmptyUtils check.
        return basedataPrefitMap;
    }

    /**
     * 获取主业务组织对应的利润中心
     * @param sourceValIdSet 主业务组织ID
     * @return 主业务组织ID为key，利润中心ID为值的map结果
     */
    private Map<Long, Long> getBosOrgPrefitMap(Collection<Long> sourceValIdSet) {
        // 源ID和利润中心ID配对，key 源ID，value 利润中心ID
        Map<Long, Long> basedataPrefitMap = new HashMap<>(10);
        // Mapping rows in billstatus "C" whose profit center is enabled; bizorg is aliased to id,
        // and if one org has several rows the last one read wins.
        QFilter filter = new QFilter("bizorg", "in", sourceValIdSet);
        filter.and("billstatus", "=", "C");
        filter.and("profitcenter.enable", "=", "1");
        // 动态构造字段
        String selectField = "bizorg id,profitcenter";

        try (DataSet resultDs = QueryServiceHelper.queryDataSet("prefitmatch-" + PROFIT_CENTER_MAPPING, PROFIT_CENTER_MAPPING, selectField, filter.toArray(), null)) {
            for (Row row : resultDs) {
                basedataPrefitMap.put(row.getLong("id"), row.getLong("profitcenter"));
            }
        }
        return basedataPrefitMap;
    }


    /**
     * 需要返回基础资料主业务组织
     *
     * @param mainEntityType    实体类型
     * @param sourcePfField  实体类型对应的字段编码
     * @return true 查询主业务组织，false 能查询到利润中心，null 出错
     */
    private Boolean needQueryOrg(MainEntityType mainEntityType, String sourcePfField) {

        // 获取所有字段
        String[] fieldKeys = sourcePfField.split("\\.");
        // index counts how many leading path segments resolve in the main entity under the same
        // parent.
        int index = 0;
        IDataEntityProperty parentProperty = null;
        for (; index < fieldKeys.length; index++) {
            IDataEntityProperty property = mainEntityType.getAllFields().get(fieldKeys[index]);
            // 字段不存在或者不是同一层级则退出
            if ((property == null) || (parentProperty != null
                    && !property.getParent().getName().equals(parentProperty.getName()))) {
                break;
            }
            parentProperty = property;
        }
        // 判断index，不存在最后一个字段，且字段为基础资料字段，且基础资料类型，不是利润中心时则需要查主字段，否则
        // 存在最后一个字段，且字段是最后一个字段为基础资料字段
        if (parentProperty == null || !(parentProperty instanceof BasedataProp)) {
            logger.info("利润中心匹配：基础资料实体{}对应的字段{}不存在，或者不是基础资料字段", mainEntityType.getName(), sourcePfField);
            return null;
        }
        // 利润中心标识
        boolean isPrefitcenter = false;
        // The whole path resolved in the main entity, so the last field's own base entity decides
        // the result.
        if (index == fieldKeys.length) {
            // 字段本身即利润中心时，无需查询主业务组织
            if (PROFIT_CENTER.equals(((BasedataProp) parentProperty).getBaseEntityId())) {
                isPrefitcenter = true;
            }
        // 最后一个字段位于父基础资料中，判断其是否为利润中心
        }else if(index == fieldKeys.length - 1){
            String subentity = ((BasedataProp) parentProperty).getBaseEntityId();
            MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(subentity);
            if (subEntityType == null) {
                logger.info("利润中心匹配：基础资料实体{}不存在{}", subentity);
                return null;
            }
            IDataEntityProperty field = subEntityType.getAllFields().get(fieldKeys[fieldKeys.length - 1]);
            if (field == null || !(field instanceof BasedataProp)) {
                logger.info("利润中心匹配：基础资料实体{}不存在{}", subentity,fieldKeys[fieldKeys.length - 1]);
                return null;
            }
            if (PROFIT_CENTER.equals(((BasedataProp) field).getBaseEntityId())) {
                isPrefitcenter = true;
            }
        } else {
            logger.info("利润中心匹配：基础资料实体{}对应的字段{}匹配出错。", mainEntityType.getName(), sourcePfField);
            return null;
        }

        // 利润中心标识取反
        return !isPrefitcenter;
    }

    /**
     * Envelope shared by every exit of getPrefitCenterByMappingParam, with data null on failure.
     */
    private Map<String, Object> buildResultMap(String code, String message, Object data) {
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("code", code);
        resultMap.put("message", message);
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * 是否启用利润中心(成本中心)
     * @param org 组织
     * @return boolean
     */
    @Override
    public boolean enableProfitCenter(long org) {
        // 获取账簿组织
        long accountOrgId = getAccountOrgId(org);

        // The parameter is read at the accounting org, and at org 0 when getAccountOrgId finds
        // none.
        AppParam appParam = new AppParam(PCA_APP_ID, "10", accountOrgId, 0L);
        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "profitcenter");

        // 日志
        logger.info("enableProfitCenter trigger,current org ==>{},accountOrg==>{},profitCenter status ==>{}", org, accountOrgId, paramObj);
        // An unset parameter counts as disabled.
        if (paramObj == null) {
            return false;
        } else {
            return (Boolean) paramObj;
        }
    }

    /**
     * 是否启用利润中心
     * @param org 组织
     * @return boolean
     */
    @Override
    public boolean enableProfitCenterForParam(long org) {
        // Reads a single key-value row from cad_bgparam; only the string "1" enables it, and a
        // missing row counts as disabled.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", new QFilter[] { new QFilter("key", "=", "enableProfitCenterForService")});
        String enableProfitCenter = "0";
        if (object != null) {
            enableProfitCenter = object.getString("value");
        }
        if ("1".equals(enableProfitCenter)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean enableProfitCenterForGroupOrg() {
        // Served from the shared cache after the first computation, including a cached false.
        if (!CadEmptyUtils.isEmpty(paramCacheMap)
                && paramCacheMap.containsKey("enableProfitCenterForAll")) {
            return (Boolean) paramCacheMap.get("enableProfitCenterForAll");
        }

        // Checks every org with group pattern in view 15; the first one whose "profitcenter"
        // parameter is true ends the scan.
        QFilter filter = new QFilter("view", "=", 15L);
        filter.and("org.orgpattern", "=", 7L); // 集团
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{filter});
        boolean enableProfitCenterForAll = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            long orgId = dynamicObject.getLong("org");

            AppParam appParam = new AppParam(PCA_APP_ID, "10", orgId, 0L);
            Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "profitcenter");
            // 日志
            logger.info("enableProfitCenter trigger,org==>{},profitCenter status ==>{}", orgId, paramObj);
            if (paramObj != null) {
                if ((Boolean) paramObj) {
                    enableProfitCenterForAll = true;
                    break;
                }
            }
        }
        // Concurrent first calls may both compute, but they write the same key with the value from
        // their own scan.
        paramCacheMap.put("enableProfitCenterForAll", enableProfitCenterForAll);
        return enableProfitCenterForAll;
    }

    @Override
    public void clearParamCacheMap(String key) {
        // Removing "enableProfitCenterForAll" forces the next enableProfitCenterForGroupOrg call
        // to query again.
        if (paramCacheMap != null) {
            paramCacheMap.remove(key);
        }
    }

    /**
     * 是否启用利润中心(批量)
     * @param orgIds 组织ID
     * @return 组织ID为key，是否启用为值
     */
    @Override
    public Map<Long, Boolean> batchEnableProfitCenter(List<Long> orgIds) {
        // Each org does its own org-structure walk and parameter read; duplicate ids collapse into
        // one key.
        Map<Long, Boolean> resultMap = new HashMap<>(50);
        for (Long orgId : orgIds) {
            resultMap.put(orgId, enableProfitCenter(orgId));
        }
        return resultMap;
    }

    /**
     * 是否启用成本中心
     * @param org 组织
     * @return boolean
     */
    @Override
    public boolean enableCalProfitCenter(long org) {
        // 获取账簿组织
        long accountOrgId = getAccountOrgId(org);

        // Same pattern as enableProfitCenter but with a different application id and the
        // "calprofitcenter" parameter.
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", accountOrgId, 0L);
        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "calprofitcenter");

        // 日志
        logger.info("enableCalProfitCenter trigger,current org ==>{},accountOrg ==> {},calprofitcenter status ==>{}",
                org,accountOrgId, paramObj);
        if (paramObj == null) {
            return false;
        } else {
            return (Boolean) paramObj;
        }
    }

    /**
     * 是否启用成本中心(批量)
     * @param orgIds 组织ID
     * @return 组织ID为key，是否启用为值
     */
    @Override
    public Map<Long, Boolean> batchEnableCalProfitCenter(List<Long> orgIds) {
        // Evaluates orgs one by one, with duplicates collapsing into one key, as in
        // batchEnableProfitCenter.
        Map<Long, Boolean> resultMap = new HashMap<>(50);
        for (Long orgId : orgIds) {
            resultMap.put(orgId, enableCalProfitCenter(orgId));
        }
        return resultMap;
    }

    @Override
    public Map<String, String> getDefaultProfitCenter(long org) {
        // 获取账簿组织
        long accountOrgId = getAccountOrgId(org);

        // The default profit center is stored as an application parameter of the accounting org.
        AppParam appParam = new AppParam(PCA_APP_ID, "10", accountOrgId, 0L);
        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "defprofitcenter");

        // 日志
        logger.info("getDefaultProfitCenter trigger,current org ==>{},accountOrg==>{},profitCenter status ==>{}", org, accountOrgId, paramObj);
        if (paramObj == null) {
            // Empty map, not null, when no default is configured; callers check containsKey("id").
            return Collections.emptyMap();
        }

        // The parameter value is expected to be a map holding id, number and a multi-language name
        // map.
        LinkedHashMap<String, Object> defProCenterMap = (LinkedHashMap<String, Object>)paramObj;
        Map<String, String> returnMap = new HashMap<>(16);
        returnMap.put("id", defProCenterMap.get("id").toString());
        returnMap.put("number", defProCenterMap.get("number").toString());
        // Only the zh_CN text of the name is copied.
        returnMap.put("name", ((LinkedHashMap)defProCenterMap.get("name")).get("zh_CN").toString());
        return returnMap;
    }

    /**
     * 获取账簿组织
     *
     * @param org 组织ID
     * @return 账簿组织ID，未找到时为0
     */
    private long getAccountOrgId(long org) {
        // Walks up view 15 one level per query. Example: A is not an accounting org and neither is
        // its parent B, so the next pass starts at B; B's parent C is one, so C is returned. It
        // returns 0 when the org is missing from the structure or the root is reached.
        while (true) {
            QFilter filter = new QFilter("org", "=", org);
            filter.and("view", "=", 15L); // 业务组织
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org_structure", "org.fisaccounting curaccount,parent parentorg,parent.fisaccounting paraccount", new QFilter[]{filter});
            if (dynamicObject == null) {
                return 0;
            }

            long parentOrg = dynamicObject.getLong("parentorg");
            boolean curAccount = dynamicObject.getBoolean("curaccount");
            boolean parAccount = dynamicObject.getBoolean("paraccount");

            // 如果当前组织是账簿组织
            if (curAccount) {
                return org;
            }
            // 如果父组织是账簿组织
            if (parAccount) {
                // Checking the parent's flag in the same query saves one round trip per level.
                return parentOrg;
            }

            // 如果父组织为0，则返回0
            if (parentOrg == 0) {
                return 0;
            }

            // Neither this org nor its parent is an accounting org, so the search continues from
            // the parent.
            org = parentOrg;
        }
    }
}
