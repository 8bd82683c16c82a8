/*
 * Tests the multilanguage repair form qcbd_multilangrepair. For each chosen entity, the form fills
 * blank names in the main table from the zh_CN row of the entity's _l table. The tests check the
 * result with sql commands, report a failing statement in errinfo_tag, and refuse a repair when no
 * entity is chosen.
 */
package kd.qmc.qcbd.formplugin.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class MultilanguageRepairePluginTest {

    private static final String REPAIR = "[qcbd_multilangrepair] ";

    private final Script script = new Script();

    @Test
    void repairFillsTheBlankNamesOfEachEntityFromItsChineseRow() throws IOException {
        // These are the KSQL scheme tables, in which record 102 has a blank name.
        script.run(KsqlToolBillPluginTest.tables());
        // Material 201 has a null name and both en_US and zh_CN rows, so it should take the
        // Chinese 螺母 rather than nut. Material 202 already has a name and keeps it.
        List<String> shown = script.run(
                "sql create table t_bd_material (fid bigint, fname varchar(80))",
                "sql create table t_bd_material_l (fpkid varchar(36), fid bigint, flocaleid varchar(10), fname varchar(80))",
                "sql insert into t_bd_material values (201, null), (202, '螺丝')",
                "sql insert into t_bd_material_l values ('m1', 201, 'en_US', 'nut'), ('m2', 201, 'zh_CN', '螺母')",
                "open qcbd_multilangrepair", "set entityobjs qcbd_ksqlscheme,bd_material", "click repair",
                "sql select fid, fname from t_qcbd_ksqlscheme", "sql select fid, fname from t_bd_material");
        assertTrue(shown.contains(REPAIR + "tip: 修复成功"), shown.toString());
        // The last three lines are the rows returned by the two selects.
        assertEquals("sql: [102, 方案二]", shown.get(shown.size() - 3));
        assertEquals("sql: [201, 螺母]", shown.get(shown.size() - 2));
        assertEquals("sql: [202, 螺丝]", shown.get(shown.size() - 1));
    }

    @Test
    void aFailingStatementIsReportedInErrinfo() {
        // No t_bd_material table is created in this test, so the repair statement fails.
        List<String> shown = script.run("open qcbd_multilangrepair", "set entityobjs bd_material", "click repair",
                "show errinfo_tag");
        assertEquals(REPAIR + "tip: 修复出错", shown.get(shown.size() - 2));
        // The database's error text is copied into errinfo_tag.
        assertTrue(shown.get(shown.size() - 1).startsWith(REPAIR + "errinfo_tag = Table \"T_BD_MATERIAL\" not found"),
                shown.get(shown.size() - 1));
    }

    @Test
    void repairWithoutAnEntityIsRefused() {
        // Repair with no entity chosen shows only a tip.
        List<String> shown = script.run("open qcbd_multilangrepair", "click repair");
        assertEquals(REPAIR + "tip: 请选择需要修复的实体。", shown.get(shown.size() - 1));
    }
}
