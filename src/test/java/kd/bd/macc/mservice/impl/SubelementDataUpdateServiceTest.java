/*
 * Runs the t_cad_subelement upgrade on the seeded table and checks its result. Rows whose creating
 * org is 0 are set to root org 100 with control strategy "5", and a row with a real org is left as
 * it is. When the table is missing, the result reports failure and its error text names the table.
 */
package kd.bd.macc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.macc.mservice.example.ProfitCenterExample;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;

class SubelementDataUpdateServiceTest {

    @BeforeEach
    void seed() throws Exception {
        ProfitCenterExample.seed();
    }

    @Test
    void rowsWithoutACreatingOrgGetTheRootOrg() throws Exception {
        // Rows 1 and 2 were seeded with org 0, and row 3 with 200 and strategy "1".
        assertTrue(new SubelementDataUpdateService().afterExecuteSqlWithResult("1.0", "1", "basedata", "").isSuccess());
        assertEquals(List.of(List.of(1L, 100L, 100L, "5"), List.of(2L, 100L, 100L, "5"), List.of(3L, 200L, 200L, "1")),
                ProfitCenterExample.subelements());
    }

    @Test
    void aMissingTableGivesItsErrorInTheResult() {
        // H2 upper-cases unquoted names, so the error text names the table as T_CAD_SUBELEMENT.
        DB.execute(ProfitCenterExample.BASEDATA, "drop table t_cad_subelement");
        UpgradeResult result = new SubelementDataUpdateService().afterExecuteSqlWithResult("1.0", "1", "basedata", "");
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("T_CAD_SUBELEMENT"), result.getErrorInfo());
    }
}
