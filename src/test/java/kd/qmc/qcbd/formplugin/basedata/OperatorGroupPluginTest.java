/*
 * Drives the quality business group form and list through a Script and compares the lines each
 * command prints with expected strings. Form cases load qualityorg-data.json and cover three
 * behaviours: department and position following the chosen operator, referenced rows refusing
 * operator changes and picks, and referenced rows refusing deletion. List cases cover the two
 * migration buttons and the use-org filter.
 */
package kd.qmc.qcbd.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/**
 * The quality business group: its form (operator fill-in, reference checks) and list (migrations).
 * Row 2101 is referenced by a purchase business person, row 2102 by a purchase order.
 */
class OperatorGroupPluginTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts from a fresh Script.
     * Later run calls in a test act on whatever form or list the earlier calls opened.
     */
    private final Script script = new Script();

    @Test
    void choosingAnOperatorFillsDepartmentAndPositionAndClearingClearsThem() {
        script.run("data qualityorg-data.json", "open qcbd_qualityorg 2001", "set operator null 2");
        // subList(2, 3) keeps only the third shown row, record 2103. Clearing its operator also
        // clears dpt and position.
        assertEquals(Arrays.asList("[qcbd_qualityorg] entryentity[2] {id=2103, operator=null, seq=3, dpt=null, "
                + "position=null, operatorname=null, operatornumber=null}"), script.run("show entryentity").subList(2, 3));
        script.run("set operator U01 2");
        // U01 fills dpt D01 and its position. operatorname and operatornumber stay null.
        assertEquals(Arrays.asList("[qcbd_qualityorg] entryentity[2] {id=2103, operator=U01, seq=3, dpt=D01, "
                + "position=检验员, operatorname=null, operatornumber=null}"), script.run("show entryentity").subList(2, 3));
        // on a new group, whose rows have the key 0 until saved
        script.run("open qcbd_qualityorg", "addrow entryentity", "set operator U01 0", "set operator U02 0");
        // The second pick overwrites what U01 filled in, so row 0 shows U02's department and
        // position.
        assertTrue(script.run("show entryentity").get(0).contains("operator=U02, dpt=D02, position=质检主管"));
        // After save, get(1) is the row line. The regex checks that it now ends with a numeric id
        // and that dpt and position are empty again.
        assertTrue(script.run("set operator null 0", "op save", "show entryentity").get(1).matches(".*dpt=null, position=null.*, id=\\d+}"));
    }

    @Test
    void operatorOfAReferencedRowCannotBeChangedNorPicked() {
        script.run("data qualityorg-data.json", "open qcbd_qualityorg 2001");
        // Row index 0 appears as row 1 in the message, and the change is refused as an error.
        assertEquals(Arrays.asList("[qcbd_qualityorg] error: 第1行业务员存在引用，不允许修改。"),
                script.run("set operator U02 0"));
        // The lookup on the same row gives the same text as a tip and is cancelled before any
        // picker opens.
        assertEquals(Arrays.asList("[qcbd_qualityorg] tip: 第1行业务员存在引用，不允许修改。",
                "[qcbd_qualityorg] f7 operator cancelled"), script.run("f7 operator 0"));
    }

    @Test
    void referencedRowsAreNotDeleted() {
        script.run("data qualityorg-data.json", "open qcbd_qualityorg 2001", "row entryentity 1");
        // Row index 1, shown as [2], is refused and the whole deleteentry operation is cancelled.
        assertEquals(Arrays.asList("[qcbd_qualityorg] error: 第[2]行分录存在引用，无法删除。",
                "[qcbd_qualityorg] operation deleteentry cancelled"), script.run("op deleteentry"));
        // a purchase business person's reference does not keep a row
        script.run("row entryentity 0", "op deleteentry");
        // Row 0 is deleted, so three rows drop to two.
        assertEquals(2, script.run("show entryentity").size());
    }

    @Test
    void standardMigrationMigratesTheAuditedGroupOnly() {
        script.run("data qualityorg-data.json", "list qcbd_qualityorg", "select 2001,2002,2003");
        // Of the three selected groups only QG01 migrates: QG02 is already migrated and QG03 is
        // unaudited, giving 1 success and 2 failures.
        assertEquals(Arrays.asList("[qcbd_qualityorg list] tip: 数据迁移成功条数：1；失败条数：2。\nQG01：迁移成功。\n"
                + "QG02：当前数据已迁移，请勿重复迁移。\nQG03：当前数据未审核，不允许迁移。"),
                script.run("item toolbarap standardmigration").subList(1, 2));
        // get(1) is the single migrated group, which carries all three rows of 2001.
        List<String> groups = script.run("list bd_operatorgroup", "show");
        assertEquals(2, groups.size());
        assertTrue(groups.get(1).contains("number=QG01") && groups.get(1).contains("entryentity=3 rows"), groups.toString());
        List<String> rows = script.run("open qcbd_qualityorg 2001", "show entryentity");
        // After migration, the third row of group 2001 holds srcentryid 100005.
        assertTrue(rows.get(2).contains("srcentryid=100005"), rows.toString());
    }

    @Test
    void secondMigrationCopiesTheMappedFieldsOntoMigratedGroups() {
        // The first selection and standard migration prepare QG01. The second selection then adds
        // QG03, which has never been migrated.
        script.run("data qualityorg-data.json", "list qcbd_qualityorg", "select 2001",
                "item toolbarap standardmigration", "select 2001,2003");
        // QG03 lacks a standard migration, so the second migration refuses it: 1 success and 1
        // failure.
        assertEquals(Arrays.asList("[qcbd_qualityorg list] tip: 数据迁移成功条数：1；失败条数：1。\nQG01：迁移成功。\n"
                + "QG03：请先进行标准字段迁移再进行二开字段迁移。"), script.run("item toolbarap secondmigration").subList(1, 2));
        // The migrated group's description now holds a value copied over from the quality group.
        assertTrue(script.run("list bd_operatorgroup", "show").get(1).contains("description=来料检验组"));
    }

    @Test
    void secondMigrationWithABadMappingFails() {
        // With bad-migration-map.json also loaded, the run fails as a whole with one message and
        // no per-group lines.
        script.run("data qualityorg-data.json", "data bad-migration-map.json", "list qcbd_qualityorg", "select 2001");
        assertEquals(Arrays.asList("[qcbd_qualityorg list] tip: 数据迁移失败，映射关系配置不正确。"),
                script.run("item toolbarap secondmigration").subList(1, 2));
    }

    @Test
    void useOrgFilterClearsTheControlCache() {
        script.run("data qualityorg-data.json", "list qcbd_qualityorg");
        // The cleared cache key joins the form id and the org id: qcbd_qualityorg followed by 100.
        assertEquals(Arrays.asList("[host] cache basedatafilter cleared: qcbd_qualityorg100"),
                script.run("filter useorg.id 100"));
        // Without a value nothing is cleared and no line is printed.
        assertEquals(Arrays.asList(), script.run("filter useorg.id"));
    }
}
