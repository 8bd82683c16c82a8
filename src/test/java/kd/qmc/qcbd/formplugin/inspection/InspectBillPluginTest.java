/*
 * Drives the inspection bill form with Script commands over inspectbill-data.json, as user 31 in
 * org 21. Most tests start from a bill pushed from inspectbill-drawn.json through drawn(). They
 * then work on its two material rows, on the project tab that shows the selected row's sampling
 * and projects, and on the joint, check value and lookup operations. last() returns the final
 * printed line of its commands, and contains() asserts that an exact line was printed, adding the
 * form prefix.
 */
package kd.qmc.qcbd.formplugin.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/** The inspection bill qcp_inspecpbill; a drawn bill (inspectbill-drawn.json) has rows of 100 and 20 pieces. */
class InspectBillPluginTest {

    /**
     * Prefix that the form's printed lines carry; contains() adds it.
     */
    private static final String B = "[qcp_inspecpbill] ";

    private final Script script = new Script();

    @BeforeEach
    void data() {
        // Loads the data and context only; each test pushes or opens its own bill.
        script.run("data inspectbill-data.json", "context user=31 org=21");
    }

    /**
     * The push output is dropped, so callers get only the lines of the commands that follow.
     */
    private List<String> drawn(String... commands) {
        script.run("push qcp_inspecpbill inspectbill-drawn.json");
        return script.run(commands);
    }

    /**
     * Suits commands whose show result is printed last; an empty output makes get(-1) throw.
     */
    private String last(String... commands) {
        List<String> shown = script.run(commands);
        return shown.get(shown.size() - 1);
    }

    /**
     * Matches a whole line, so the expected text must be exact after the prefix.
     */
    private static void contains(List<String> shown, String line) {
        assertTrue(shown.contains(B + line), shown.toString());
    }

    @Test
    void aDrawnBillSamplesItsProjectsRaisesTheRowAndFillsTheTab() {
        // Pushing locks the transaction type, shows the project panel and puts row 0's sample
        // count of 10 into the tab field; the first project samples 10 and accepts 1.
        List<String> shown = script.run("push qcp_inspecpbill inspectbill-drawn.json");
        contains(shown, "lock transactype");
        contains(shown, "show adv_project");
        assertEquals(B + "rinsqtyvalue = 10", last("show rinsqtyvalue"));
        assertTrue(script.run("show inspsubentity").get(0).contains("projsampqty=10, projacceptqty=1"));
    }

    @Test
    void anotherRowRefillsTheTabAndNextAndPreviousMove() {
        // Row 1, of 20 pieces, switches to the sample panel with a sample count of 5. Next from
        // the last row is refused, and previous returns to row 0 with 10.
        List<String> shown = drawn("row matintoentity 1");
        contains(shown, "show adv_example");
        assertEquals(B + "rinsqtyvalue = 5", last("show rinsqtyvalue"));
        contains(script.run("op nextentry"), "tip: 已经是最后一行。");
        contains(script.run("op previousentry"), "show adv_project");
        assertEquals(B + "rinsqtyvalue = 10", last("show rinsqtyvalue"));
    }

    @Test
    void rowsAreAddedAndDeletedAndAMaterialSetsUnitsAndBaseQuantities() {
        // A new row 2 with material MAT-1, quantity 3 and unit BOX gets baseqty 30.
        drawn("op newentry", "set materialid MAT-1 2", "set materialqty 3 2", "set unitfield BOX 2");
        assertTrue(last("show matintoentity").contains("unitfield=BOX, baseqty=30"));
        // Deleting the selected row 2 leaves the two drawn rows.
        script.run("row matintoentity 2", "op deleteentry");
        assertEquals(2, script.run("show matintoentity").size());
    }

    @Test
    void aSmallerQuantityCapsTheQualifiedAndResamples() {
        // Typing 40 on row 0, which was drawn with 100 pieces, caps qualiqty at 40, leaves 0
        // unqualified and samples 5.
        drawn("type materialqty 40 0");
        assertTrue(script.run("show matintoentity").get(0).contains("materialqty=40, qualiqty=40, unqualiqty=0, rinsqty=5"));
        // Row 1 came from source bill APPLY-1, so its quantity cannot be edited.
        contains(script.run("type materialqty 10 1"), "tip: 第2行由源单APPLY-1生成，不允许修改materialqty。");
    }

    @Test
    void theQualifiedQuantitySetsTheUnqualified() {
        // On row 0 of 100 pieces, 30 qualified leaves 70 unqualified. A qualified count of 120,
        // above the row's quantity, gives 0 rather than a negative number.
        assertEquals(B + "unqualiqty = 70", last("push qcp_inspecpbill inspectbill-drawn.json", "set qualiqty 30 0", "show unqualiqty"));
        assertEquals(B + "unqualiqty = 0", last("set qualiqty 120 0", "show unqualiqty"));
    }

    /** A drawn row (srcordernum) refuses edits; once submitted, only the fields system parameter inspect_submit_check names. */
    @Test
    void aDrawnRowRefusesQuantityEditsAsTheSubmitParameterSays() {
        contains(drawn("type qualiqty 5 1"), "tip: 第2行由源单APPLY-1生成，不允许修改qualiqty。");
        // After submit the same qualiqty edit goes through, while the unqualiqty edit is refused.
        assertTrue(script.run("op submit", "type qualiqty 5 1").stream().noneMatch(line -> line.contains("refused")));
        contains(script.run("type unqualiqty 5 1"), "type unqualiqty refused");
    }

    @Test
    void aSchemeResamplesItsRowAndAStandardFillsTheProjects() {
        // Scheme SS-PCT on row 1 of 20 pieces gives 10 percent, formula N*10%, accept 1, reject 2
        // and sample size 2, since 20 × 10% = 2.
        drawn("set sampscheme SS-PCT 1", "set inspectionstd STD-1 0");
        assertTrue(last("row matintoentity 1", "show matintoentity").contains("samppercentage=10, formula=N*10%, acstr=1, re=2, samplingsize=2"));
        // a custom scheme samples by its formula: sqrt(100)+0.5, rounded up
        assertTrue(script.run("set sampscheme SS-CUS 0", "show matintoentity").stream().anyMatch(l -> l.contains("rinsqty=11")
                && l.contains("samplingsize=11")));
        // The project from standard STD-1, with limits 5 to 10 and an empty spec, is read counting
        // from the end of the output, because the row command's own lines come first.
        List<String> projects = script.run("row matintoentity 0", "show inspsubentity");
        assertTrue(projects.get(projects.size() - 2).contains("inspectionitem=IT-1, normtype=1, specvalue=, topvalue=10, downvalue=5"));
    }

    @Test
    void theTransactionTypeShowsItsPanelsAndABusinessTypeChangeAsks() {
        // Transaction type TT-OFF hides the item and joint-selection buttons, and a later business
        // type change asks before clearing the rows.
        contains(drawn("set transactype TT-OFF"), "hide additem,deleteitem,selectjoininspect");
        contains(script.run("set biztype QCP_002"), "confirm (OKCancel): 更换业务类型将清空物料分录，是否继续？");
        // Cancel keeps qcp-001; Yes clears row 0 down to a sequence and a zero sample count.
        assertEquals(B + "biztype = qcp-001", last("answer Cancel", "show biztype"));
        script.run("set biztype QCP_002", "answer Yes");
        assertTrue(last("show matintoentity").startsWith(B + "matintoentity[0] {seq=1, rinsqty=0"));
    }

    @Test
    void aChosenInspectionProjectFillsTheRow() {
        script.run("data inspectbill-inspectpro.json");
        // With inspectbill-inspectpro.json loaded as well, the plan list offers only setup row 98,
        // and choosing it fills department DEPT-A and inspector U31.
        contains(drawn("op selectinspectpro"), "show lookup list (entryentity) qcbd_inspectpro null {} filter entryentity.id in [98]");
        script.run("select 98", "return");
        assertTrue(last("show matintoentity").contains("insdepartment=DEPT-A, subinspector=U31"));
    }

    @Test
    void theTabSamplingQuantityGoesToTheRowAndBadOnesAreRefused() {
        // A tab sample count of 7 goes to the row's rinsqty. -1 is refused because it is not a
        // non-negative integer, and 200 because it exceeds the material quantity.
        assertEquals(B + "rinsqty = 7", last("push qcp_inspecpbill inspectbill-drawn.json", "type rinsqtyvalue 7", "show rinsqty"));
        contains(script.run("type rinsqtyvalue -1"), "tip: 最终抽样数量须为不小于0的整数。");
        contains(script.run("type rinsqtyvalue 200"), "tip: 最终抽样数量不能大于物料数量。");
    }

    @Test
    void theShowTypeSwitchesThePanels() {
        // Show type 2 switches to the sample panel and is copied into the showtype field.
        contains(drawn("set showtypeview 2"), "show adv_example");
        assertEquals(B + "showtype = 2", last("show showtype"));
    }

    @Test
    void anInspectionItemBecomesOneProjectPerDetailRow() {
        // Item 91, picked for project row 1, fills rows 1 and 2 with one detail content each, for
        // three projects in all.
        drawn("f7 inspectionitem 1", "pick inspectionitem 91 1");
        List<String> projects = script.run("show inspsubentity");
        assertEquals(3, projects.size());
        assertTrue(projects.get(1).contains("inspectioncontent=外观") && projects.get(2).contains("inspectioncontent=长度"));
    }

    @Test
    void checkValuesFillTheProjectAndALimitChangeClearsThem() {
        // Samples are created before the check value editor opens for project P1, giving ten
        // sample rows; the editor opens modally with no measured values.
        contains(drawn("op createsamp", "cell inspsubentity projckvalstr 0"), "show form qcbd_ckvalentry Modal "
                + "{\"fieldkey\":\"projckvalstr\",\"projuuid\":\"P1\",\"measuredvalues\":[],\"isinspectbill\":true}");
        // The returned JSON sets 9 qualified and 1 unqualified on P1 and adds one measured value.
        // The text 1/10 then pairs projckval 1 with choosesampqty 10.
        script.run("return {\"inspsubentity\": [{\"uquuid\": \"P1\", \"projqualifiyqty\": 9, \"projunqualifiyqty\": 1}], "
                + "\"submeasuredvalentity\": [{\"projuuid\": \"P1\", \"sampuuid\": \"S1\", \"measuredval\": \"7.5\"}]}");
        assertEquals(10, script.run("show subsampleresentity").size());
        assertTrue(script.run("show inspsubentity").get(0).contains("projckval=1, choosesampqty=10, projckvalstr=1/10, projqualifiyqty=9, projunqualifiyqty=1, projckresult=1"));
        // Changing the upper limit to 9 drops the measured values. A lower limit of 12 under
        // normtype 1 is then refused because it exceeds 9.
        script.run("set topvalue 9 0");
        assertTrue(script.run("show submeasuredvalentity").isEmpty());
        contains(script.run("set normtype 1 0", "type downvalue 12 0"), "tip: 下限值不能大于上限值。");
    }

    @Test
    void pickedJointInspectionProjectsJoinTheRowAndCanBeQueried() {
        // The joint list is multi-select and filtered to bills in status C.
        contains(drawn("op selectjoininspect"), "show lookup list (inspsubentity, multi-select) qcp_joininspect null {} filter billstatus = C");
        // Picking 95 and 96 appends their projects; project row 3, from 96, reads 2/4, and the tab
        // sample count becomes 12.
        script.run("select 95,96", "return");
        List<String> projects = script.run("show inspsubentity");
        assertTrue(projects.get(3).contains("joininspentryid=96, projckvalstr=2/4"));
        // the row's own projects keep their count of 10 samples
        assertTrue(projects.get(0).contains("projckvalstr=0/10"), projects.get(0));
        assertEquals(B + "rinsqtyvalue = 12", last("show rinsqtyvalue"));
        // The query lists the linked joint projects by id, in the order 96 then 95.
        contains(script.run("op queryjoininspect"), "show list qcp_joininspect_skip MainNewTabPage {} filter matintoentity.inspsubentity.id in [96, 95]");
    }

    @Test
    void jointInspectionNeedsAMaterialRowAMaterialAndALink() {
        // On a new bill with no row, joint selection asks for a material row. With an empty new
        // row it asks for a material, and with no links the query refuses.
        contains(script.run("open qcp_inspecpbill", "op selectjoininspect"), "tip: 请选择物料行。");
        contains(script.run("op newentry", "op selectjoininspect"), "tip: 请选择物料。");
        contains(script.run("op queryjoininspect"), "tip: 没有关联的联合检验单。");
    }

    @Test
    void drawNeedsOrgAndBusinessTypeAndDropsEmptyRows() {
        // Draw reports errors rather than tips. With org and business type set, drawing on a bill
        // whose only row is empty leaves no material rows.
        contains(script.run("open qcp_inspecpbill", "op draw"), "error: 请选择质检组织。");
        contains(script.run("set org QC-A", "op draw"), "error: 请选择业务类型。");
        script.run("set biztype qcp-001", "op newentry", "op draw");
        assertTrue(script.run("show matintoentity").isEmpty());
    }

    @Test
    void auditClearsEmptyRowsAndACopyDropsSamplesAndUnconfiguredMaterials() {
        // Auditing from the toolbar drops the empty new row, leaving the two drawn rows.
        drawn("op newentry", "item tbmain bar_audit");
        assertEquals(2, script.run("show matintoentity").size());
        // After samples are created and the bill is saved, the copy has empty material and units
        // on the last row shown and no sample rows.
        script.run("op createsamp", "row matintoentity 0", "op save", "copy");
        assertTrue(last("show matintoentity").contains("materialid=null, unitfield=null, baseunit=null"));
        assertTrue(script.run("show subsampleresentity").isEmpty());
    }

    @Test
    void theSupplierOrgSetsItsDepartmentAndLotNumbersFollowTheMaterial() {
        // A pushed bill locks row 0's lot number, and supply org QC-A fills department DEPT-A.
        contains(script.run("push qcp_inspecpbill inspectbill-drawn.json"), "lock lotnumber row 0");
        assertEquals(B + "supplydep = DEPT-A", last("set supplyorg QC-A 0", "show supplydep"));
    }

    @Test
    void inspectorAndDepartmentLookupsNeedTheQualityOrg() {
        // With the org cleared, the inspector lookup is cancelled without a tip, while the
        // department lookup gives a tip.
        contains(drawn("f7 subinspector 0"), "f7 subinspector: 31 U31");
        contains(script.run("set org null", "f7 subinspector 0"), "f7 subinspector cancelled");
        contains(script.run("f7 insdepartment 0"), "tip: 请选择质检组织。");
    }
}
