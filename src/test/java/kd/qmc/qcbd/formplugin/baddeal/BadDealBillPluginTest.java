/*
 * Drives qcp_baddealpbill as user 200 in org 100, starting from a new bill with one material row.
 * The tests cover its save tips, lookups and their filters, and field changes that copy or clear
 * other fields. They also cover locks on a drawn bill and the row split. Row-level commands end
 * with the row index.
 */
package kd.qmc.qcbd.formplugin.baddeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/** The bad-deal bill (qcp_baddealpbill) with its common base InSpecBillCommon and its row split. */
class BadDealBillPluginTest {

    /**
     * Prefix of every line the bill's view shows.
     */
    private static final String BILL = "[qcp_baddealpbill] ";

    private final Script script = new Script();

    @BeforeEach
    void openNewBill() {
        // Every test starts with material row 0 already present.
        script.run("data baddeal-data.json", "context user=200 org=100", "open qcp_baddealpbill", "addrow materialentry");
    }

    @Test
    void afterSaveAnEmptyOrgAndADuplicateNumberGetFieldTips() {
        // Saving with an empty org shows a field tip on org.
        assertTrue(script.run("set org null", "op save").contains(BILL + "field tip org Error: 值不能为空"));
        // A bill numbered BD-X is saved, then a new bill takes the same number. Saving that second
        // bill tips both billno and org.
        script.run("set org 100", "set billno BD-X", "op save", "open qcp_baddealpbill", "set billno BD-X");
        List<String> shown = script.run("op save");
        assertTrue(shown.contains(BILL + "field tip billno Error: 数据已存在"), shown.toString());
        assertTrue(shown.contains(BILL + "field tip org Error: 数据已存在"), shown.toString());
    }

    @Test
    void theTransactionTypeLookupNeedsABusinessType() {
        script.run("set biztype null");
        // Without a business type the transactype lookup opens no list; the tip is the first shown
        // line.
        assertEquals(BILL + "tip: 请选择业务类型。", script.run("f7 transactype").get(0));
    }

    @Test
    void aRouteCopiesItsQualifyingProcessAndClearingItClearsThem() {
        // Route 700 (R01) copies its process fields, from operation number 20 to the description,
        // into row 0.
        assertEquals(BILL + "materialentry[0] {seq=1, qroute=R01, operationno=20, processseq=P1, oproperation=OP20, "
                + "oprworkcenter=WC1, productionworkshop=WS1, operationdesc=终检}",
                script.run("set qroute 700 0", "show materialentry").get(0));
        // Clearing the route clears the copied process fields with it.
        assertTrue(script.run("set qroute null 0", "show materialentry").get(0).contains("qroute=null, operationno=null"));
        // a route without a qualifying process clears them too
        script.run("set qroute 700 0");
        // Changing from route 700 to 701 (R02) leaves the process fields null.
        assertTrue(script.run("set qroute 701 0", "show materialentry").get(0).contains("qroute=R02, operationno=null"));
    }

    @Test
    void theHandlingModesAreThoseOfTheBillTypeLessTheOnesTheBusinessTypeExcludes() {
        // With the bill's default types, two modes are offered. After switching bill type and
        // business type, a different pair is offered. Business type 1202000007 adds FANXIU.
        assertEquals(BILL + "f7 newhandmode: 1203000002 RELEASE, 1203000005 BFEI", script.run("f7 newhandmode 0").get(0));
        script.run("set billtype 1201000002", "set biztype 1202000005");
        assertEquals(BILL + "f7 newhandmode: 1203000003 LIAOFEI, 1203000004 GONGFEI", script.run("f7 newhandmode 0").get(0));
        script.run("set biztype 1202000007");
        assertEquals(BILL + "f7 newhandmode: 1203000003 LIAOFEI, 1203000004 GONGFEI, 1203000006 FANXIU",
                script.run("f7 newhandmode 0").get(0));
    }

    @Test
    void aModeSetsTheHandlingMethod() {
        // Choosing mode 1203000005 sets handmethed to E; clearing the mode clears it.
        assertTrue(script.run("pick newhandmode 1203000005 0", "show materialentry").get(0).contains("handmethed=E"));
        assertTrue(script.run("set newhandmode null 0", "show materialentry").get(0).contains("handmethed=null"));
    }

    @Test
    void aMaterialClearsTheQuantitySetsItsUnitAndTheMatchingProjectFillsDepartmentAndInspector() {
        // The quantity is set before the material, so the later material change is what clears it.
        // M01 brings unit PCS, and the header gets department D01 and inspector U01.
        script.run("set unqualiqty 3 0", "set materielid 400 0");
        assertTrue(script.run("show materialentry").get(0).contains("unqualiqty=null, materielid=M01, unit=PCS"));
        assertEquals(BILL + "inspedepartment = D01", script.run("show inspedepartment").get(0));
        assertEquals(BILL + "inspector = U01", script.run("show inspector").get(0));
    }

    @Test
    void theDepartmentLookupNeedsTheOrgAndOffersItsRelatedUnits() {
        // For org 100 the lookup lists three units; with no org it stops with a tip.
        assertEquals(BILL + "f7 inspedepartment: 100 Q01, 101 D01, 103 Q02", script.run("f7 inspedepartment").get(0));
        script.run("set org null");
        assertEquals(BILL + "tip: 请选择质检组织。", script.run("f7 inspedepartment").get(0));
    }

    @Test
    void drawNeedsOrgAndBusinessTypeAndDropsEmptyRows() {
        // Draw checks the business type first, then the org, each stopping with a tip.
        script.run("set biztype null");
        assertEquals(BILL + "tip: 请选择业务类型。", script.run("op draw").get(0));
        script.run("set biztype 1202000001", "set org null");
        assertEquals(BILL + "tip: 请选择质检组织。", script.run("op draw").get(0));
        // Row 1 gets material 401 while row 0 stays empty; after draw only one row is left,
        // holding M02.
        script.run("set org 100", "addrow materialentry", "set materielid 401 1", "op draw");
        List<String> rows = script.run("show materialentry");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("materielid=M02"), rows.toString());
    }

    @Test
    void aLoadedDrawnBillLocksBusinessTypeAndOrgAndRefusesATypedQuantity() {
        // Loading drawn bill 600 locks biztype and org.
        assertTrue(script.run("open qcp_baddealpbill 600").contains(BILL + "lock biztype, org"));
        // Typing 5 into row 0's quantity is refused with a tip naming the source bill, and the
        // quantity stays 4.
        assertEquals(BILL + "tip: 第1行由源单INS-1生成，不允许修改不良数量。", script.run("type unqualiqty 5 0").get(0));
        assertTrue(script.run("show materialentry").get(0).contains("unqualiqty=4"));
        // a new bill starts in status A: its rows' lot numbers bind
        assertTrue(script.run("push qcp_baddealpbill baddeal-drawn.json").contains(BILL + "lock lotnumber row 0"));
    }

    @Test
    void aSplitSharesTheQuantityAndTheBaseQuantityOverBothRows() {
        // Row 0 gets material 400, unit 301 (BOX) and quantity 10, and is then selected for the
        // split.
        script.run("set materielid 400 0", "set unit 301 0", "set unqualiqty 10 0", "row materialentry 0");
        assertTrue(script.run("op entryrowsplitop").contains(BILL + "operation entryrowsplitop: success"));
        List<String> rows = script.run("show materialentry");
        // 10 boxes split into 5.00 and 5.00. Each half has base quantity 50.00, so one box counts
        // as 10 base units here.
        assertTrue(rows.get(0).contains("unqualiqty=5.00, unit=BOX, lotnumber=null, baseqty=50.00"), rows.toString());
        assertTrue(rows.get(1).contains("unqualiqty=5.00, unit=BOX, lotnumber=null, baseqty=50.00"), rows.toString());
    }

    @Test
    void aSplitNeedsOneSelectedRowWithAQuantity() {
        script.run("addrow materialentry", "row materialentry 0,1");
        // Two selected rows are refused. A single row with no quantity is refused by the quantity
        // check.
        assertEquals(BILL + "tip: 请选择一行分录进行拆行操作。", script.run("op entryrowsplitop").get(0));
        assertEquals(BILL + "tip: 选中行的数量必须大于0。", script.run("row materialentry 0", "op entryrowsplitop").get(0));
    }
}
