/*
 * Exercises the inspection application bill form with script commands against
 * inspecapply-data.json, as user 401 in org 100. Most tests reopen the submitted bill 1000 through
 * open(), which runs the open command first and returns only the output of the commands passed to
 * it. shown() runs a show command and picks one printed line by index. The tests cover lookups
 * that depend on the inspection org, limit and spec checks on project rows, plan matching when the
 * material, org or transaction type changes, the business-type confirmation, and the draw, change,
 * copy and audit operations.
 */
package kd.qmc.qcbd.formplugin.inspecapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/** The inspection application bill (qcp_inspecapplypbill); bill 1000 of the data is submitted, with three rows. */
class InspecApplyBillPluginTest {

    /**
     * Prefix that the form's printed lines carry.
     */
    private static final String BILL = "[qcp_inspecapplypbill] ";

    private final Script script = new Script();

    @BeforeEach
    void data() {
        // Loads the data and context only; each test opens the bill it needs.
        script.run("data inspecapply-data.json", "context user=401 org=100");
    }

    /**
     * The open command's own output is dropped, so index 0 is the first line printed by the
     * caller's commands.
     */
    private List<String> open(String... commands) {
        script.run("open qcp_inspecapplypbill 1000");
        return script.run(commands);
    }

    /**
     * For an entry key the index picks that entry row's line; a header key prints a single line at
     * index 0.
     */
    private String shown(String key, int row) {
        return script.run("show " + key).get(row);
    }

    @Test
    void aNewBillTakesTheFirstQualityOrgOfTheApplyingOrg() {
        script.run("open qcp_inspecapplypbill");
        // A bill opened without an id gets inspecorg Q01 from the context's org 100.
        assertEquals(BILL + "inspecorg = Q01", shown("inspecorg", 0));
    }

    @Test
    void aLoadedBillSelectsItsFirstRowColoursTheStatusAndShowsTheItemButtons() {
        // The bill is opened directly instead of through open(), so the load output itself can be
        // checked; the three status cells get three different colours.
        List<String> shown = script.run("open qcp_inspecapplypbill 1000");
        assertTrue(shown.contains(BILL + "selected rows materialentry: [0]"), shown.toString());
        assertTrue(shown.contains(BILL + "cell style materialentry: inspectstatus[0] color:#FF903D, inspectstatus[1] "
                + "color:#55A0F5, inspectstatus[2] color:#26B175"), shown.toString());
        assertTrue(shown.contains(BILL + "show additem,deleteitem"), shown.toString());
    }

    @Test
    void theInspectorAndDepartmentLookupsKeepToTheInspectionOrg() {
        // Each lookup offers only the people or departments of the bill's inspection org.
        assertEquals(BILL + "f7 inspectorid: 401 U01", open("f7 inspectorid 0").get(0));
        assertEquals(BILL + "f7 inspedeptid: 301 D01, 302 D02", script.run("f7 inspedeptid 0").get(0));
        assertEquals(BILL + "f7 joininspector: 401 U01", script.run("f7 joininspector 0").get(0));
    }

    @Test
    void theInspectorAndDepartmentLookupsNeedAnInspectionOrg() {
        // With the inspection org cleared, the inspector and department lookups answer with the
        // same tip instead of a list.
        open("set inspecorg null");
        assertEquals(BILL + "tip: 请选择质检组织。", script.run("f7 inspectorid 0").get(0));
        assertEquals(BILL + "tip: 请选择质检组织。", script.run("f7 inspedeptid 0").get(0));
    }

    @Test
    void theInspectionOrgLookupListsTheOrgsOfTheApplyingOrgAndNeedsIt() {
        // The lookup lists the quality orgs with ids 200 and 210, which later tests set as
        // inspecorg.
        assertEquals(BILL + "f7 inspecorg: 200 Q01, 210 Q02", open("f7 inspecorg").get(0));
        script.run("set org null");
        assertEquals(BILL + "tip: 请选择申请组织。", script.run("f7 inspecorg").get(0));
    }

    @Test
    void matchFlagsFollowTheRowsNormType() {
        // Only one sign is offered for project row 1, the one allowed by that row's norm type.
        assertEquals(BILL + "f7 matchflag: 7 Y", open("f7 matchflag 1").get(0));
    }

    @Test
    void twoPickedCheckItemsFillTheProjectRowAndAddOne() {
        // Of the two picked check items, the first fills the selected project row 1 and the second
        // becomes a new row 2.
        open("row subprojentry 1", "pick checkitems 801,802");
        assertTrue(shown("subprojentry", 1).contains("checkitems=CI01") && shown("subprojentry", 1).contains("unitid=MM"));
        assertTrue(shown("subprojentry", 2).contains("checkitems=CI02, unitid=PCS"), shown("subprojentry", 2));
    }

    @Test
    void aLowerLimitAboveTheUpperOneIsRefused() {
        // Row 0 holds downvalue 1 and topvalue 5. An upper value of 0.5 falls below the lower
        // limit and a lower value of 9 exceeds the upper limit, so both are refused and the row
        // keeps 1 and 5.
        assertEquals(BILL + "tip: 上限值不能小于下限值。", open("type topvalue 0.5 0").get(0));
        assertEquals(BILL + "tip: 下限值不能大于上限值。", script.run("type downvalue 9 0").get(0));
        assertTrue(shown("subprojentry", 0).contains("downvalue=1, topvalue=5"));
    }

    @Test
    void aMalformedSpecValueIsRefusedAndARangeSetsTheLimits() {
        // A quantitative project's spec value must be a number or a range. The range 2~8 is split
        // into downvalue 2 and topvalue 8.
        assertEquals(BILL + "tip: 定量项目的规格值须为数值或数值范围（如 1~5）。", open("type specvalue abc 0").get(0));
        script.run("type specvalue 2~8 0");
        assertTrue(shown("subprojentry", 0).contains("specvalue=2~8, downvalue=2, topvalue=8"));
    }

    @Test
    void aMaterialClearsTheQuantityAndItsPlanFillsStandardDepartmentAndInspector() {
        // Material 702 on row 0 keeps a unit but clears applyqty.
        open("set materielid 702 0");
        assertTrue(shown("materialentry", 0).contains("unit=PCS, applyqty=null"), shown("materialentry", 0));
        // A new row 3 with material 701 matches a plan that supplies standard S01, two project
        // rows, department D01 and inspector U01.
        script.run("addrow materialentry", "set materielid 701 3");
        assertTrue(shown("materialentry", 3).contains("inspectstd=S01, subprojentry=2 rows, inspedeptid=D01, inspectorid=U01"));
        // Selecting row 3 makes subprojentry list that row's projects, which start with joint
        // status P.
        script.run("row materialentry 3");
        assertTrue(shown("subprojentry", 0).contains("joininspectstatus=P"));
    }

    @Test
    void anotherInspectionOrgClearsDepartmentsAndInspectorsOutsideIt() {
        // the plan of org Q01 is not Q02's
        open("set inspecorg 210");
        assertTrue(shown("materialentry", 0).contains("inspedeptid=null, inspectorid=null"), shown("materialentry", 0));
        script.run("set inspecorg 200");
        assertTrue(shown("materialentry", 0).contains("inspedeptid=D01, inspectorid=U01"), "the plan matches again");
        // Values set by hand on row 2 are also cleared once the org becomes 210; the repeated set
        // to 200 leaves them in place.
        script.run("set inspedeptid 301 2", "set inspectorid 401 2", "set inspecorg 200", "set inspecorg 210");
        assertTrue(shown("materialentry", 2).contains("inspedeptid=null, inspectorid=null"), shown("materialentry", 2));
    }

    @Test
    void theBusinessTypeAsksCancelRestoresItAndYesEmptiesTheRows() {
        // Only the start of the confirm line is checked, so its question text does not matter
        // here.
        assertTrue(open("set biztype 1102000002").get(0).startsWith(BILL + "confirm (OKCancel): "));
        script.run("answer Cancel");
        // Cancel leaves biztype at its old value qcp-001.
        assertEquals(BILL + "biztype = qcp-001", shown("biztype", 0));
        // OK empties row 0 down to its sequence and sets transaction type T02.
        script.run("set biztype 1102000002", "answer OK");
        assertEquals(BILL + "materialentry[0] {seq=1}", shown("materialentry", 0));
        assertEquals(BILL + "transactype = T02", shown("transactype", 0));
    }

    @Test
    void aTransactionTypeWithOtherDimensionsMatchesThePlanAgain() {
        // With row 0's inspector cleared, transaction type 502 both hides the item buttons and
        // matches the plan again, which refills U01.
        open("set inspectorid null 0");
        assertTrue(script.run("set transactype 502").contains(BILL + "hide additem,deleteitem"));
        assertTrue(shown("materialentry", 0).contains("inspectorid=U01"), shown("materialentry", 0));
    }

    @Test
    void jointFieldsStayOnlyOnJointProjectRows() {
        // The joint department set on row 1 is dropped while row 0 keeps its joint inspector, so
        // only row 0 is a joint project. Clearing isjoininspect on row 0 then clears both joint
        // fields.
        open("set joindept 301 1", "set joininspector 401 0");
        assertTrue(shown("subprojentry", 1).contains("joindept=null"));
        assertTrue(shown("subprojentry", 0).contains("joininspector=U01"));
        script.run("set isjoininspect false 0");
        assertTrue(shown("subprojentry", 0).contains("joininspector=null, joindept=null"), shown("subprojentry", 0));
    }

    @Test
    void drawNeedsAnInspectionOrg() {
        script.run("open qcp_inspecapplypbill", "set inspecorg null");
        // On a new bill with the inspection org cleared, draw stops with a tip.
        assertEquals(BILL + "tip: 请选择质检组织。", script.run("op draw").get(0));
    }

    @Test
    void drawNeedsABusinessTypeAndThenShowsTheSourceBills() {
        script.run("open qcp_inspecapplypbill");
        assertEquals(BILL + "tip: 请选择业务类型。", script.run("op draw").get(0));
        // Once a business type is set, draw shows the source list modally with an empty filter.
        assertEquals(BILL + "show list qcp_baddealpbill Modal {} filter ", script.run("set biztype 1102000001", "op draw").get(0));
    }

    @Test
    void changeNeedsAMaterialRow() {
        script.run("open qcp_inspecapplypbill");
        assertEquals(BILL + "tip: 请选择物料行。", script.run("op change").get(0));
    }

    @Test
    void changeIsRefusedOnceAnInspectionBillExists() {
        // Row 1 of bill 1000 already has an inspection bill, so change is refused for it.
        assertEquals(BILL + "tip: 检验单已生成，无法变更。", open("row materialentry 1", "op change").get(0));
    }

    @Test
    void changeIsRefusedWhenEveryProjectIsJoint() {
        // Every project of row 2 is joint, so change finds nothing to alter.
        assertEquals(BILL + "tip: 所有项目均已生成联合检验单，无可变更项目。", open("row materialentry 2", "op change").get(0));
    }

    @Test
    void changeFlagsTheOpenProjectsAndSaveChangeReportsItsOutcome() {
        // Change on the default row 0 shows the save-change and close buttons. It flags project
        // row 1 but not the joint row 0.
        List<String> shown = open("op change");
        assertTrue(shown.contains(BILL + "show savechange,bar_close"), shown.toString());
        assertTrue(shown("subprojentry", 1).contains("alterflag=true") && !shown("subprojentry", 0).contains("alterflag"));
        assertTrue(script.run("op savechange").contains(BILL + "success: 变更保存成功。"));
        // Clearing the check item at index 1 makes savechange fail. The message counts rows from
        // 1, so material index 0 and project index 1 appear as row 1 and row 2.
        assertTrue(script.run("set checkitems null 1", "op savechange")
                .contains(BILL + "tip: 变更保存失败：materialentry 第1行：subprojentry 第2行：请填写“检验项目”。"));
    }

    @Test
    void aPlanChosenByHandFillsTheSelectedRow() {
        // the list offers the setup rows of the inspection org's plans that the row meets
        assertTrue(open("row materialentry 2", "op selectinspectpro").contains(BILL
                + "show lookup list (entryentity) qcbd_inspectpro null {} filter entryentity.id in []"));
        // The empty id list means row 2 meets no plan. After that list is closed, setup row 951
        // chosen for row 0 gives it standard S01.
        script.run("return", "row materialentry 0", "op selectinspectpro", "select 951", "return");
        assertTrue(shown("materialentry", 0).endsWith("inspectstd=S01}"), shown("materialentry", 0));
    }

    @Test
    void aCopyResetsJointStatusAndTheSystem() {
        // A copy of bill 1000 sets scsystem to qmc and resets the projects' joint status to P.
        script.run("copy qcp_inspecapplypbill 1000");
        assertTrue(shown("materialentry", 0).contains("scsystem=qmc"));
        assertTrue(shown("subprojentry", 0).contains("joininspectstatus=P"), shown("subprojentry", 0));
    }

    @Test
    void auditAndUnauditSetTheStatusAndRowStartColoursAgain() {
        // Audit prints a billstatus update and sets C, and unaudit sets A again. The second line
        // printed by rowstart restyles the status cells.
        assertTrue(open("op audit").contains(BILL + "update billstatus"));
        assertEquals(BILL + "billstatus = C", shown("billstatus", 0));
        script.run("op unaudit");
        assertEquals(BILL + "billstatus = A", shown("billstatus", 0));
        assertTrue(script.run("op rowstart").get(1).startsWith(BILL + "cell style materialentry: "));
    }
}
