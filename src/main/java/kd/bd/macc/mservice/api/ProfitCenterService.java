package kd.bd.macc.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 成本中心关联的利润中心逻辑
 */
public interface ProfitCenterService {


    /**
     * 按财务成本单元获取利润中心id列表，
     * @param unitIds 成本单元id
     * @return 成本单元id和利润中心id的映射关系
     */
    Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Set<Long> unitIds);

    /**
     * 按财务成本单元获取利润中心id列表，
     * @param unitIds 成本单元id
     * @param hasProfitCalc 如果为true表示参与利润计算，如果为false表示不参与利润计算，为null标识不区分
     * @return 成本单元id和利润中心id的映射关系
     */
    Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Set<Long> unitIds, Boolean hasProfitCalc);


    /**
     * 按组织获取利润中心id列表，
     * @param orgIds 组织id
     * @return 组织id和利润中心id的映射关系
     */
    Map<Long, List<Long>> getProfitCenterIdsByOrg(Set<Long> orgIds);

    /**
     * 按集团id获取利润中心id列表，
     * @param groupIds 集团id
     * @return 利润中心id列表
     */
    Set<Long> getProfitCenterIdsByGroup(Set<Long> groupIds);

    /**
     * 传入业务实体，获取分配字段列表
     * @param entityNum 实体编码
     * @return <维度字段key，分配字段key，是否映射>
     */
    Map<String, List<String[]>> getMappingFieldByEntity(String entityNum);

    /**
     * 获取利润中心
     * @param param 映射参数
     * @return 返回利润中心id和name，id值为key="ProfitCenterId" ,name值为key="ProfitCenterName"
     */
    Map<String, Object> getPrefitCenterByMappingParam(Map<String, Object> param);


    /**
     * 判断是否启用利润中心
     * @param accountId 核算体系id
     * @return true表示启用利润中心
     */
    boolean enableProfitCenter(long accountId);


    /**
     * 判断核算主体是否启用了利润中心，通过映射规则判断。服务提供计算和查询接口获取参数
     * @param ccOrgId 核算组织id
     * @return true表示启用利润中心
     */
    boolean  enableProfitCenterForParam(long ccOrgId);

    /**
     * 按集团判断利润中心是否启用
     * @return true表示启用利润中心
     */
    boolean  enableProfitCenterForGroupOrg();

    /**
     * 清除缓存数据
     * @param param true表示清除所有缓存数据
     */
    void clearParamCacheMap(String param);

    /**
     * 判断是否启用利润中心
     * @param accountIds 核算体系id
     * @return Map<accountId,isEnable> isEnable为true表示启用利润中心
     */
    Map<Long,Boolean> batchEnableProfitCenter(List<Long> accountIds);


    /**
     * 料工费判断是否启用利润中心,判断核算主体全局参数是否启用利润中心，根据成本中心映射的利润中心的核算组织启用利润中心来判断
     */
    boolean enableCalProfitCenter(long accountId);


    /**
     * 判断核算主体是否启用利润中心
     * @return <accountId,isEnable>返回实体id和是否启用利润中心，true表示启用利润中心
     */
    Map<Long,Boolean> batchEnableCalProfitCenter(List<Long> accountIds);

    /**
     * Default profit center for one owner id. Keys and values are both strings, unlike the Object
     * values returned by getPrefitCenterByMappingParam, so callers must parse any id they read
     * from it.
     */
    Map<String,String> getDefaultProfitCenter(long ownerid);


    /**
     * 通过映射获取利润中心
     * @param orgIds 组织
     * @param profitCenterGroupIds 利润中心组
     */
    Set<Long> getProfitCenterIds(Set<Long> orgIds, Set<Long> profitCenterGroupIds, String billStatus, Boolean isEnable);
}
