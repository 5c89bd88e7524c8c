/*
 * After the upgrade SQL runs, fills in the creating org, org and control strategy '5' on every
 * cost subelement row whose creating org is 0, using the root org id, and reports success or the
 * error message through the returned UpgradeResult.
 */
package kd.bd.macc.mservice.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 升级服务：为未设置创建组织的成本子要素补充组织与控制策略
 */
public class SubelementDataUpdateService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(SubelementDataUpdateService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        UpgradeResult result = new UpgradeResult();
        try{
            long orgId =  OrgUnitServiceHelper.getRootOrgId();
            // A root org id of 0 falls back to 10000, so the update never writes 0 back into rows
            // that match its own filter.
            if(orgId == 0){
                orgId = 10000L;
            }

            //刷新数据
            String sql = String.format("update t_cad_subelement set fcreateorgid =%s,forgid =%s,fctrlstrategy ='5' where fcreateorgid=0",orgId,orgId);
            // The update runs in a new transaction that closes when the try block exits.
            try(TXHandle handle = TX.requiresNew()) {
                DB.execute(new DBRoute("basedata"), sql);
            }
            result.setSuccess(true);
            logger.info("SubelementDataUpdateService Sussess");
        }catch (Exception ex){
            logger.info("SubelementDataUpdateService Error");
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }

        return result;
    }
}
