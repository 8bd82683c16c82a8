/*
 * Checks the wide strict rule form, which opens with four stage rows. It covers which cells are
 * locked per row and that only one row may be the start stage. It also checks that a reset period
 * limits which rows may start, that the condition dialog fills a row's text and counts, and which
 * stages and sampling plans each row's lookups offer.
 */
package kd.qmc.qcbd.formplugin.basedata.widestrict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class WideStrictRuleFormPluginTest {

    private static final String FORM = "[qcbd_widestrictrule] ";

    private final Script script = new Script();

    @Test
    void opensWithTheFourStagesAndTheLockedCells() {
        // Opening locks cells on rows 2 and 3 and makes starttage must-input.
        assertEquals(Arrays.asList(FORM + "opened", FORM + "lock rnextstage, rstartcondition row 2",
                FORM + "lock sapplan, rstartcondition, rnextstage row 3", FORM + "must input starttage"),
                script.run("open qcbd_widestrictrule"));
        List<String> rows = script.run("show entryentity");
        assertEquals(4, rows.size());
        // The fourth row is stage 4 and marked ensuresave.
        assertTrue(rows.get(3).contains("currentstage=4, ensuresave=true"), rows.toString());
    }

    @Test
    void startStageIsOneRowAndRows2And4NeedNoResetPeriod() {
        script.run("open qcbd_widestrictrule", "set starttage true 0", "set starttage true 2");
        List<String> rows = script.run("show entryentity");
        // Ticking row 2 unticks row 0, so one start stage remains.
        assertTrue(rows.get(0).contains("starttage=false") && rows.get(2).contains("starttage=true"), rows.toString());
        // With reset period 3, ticking row 1 is reverted by an update and explained by a tip.
        assertEquals(Arrays.asList(FORM + "update starttage row 1",
                FORM + "tip: 重置周期大于0时，起始阶段只能为正常检验或加严检验。"),
                script.run("set resetprd 3", "set starttage true 1"));
        assertTrue(script.run("show entryentity").get(1).contains("starttage=false"));
        // Reset period 0 with row 3 ticked locks resetprd.
        assertEquals(FORM + "lock resetprd", script.run("set resetprd 0", "set starttage true 3").get(0));
    }

    @Test
    void conditionDialogFillsTheConditionAndCountsOfTheRow() {
        script.run("open qcbd_widestrictrule", "row entryentity 0");
        // The modal dialog receives the condition type and the row index.
        assertEquals(FORM + "show form qcbd_ws_condition 条件设置 Modal {\"type\":\"startcondition\",\"rowNum\":0}",
                script.run("click startcondition").get(0));
        script.run("return {\"rowNum\": 0, \"prop\": \"startcondition\", \"retrunInfo\": \"连续5批合格\", \"lotNum\": 5L, "
                + "\"dayNum\": 30L}", "row entryentity 1", "click rstartcondition", "return {\"rowNum\": 1, "
                + "\"prop\": \"rstartcondition\", \"retrunInfo\": \"5批中2批不合格\", \"lotNum\": 5L, \"unLotNum\": 2L}");
        List<String> rows = script.run("show entryentity");
        // Start: lotNum 5 and dayNum 30 become contacceptnum and acceptvaliddt. Reject: lotNum 5
        // and unLotNum 2 become continspectnum and rejectnum.
        assertTrue(rows.get(0).contains("startcondition=连续5批合格, contacceptnum=5, acceptvaliddt=30"), rows.toString());
        assertTrue(rows.get(1).contains("rstartcondition=5批中2批不合格, continspectnum=5, rejectnum=2"), rows.toString());
    }

    @Test
    void nextStageLookupsOfferTheStagesOfTheRow() {
        script.run("open qcbd_widestrictrule");
        // Row 0 offers next stages 2, 3 and 4, and 3 for rnextstage. Row 1's rnextstage offers 1
        // and 3, row 2's offers none, and row 3's nextstage offers 1, 2 and 3.
        assertEquals(Arrays.asList(FORM + "f7 nextstage: 1002 2, 1003 3, 1004 4", FORM + "f7 rnextstage: 1003 3",
                FORM + "f7 rnextstage: 1001 1, 1003 3", FORM + "f7 rnextstage: no records",
                FORM + "f7 nextstage: 1001 1, 1002 2, 1003 3"), script.run("f7 nextstage 0", "f7 rnextstage 0",
                "f7 rnextstage 1", "f7 rnextstage 2", "f7 nextstage 3"));
    }

    @Test
    void samplingPlanLookupNeverOffersType6() {
        script.run("data sampscheme-data.json", "open qcbd_widestrictrule");
        // Row 0 offers S01 only; row 2 offers S01 and S05.
        assertEquals(Arrays.asList(FORM + "f7 sapplan: 5001 S01", FORM + "f7 sapplan: 5001 S01, 5005 S05"),
                script.run("f7 sapplan 0", "f7 sapplan 2"));
    }
}
