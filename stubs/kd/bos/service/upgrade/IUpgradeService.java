package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade step interface, which the platform calls after running an
 * upgrade's SQL.
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
