/*
 * Checks the stock inspection scheme form under user 11 and org 100. The data source sets the
 * filter grid columns, the split reasons and the must-input fields. Save keeps the filter rows as
 * JSON and refuses field-to-field compares and department values. Auto execution makes requests,
 * and Yes opens their list.
 */
package kd.qmc.qcbd.formplugin.basedata.invinspectschem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class InvInpsectSchemPluginTest {

    private static final String FORM = "[qcbd_invimpschem] ";

    private final Script script = new Script();

    @BeforeEach
    void data() {
        // Sets the current user and org that new schemes and the org lookups work from.
        script.run("data inspectpro-data.json", "context user=11 org=100");
    }

    @Test
    void aNewSchemeUsesItsOrg() {
        script.run("open qcbd_invimpschem");
        // A new scheme takes the context org 100, shown as ORG-INV.
        assertEquals(Arrays.asList(FORM + "useorg = ORG-INV"), script.run("show useorg"));
    }

    @Test
    void theDataSourceSetsTheFilterGridTheSplitReasonsAndTheMandatoryFields() {
        List<String> shown = script.run("open qcbd_invimpschem", "set datasource A");
        // Source A gives the filter grid these sixteen columns.
        assertTrue(shown.contains(FORM + "filter grid filtergridap: columns org.number, org.name, material.number, "
            + "material.name, warehouse.number, warehouse.name, location.number, location.name, lotnum, owner.number, "
            + "owner.name, keeper.number, keeper.name, invstatus, invtype, biztime"), shown.toString());
        assertTrue(shown.contains(FORM + "must input firstinspectdate"), shown.toString());
        script.run("addrow entryentity");
        shown = script.run("set datasource B", "show entryentity");
        // Source B offers two split reasons and lets inspectnumstyle be empty. The last shown line
        // is not a row, so the row added before is dropped.
        assertTrue(shown.contains(FORM + "combo splitreason: [quaorg=质检组织, material=物料]")
            && shown.contains(FORM + "may leave empty inspectnumstyle") && !shown.get(shown.size() - 1).contains("entryentity"),
            shown.toString());
        // First inspection date C makes setdate must-input.
        assertEquals(Arrays.asList(FORM + "must input setdate"), script.run("set firstinspectdate C"));
    }

    @Test
    void aRepeatedSplitReasonIsTold() {
        script.run("open qcbd_invimpschem", "addrow entryentity", "addrow entryentity", "set splitreason warehouse 0");
        // Row index 1 repeating row 0's reason is reported as row 2.
        assertEquals(Arrays.asList(FORM + "tip: 分录第2行，检验申请分单依据不可重复。"), script.run("set splitreason warehouse 1"));
    }

    @Test
    void theApplyingOrgGivesTheInspectionOrgAndTheLookupsKeepToPermittedOrgs() {
        script.run("open qcbd_invimpschem");
        // Applying org 100 fills inspection org ORG-QC.
        assertEquals(Arrays.asList(FORM + "quaorg = ORG-QC"), script.run("set applyorg 100", "show quaorg"));
        // Each lookup offers one record: org 100 and material 801.
        assertEquals(Arrays.asList(FORM + "f7 quaorg: 100 ORG-INV", FORM + "f7 materialsel: 801 M001"),
            script.run("f7 quaorg", "f7 materialsel"));
    }

    @Test
    void saveKeepsTheDataRangeAsJson() {
        script.run("open qcbd_invimpschem", "set datasource A", "filterrow filtergridap material.number EQUAL M001");
        // data source A made both fields must-input
        assertEquals(Arrays.asList(FORM + "operation save failed: 请填写“firstinspectdate”；请填写“inspectnumstyle”"),
            script.run("op save"));
        assertEquals(FORM + "operation save: success",
            script.run("set firstinspectdate B", "set inspectnumstyle A", "op save").get(1));
        // EQUAL is stored as "=" and the value as a one-item array inside filterRow.
        assertEquals(Arrays.asList(FORM + "filterstring_tag = {\"filterRow\":[{\"compareType\":\"=\","
            + "\"fieldName\":\"material.number\",\"value\":[\"M001\"]}]}"), script.run("show filterstring_tag"));
    }

    @Test
    void saveRefusesAFieldToFieldCompare() {
        script.run("open qcbd_invimpschem", "set datasource A", "filterrow filtergridap warehouse.number FIELD_EQUAL WH-1");
        // The field-equal compare cancels save with an error.
        assertEquals(Arrays.asList(FORM + "error: 请重新设置数据范围，不支持字段等于、字段不等于、字段大于、字段大于等于。",
            FORM + "operation save cancelled"), script.run("op save"));
    }

    @Test
    void saveRefusesADepartmentCompare() {
        script.run("open qcbd_invimpschem", "set datasource A", "filterrow filtergridap org.number CURRENTUSERDEPT");
        // CURRENTUSERDEPT as a value is refused in the first printed line.
        assertEquals(FORM + "error: 数据范围的条件字段值不支持：我负责的部门、我负责的部门以及下级、我的部门、我的部门以及下级。",
            script.run("op save").get(0));
    }

    @Test
    void autoexecMakesARequestForEachWarehouseAndYesShowsThem() {
        script.run("open qcbd_invimpschem 1201");
        assertEquals(Arrays.asList(FORM + "operation autoexec: success",
            FORM + "confirm (OKCancel): 已生成2张库存请检单，请点击确认，跳转至库存请检单列表查看。"),
            script.run("op autoexec"));
        List<String> shown = script.run("answer Yes", "show");
        assertEquals("[qcbd_invinspectapply list] opened: 2 rows", shown.get(1));
        // Both requests are under ORG-QC; the first has one material row and the second has two.
        assertTrue(shown.get(2).contains("inspecorg=ORG-QC, invimpschem=IS-1, materialentry=1 rows")
            && shown.get(3).contains("materialentry=2 rows"), shown.toString());
    }

    @Test
    void autoexecWithNothingInRangeTellsItFailed() {
        script.run("open qcbd_invimpschem 1201", "filterrow filtergridap material.number EQUAL M009", "op save");
        // A range that matches nothing still lets autoexec succeed, but it prints a failure tip
        // and refreshes the form.
        assertEquals(Arrays.asList(FORM + "operation autoexec: success", FORM + "tip: 生成库存请检单失败，请查看执行日志获取详细信息。",
            FORM + "operation refresh: success"), script.run("op autoexec"));
    }
}
