/*
 * Drives the urgent-pass bill form through Script commands and checks the lines it logs. The tests
 * cover the defaults of a new bill and how setting the config, material, warehouse or business
 * type changes other fields. They also cover which records each lookup offers, the tip when a
 * lookup lacks a field it needs, and what copying a saved bill does to its rows. Every test starts
 * from a new bill with one row of config 6001.
 */
package kd.qmc.qcbd.formplugin.urgentpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class UrgentpassBillPluginTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own runner and state.
     */
    private final Script script = new Script();

    /** A new bill of the applying org ORG-A (delegating quality to QC-1 and QC-2) with one row of CFG-1. */
    @BeforeEach
    void newBill() {
        // The set acts on the row just added; config 6001 shows as CFG-1.
        script.run("data urgentpass-data.json", "context user=3001 org=2001", "open qcbd_urgentpass",
                "addrow materialentry", "set materialcfg 6001");
    }

    @Test
    void aNewBillGetsTheBillTypesBizTypeTheDelegatedInspectionOrgAndTheUsersDepartment() {
        // The inspection org is QC-1, the first of the two the inspectorg lookup offers for ORG-A.
        assertEquals("[qcbd_urgentpass] {billstatus=A, billtype=qcbd_urgentpass_BT_S, org=ORG-A, materialentry=1 rows, "
                + "biztype=qcp-001, inspectorg=QC-1, applydept=DEPT-1}", script.run("show").get(0));
    }

    @Test
    void aConfigSetsItsMaterialAndAMaterialClearsTheQuantityAndSetsItsBaseUnitAndLotState() {
        // The config alone filled material M1 and unit PCS and left the quantity empty.
        assertEquals("[qcbd_urgentpass] materialentry[0] {seq=1, materialcfg=CFG-1, materialid=M1, qty=null, unit=PCS}",
                script.run("show materialentry").get(0));
        // The material set after quantity and unit logs only the lot lock. Afterwards the quantity
        // is empty and the unit is KG, not the BOX just set.
        assertEquals(Arrays.asList("[qcbd_urgentpass] lock lotnumber row 0"),
                script.run("set qty 5", "set unit 4002", "set materialid 5002"));
        assertEquals("[qcbd_urgentpass] materialentry[0] {seq=1, materialcfg=CFG-1, materialid=M2, qty=null, unit=KG, lotnumber=null}",
                script.run("show materialentry").get(0));
    }

    @Test
    void aLocationOutsideTheWarehouseIsPutBackAndAnotherWarehouseClearsIt() {
        // Warehouse 7001 offers only 7101 and 7102, so 7103 is refused and L2 stays.
        script.run("set warehouse 7001", "set location 7102", "set location 7103");
        assertEquals("[qcbd_urgentpass] location = L2", script.run("show location").get(0));
        script.run("set warehouse 7002");
        assertEquals("[qcbd_urgentpass] location = null", script.run("show location").get(0));
    }

    @Test
    void lookupsListTheDelegatedOrgsTheTypesConfigsUnitsAndLocations() {
        // Org lists all five orgs, while inspectorg lists only QC-1 and QC-2. Materialcfg lists
        // 6001 and 6003 only.
        assertEquals(Arrays.asList("[qcbd_urgentpass] client cleanFieldTips {pageId=qcbd_urgentpass-1}",
                "[qcbd_urgentpass] f7 org: 2001 ORG-A, 2002 QC-1, 2003 QC-2, 2004 QC-3, 2005 ORG-X",
                "[qcbd_urgentpass] f7 inspectorg: 2002 QC-1, 2003 QC-2",
                "[qcbd_urgentpass] f7 biztype: 1102000001 qcp-001, 1102000002 QCP_002",
                "[qcbd_urgentpass] f7 materialcfg: 6001 CFG-1, 6003 CFG-3",
                "[qcbd_urgentpass] f7 unit: 4001 PCS, 4002 BOX"),
                script.run("f7 org", "f7 inspectorg", "f7 biztype", "f7 materialcfg", "f7 unit"));
        // The location lookup needs the row's warehouse.
        script.run("set warehouse 7001");
        assertEquals(Arrays.asList("[qcbd_urgentpass] f7 location: 7101 L1, 7102 L2"), script.run("f7 location"));
    }

    @Test
    void theInspectionOrgLookupNeedsTheApplyingOrg() {
        // subList(1, 3) skips the line the org change itself logs.
        assertEquals(Arrays.asList("[qcbd_urgentpass] tip: 请选择申请组织。", "[qcbd_urgentpass] f7 inspectorg cancelled"),
                script.run("set org null", "f7 inspectorg").subList(1, 3));
    }

    @Test
    void theConfigLookupWithoutBizTypeTipsAndListsNothing() {
        // Unlike the other lookups, this one is not cancelled: it opens with no records.
        assertEquals(Arrays.asList("[qcbd_urgentpass] tip: 请选择业务类型。", "[qcbd_urgentpass] f7 materialcfg: no records"),
                script.run("set biztype null", "f7 materialcfg").subList(1, 3));
    }

    @Test
    void theLocationLookupNeedsTheRowsWarehouse() {
        // The new row has no warehouse yet.
        assertEquals(Arrays.asList("[qcbd_urgentpass] tip: 请选择当前行的仓库。", "[qcbd_urgentpass] f7 location cancelled"),
                script.run("f7 location"));
    }

    @Test
    void theUnitLookupNeedsTheRowsMaterial() {
        // Clearing the config logs nothing and leaves the row without a material.
        assertEquals(Arrays.asList("[qcbd_urgentpass] tip: 请先选择物料。", "[qcbd_urgentpass] f7 unit cancelled"),
                script.run("set materialcfg null", "f7 unit"));
    }

    @Test
    void changingTheBizTypeOfRowsAsksThenYesEmptiesTheRowsAndCancelPutsTheTypeBack() {
        String confirm = "[qcbd_urgentpass] confirm (OKCancel): 更换业务类型将清空物料分录，是否继续？";
        // With rows present, the change only asks and is not applied yet.
        assertEquals(Arrays.asList(confirm), script.run("set biztype 1102000002"));
        script.run("answer Cancel");
        assertEquals("[qcbd_urgentpass] biztype = qcp-001", script.run("show biztype").get(0));
        // Yes keeps the new type and leaves one empty row, seq 1.
        script.run("set biztype 1102000002", "answer Yes");
        assertEquals(Arrays.asList("[qcbd_urgentpass] materialentry[0] {seq=1}"), script.run("show materialentry"));
        assertEquals("[qcbd_urgentpass] biztype = QCP_002", script.run("show biztype").get(0));
    }

    @Test
    void aCopyClearsTheMaterialOfRowsWithoutConfigAndMarksEveryRowQmc() {
        // The second row gets only material 5002 ("1" is its row index) before save and copy.
        script.run("addrow materialentry", "set materialid 5002 1", "op save", "copy");
        List<String> rows = script.run("show materialentry");
        // The config row keeps its material, and the other loses material, quantity, unit, lot and
        // base unit. Both rows get srcsystem=qmc.
        assertTrue(rows.get(0).contains("materialcfg=CFG-1, materialid=M1") && rows.get(0).contains("srcsystem=qmc"), rows.get(0));
        assertEquals("[qcbd_urgentpass] materialentry[1] {seq=2, materialid=null, qty=null, unit=null, lotnumber=null, "
                + "baseunit=null, srcsystem=qmc}", rows.get(1));
    }
}
