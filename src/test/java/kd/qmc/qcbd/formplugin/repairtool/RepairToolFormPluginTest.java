/*
 * Tests the repair guide form qcbd_repairtool, a wizard whose tab pages each run a repair with op
 * datarepair. The done state of each topic is kept as attribute rows of system config record 1102,
 * which status() reads back. guide() loads repairtool-data.json, opens the form and switches to a
 * tab before running the commands. The tests cover the lookups, validation, successful and failing
 * repairs, the status rows, and the rule that next and previous wait until the topic is done and
 * no repair is running.
 */
package kd.qmc.qcbd.formplugin.repairtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class RepairToolFormPluginTest {

    /**
     * Every line the guide prints starts with this prefix.
     */
    private static final String G = "[qcbd_repairtool] ";

    private final Script script = new Script();

    /** The guide opened on a tab page, then the commands. */
    private List<String> guide(String tab, String... commands) {
        script.run("data repairtool-data.json", "open qcbd_repairtool", "tab guidecontent " + tab);
        return script.run(commands);
    }

    private String status(String attrkey) {
        // Opens config record 1102, finds the grid line for the given attrkey and extracts its
        // attrvalue word. It returns "none" when no such line exists.
        return script.run("open qcbd_sysconfig 1102", "show entryentity").stream().filter(l -> l.contains("attrkey=" + attrkey + ","))
                .map(l -> l.replaceAll(".*attrvalue=(\\w+).*", "$1")).findFirst().orElse("none");
    }

    @Test
    void openingAddsTheMissingStatusRowsAndListsTheSchemeBusinessTypes() {
        List<String> shown = script.run("open qcbd_repairtool");
        // Opening offers the business types A, B and C for the scheme repair.
        assertTrue(shown.contains(G + "combo biztype_combo: [A=来料检验(A), B=生产检验(B), C=库存检验(C)]"), shown.toString());
        List<String> rows = script.run("open qcbd_sysconfig 1102", "show entryentity");
        // Opening adds any missing status rows, giving six rows.
        assertEquals(6, rows.size());
        assertTrue(rows.get(5).matches(".*attrkey=insppro_biztype_updata, attrvalue=1, seq=4, attrkeycaption=检验方案-业务类型字段.*"), rows.get(5));
        script.run("open qcbd_repairtool");
        // Opening the form again adds no duplicate rows.
        assertEquals(6, script.run("open qcbd_sysconfig 1102", "show entryentity").size());
    }

    @Test
    void lookupsListTheirOwnRecords() {
        List<String> shown = guide("tabpageap3", "f7 entity", "f7 biztype", "f7 entryobjectid");
        // On tab 3, the entity lookup leaves out _ext entities and bos_billtype.
        assertTrue(shown.get(0).contains("qcp_inspecpbill qcp_inspecpbill") && !shown.get(0).contains("_ext")
                && !shown.get(0).contains("bos_billtype"), shown.get(0));
        assertEquals(G + "f7 biztype: 501 QB_01, 502 QB_02", shown.get(1));
        // On tab 3, the entryobjectid lookup does include _ext entities.
        assertTrue(shown.get(2).contains("qcp_inspecpbill qcp_inspecpbill, qcp_inspecpbill_ext"), shown.get(2));
        // On tab 1, the same lookup offers only bos_billtype.
        assertEquals(Arrays.asList(G + "f7 entryobjectid: bos_billtype bos_billtype"), script.run("tab guidecontent tabpageap1", "f7 entryobjectid"));
    }

    @Test
    void schemeBusinessTypeLookupNeedsTheOldType() {
        // Without an old business type, the scheme type lookup is refused and cancelled.
        assertEquals(Arrays.asList(G + "tip: 请选择检验业务类型。", G + "f7 biztype_pro cancelled"), guide("tabpageap4", "f7 biztype_pro"));
    }

    @Test
    void schemeRepairMapsTheOldTypeAndTheLookupThenOffersOnlyTheMappedType() {
        // Maps old type A to QB_02. After that the lookup offers only 502, scheme 1201 takes QB_02
        // and scheme 1202 stays empty.
        List<String> shown = guide("tabpageap4", "set biztype_combo A", "f7 biztype_pro", "set biztype_pro QB_02", "op datarepair",
                "f7 biztype_pro", "open qcbd_inspectpro 1201", "show biztypeid", "open qcbd_inspectpro 1202", "show biztypeid");
        assertEquals(G + "f7 biztype_pro: 501 QB_01, 502 QB_02", shown.get(0));
        assertTrue(shown.contains(G + "success: 执行成功。"), shown.toString());
        assertTrue(shown.contains(G + "f7 biztype_pro: 502 QB_02"), shown.toString());
        assertEquals("[qcbd_inspectpro] biztypeid = QB_02", shown.get(shown.indexOf("[qcbd_inspectpro] opened 1202") - 1));
        assertEquals("[qcbd_inspectpro] biztypeid = null", shown.get(shown.size() - 1));
        // A successful repair marks the topic done with 1.
        assertEquals("1", status("insppro_biztype_updata"));
    }

    @Test
    void pickedDataFillTheTagAndOnlyTheyAreRepaired() {
        // Row 1 of the lookup is picked. After the repair, bill 1001 stays empty and bill 1002
        // takes TT-01.
        List<String> shown = guide("tabpageap3", "set isbyfixbill true", "set entryobjectid qcp_inspecpbill", "click selectdata",
                "row entryentity 1", "click btnok", "show dataid", "op datarepair", "open qcp_inspecpbill 1001", "show transactype",
                "open qcp_inspecpbill 1002", "show transactype");
        assertTrue(shown.contains(G + "show form qcbd_selectdata Modal {\"entityid\":\"qcp_inspecpbill\"}"), shown.toString());
        // The tag shows a summary text rather than the picked ids.
        assertTrue(shown.contains(G + "dataid = selected part data"), shown.toString());
        assertTrue(shown.contains(G + "success: 执行成功。"), shown.toString());
        assertEquals("[qcp_inspecpbill] transactype = null", shown.get(shown.indexOf("[qcp_inspecpbill] opened 1002") - 1));
        assertEquals("[qcp_inspecpbill] transactype = TT-01", shown.get(shown.size() - 1));
    }

    @Test
    void choosingDataNeedsAnEntityObject() {
        assertEquals(Arrays.asList(G + "tip: 请选择实体对象。"), guide("tabpageap3", "click selectdata"));
    }

    @Test
    void repairByPickedDataNeedsData() {
        // Repair by picked data needs a dataid, so without one the operation is cancelled.
        assertEquals(Arrays.asList(G + "tip: 请选择数据。", G + "operation datarepair cancelled"),
                guide("tabpageap", "set isbyfixbill true", "op datarepair"));
    }

    @Test
    void validationShowsTheTasksReason() {
        // opened, the guide is on its first page
        assertEquals(Arrays.asList(G + "error: 校验未通过：请选择实体。", G + "click btnvaliddata cancelled"),
                script.run("data repairtool-data.json", "open qcbd_repairtool", "click btnvaliddata").subList(3, 5));
        // With an entity and type set, validation fails because nothing needs repair.
        assertEquals(Arrays.asList(G + "error: 校验未通过：没有需要修复的数据。", G + "click btnvaliddata cancelled"),
                script.run("set entity qcbd_inspectpro", "set biztype QB_01", "click btnvaliddata"));
    }

    @Test
    void businessTypeBillTypeAndMaterialInfoRepairs() {
        // Runs the repairs on tabs tabpageap, tabpageap1, tabpageap4 and tabpageap2, in that
        // order.
        guide("tabpageap", "set entity qcp_inspecpbill", "set biztype QB_01", "op datarepair", "tab guidecontent tabpageap1",
                "op datarepair", "tab guidecontent tabpageap4", "set biztype_combo A", "set biztype_pro QB_01", "op datarepair",
                "tab guidecontent tabpageap2", "op datarepair");
        List<String> billTypeRows = script.run("open bos_billtype 701", "show entryentity");
        // Bill type 701 gains a second row with type 501 marked as default.
        assertTrue(billTypeRows.size() == 2 && billTypeRows.get(1).contains("{biztype=501, isdefault=true"), billTypeRows.toString());
        List<String> rows = script.run("open bd_inspect_cfg 801", "show entryentity");
        // Row 1 of config 801 takes 501 and row 2 keeps QB_02.
        assertTrue(rows.get(1).endsWith("inspecttype=501}") && rows.get(2).contains("inspecttype=QB_02"), rows.toString());
        assertEquals("1", status("bd_inspect_cfg_updata"));
    }

    @Test
    void aFailedRepairShowsItsErrorAndMarksTheTopicNotDone() {
        List<String> shown = guide("tabpageap", "op datarepair");
        // The repair's message arrives with its own "error:" prefix, and the topic is marked not
        // done with 0.
        assertEquals(G + "error: error:请选择实体。", shown.get(shown.size() - 1));
        assertEquals("0", status("biztype_updata"));
    }

    @Test
    void nextAndPreviousWaitForTheTopicToBeDone() {
        // tag_no marks the topic not done, so the next click is cancelled.
        assertEquals(Arrays.asList(G + "operation tag_no: success", G + "error: 点击数据修复按钮，完成修复后方可点击上一步或下一步按钮。",
                G + "click btnnext cancelled"), guide("tabpageap1", "op tag_no", "click btnnext"));
        // tag_yes lets the guide move on to tabpageap2 and back.
        assertEquals(Arrays.asList(G + "operation tag_yes: success", G + "tab guidecontent: tabpageap2", G + "tab guidecontent: tabpageap1"),
                script.run("op tag_yes", "click btnnext", "click btnprev"));
    }

    @Test
    void aRunningRepairBlocksNextAndPrevious() {
        // This data file marks a repair as running, so moving between pages is refused.
        script.run("data repairtool-running.json");
        assertEquals(Arrays.asList(G + "error: 数据修复中，请稍后再试。", G + "click btnprev cancelled"), guide("tabpageap3", "click btnprev"));
    }
}
