/*
 * Tests the KSQL tool form qcbd_ksqltool, which writes the records of a scheme's entity out as
 * KSQL delete-and-insert scripts. tables() reads runner commands from a resource file that create
 * and fill the scheme tables. tool() runs those commands, loads the scheme data, sets an accepted
 * tenant, opens the form, picks scheme S01 and then runs the test's commands. text() pulls the
 * generated script out of the printed ksqltext line. The tests cover picking a scheme, opening the
 * lookup, list and translator, exporting whole records in the default mode and mode B, exporting
 * typed table fields, and the refusals.
 */
package kd.qmc.qcbd.formplugin.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class KsqlToolBillPluginTest {

    /**
     * Every line the tool form prints starts with this prefix.
     */
    private static final String TOOL = "[qcbd_ksqltool] ";

    private final Script script = new Script();

    /** The runner lines that create and fill the KSQL scheme's tables. */
    static String[] tables() throws IOException {
        // The path is relative, so it resolves against the working directory, which must be the
        // project root. MultilanguageRepairePluginTest also uses this package-private helper.
        return Files.readAllLines(Paths.get("src/test/resources/ksql-tables.txt")).toArray(new String[0]);
    }

    /** The tool open in a listed tenant, scheme S01 picked, then the commands. */
    private List<String> tool(String... commands) throws IOException {
        script.run(tables());
        // tenant=baseline_a is accepted here, while tenant_other is refused in
        // aTenantOutsideTheListIsRefusedAndNothingRuns.
        script.run("data ksql-schemes.json", "context tenant=baseline_a", "open qcbd_ksqltool", "set ksqlschemeid S01");
        return script.run(commands);
    }

    private static String text(List<String> shown) {
        // Finds the first line that starts with the ksqltext header and returns everything after
        // the header and its newline.
        return shown.stream().filter(l -> l.startsWith(TOOL + "ksqltext:\n")).findFirst().orElse("")
                .substring((TOOL + "ksqltext:\n").length());
    }

    @Test
    void pickingASchemeSetsItsEntityWithItsTablesAndRoute() {
        List<String> shown = script.run("data ksql-schemes.json", "open qcbd_ksqltool", "set ksqlschemeid S01",
                "show entryobjectid", "show database");
        // The table combo lists the scheme's main table, entry table and _l table.
        assertTrue(shown.contains(TOOL + "combo tablename: [t_qcbd_ksqlscheme=t_qcbd_ksqlscheme, "
                + "t_qcbd_ksqlschemeentry=t_qcbd_ksqlschemeentry, t_qcbd_ksqlscheme_l=t_qcbd_ksqlscheme_l]"), shown.toString());
        // The last two lines are the outputs of the two show commands.
        assertEquals(TOOL + "entryobjectid = qcbd_ksqlscheme", shown.get(shown.size() - 2));
        assertEquals(TOOL + "database = qmc", shown.get(shown.size() - 1));
    }

    @Test
    void selectdataPutsTheIdsPickedInTheLookupIntoDataid() throws IOException {
        // selectall followed by btnok passes every id in the lookup back to the tool.
        List<String> shown = tool("click selectdata", "click selectall", "click btnok", "show dataid");
        assertTrue(shown.contains(TOOL + "show form qcbd_selectdata Modal {\"entityid\":\"qcbd_ksqlscheme\"}"), shown.toString());
        assertTrue(shown.contains("[qcbd_selectdata] closed"), shown.toString());
        // The ids keep the lookup's row order: 102, then 101, then 103.
        assertEquals(TOOL + "dataid = 102,101,103", shown.get(shown.size() - 1));
    }

    @Test
    void lookbillOpensTheEntityListOfThePickedIds() throws IOException {
        List<String> shown = tool("set dataid 101,102", "click lookbill");
        // Setting dataid to 101,102 opens the entity list with those two records.
        assertTrue(shown.contains("[qcbd_ksqlscheme list] opened: 2 rows"), shown.toString());
    }

    @Test
    void translateOpensTheKsqlTranslator() throws IOException {
        List<String> shown = tool("click translate");
        assertTrue(shown.contains("[bos_frame_ksqltrans] opened"), shown.toString());
    }

    @Test
    void oneksqlWritesTheRecordsRowsAsDeleteAndInsertWithThePresetsAndOffersTheFile() throws IOException {
        // Setting downloadsqlfile to true makes the tool also offer the script as a file. The open
        // url line for that file is printed last.
        List<String> shown = tool("set dataid 101", "set downloadsqlfile true", "click oneksql");
        String sql = text(shown);
        // Each table gets a header comment and then a DELETE by key followed by an INSERT. The
        // main table comes first and the script is closed by "-- End".
        assertTrue(sql.startsWith("-- Begin S01\n-- KSQL导出方案\n"
                + " DELETE FROM T_QCBD_KSQLSCHEME WHERE FID = 101;\n"
                + " INSERT INTO T_QCBD_KSQLSCHEME (FID,FNUMBER,FNAME,FCREATETIME,FCREATORID) VALUES "
                + "(101,'S01','方案一',{ts'2025-01-01 00:00:00'},9);\n\n-- 字段\n"), sql);
        // Entry rows are keyed on FENTRYID, not on FID.
        assertTrue(sql.contains(" DELETE FROM T_QCBD_KSQLSCHEMEENTRY WHERE FENTRYID = 1002;\n"
                + " INSERT INTO T_QCBD_KSQLSCHEMEENTRY (FID,FENTRYID,FSRCFIELDTAG) VALUES (101,1002,'number');\n"), sql);
        // The multilanguage table is keyed on the string FPKID, so its value is quoted.
        assertTrue(sql.endsWith("-- KSQL导出方案_多语言表\n DELETE FROM T_QCBD_KSQLSCHEME_L WHERE FPKID = 'l101';\n"
                + " INSERT INTO T_QCBD_KSQLSCHEME_L (FPKID,FID,FLOCALEID,FNAME) VALUES ('l101',101,'zh_CN','方案一');\n\n-- End"), sql);
        // Removing the open url prefix leaves a file URI. The file name is the entity number plus
        // 14 digits and .sql.
        String url = shown.get(shown.size() - 1).substring((TOOL + "open url ").length());
        assertTrue(url.matches(".*/qcbd_ksqlscheme_\\d{14}\\.sql"), url);
        // The file holds exactly the shown script, read back as UTF-8.
        assertEquals(sql, new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8));
    }

    @Test
    void oneksqlInModeBInsertsWhereTheKeyIsMissingTheMainTableLast() throws IOException {
        // Mode B wraps each INSERT in an IF NOT EXISTS check on the key instead of deleting first.
        String sql = text(tool("set dataid 102", "set generationtype B", "click oneksql"));
        assertTrue(sql.contains(" IF NOT EXISTS ( SELECT 1 FROM T_QCBD_KSQLSCHEME_L WHERE FPKID = 'l102e' )\n"
                + " INSERT INTO T_QCBD_KSQLSCHEME_L (FPKID,FID,FLOCALEID,FNAME) VALUES ('l102e',102,'en_US','Two');\n"), sql);
        // Record 102's main-table name is a single space, the same blank that
        // MultilanguageRepairePluginTest fills.
        assertTrue(sql.endsWith("-- KSQL导出方案\n IF NOT EXISTS ( SELECT 1 FROM T_QCBD_KSQLSCHEME WHERE FID = 102 )\n"
                + " INSERT INTO T_QCBD_KSQLSCHEME (FID,FNUMBER,FNAME,FCREATETIME,FCREATORID) VALUES "
                + "(102,'S02',' ',{ts'2025-01-01 00:00:00'},9);\n\n-- End"), sql);
    }

    @Test
    void ksqlWritesTheTypedTableFieldsAndCondition() throws IOException {
        // Here the tool uses the typed table, field list, condition and order. The filedescribe
        // text becomes the leading comment line.
        String sql = text(tool("set tablename t_qcbd_ksqlscheme", "set manualfield fid,fnumber,fcreatetime",
                "set condition fid in (101, 102)", "set orderby fid", "set filedescribe two schemes", "click ksql"));
        // Table and column names keep the lower case they were typed in, unlike the upper-case
        // names produced by oneksql.
        assertEquals("-- two schemes\n"
                + "DELETE FROM t_qcbd_ksqlscheme WHERE fid = 101;\n"
                + "INSERT INTO t_qcbd_ksqlscheme (fid,fnumber,fcreatetime) VALUES (101,'S01',{ts'2024-01-02  10:00:00'});\n"
                + "DELETE FROM t_qcbd_ksqlscheme WHERE fid = 102;\n"
                + "INSERT INTO t_qcbd_ksqlscheme (fid,fnumber,fcreatetime) VALUES (102,'S02',{ts'2024-01-03  10:00:00'});\n", sql);
    }

    @Test
    void aTenantOutsideTheListIsRefusedAndNothingRuns() {
        List<String> shown = script.run("data ksql-schemes.json", "context tenant=tenant_other", "open qcbd_ksqltool",
                "set ksqlschemeid S01", "click selectdata");
        // The error comes first, and then the selectdata click is cancelled.
        assertEquals(TOOL + "error: 当前环境无权限。", shown.get(shown.size() - 2));
        assertEquals(TOOL + "click selectdata cancelled", shown.get(shown.size() - 1));
    }

    @Test
    void selectdataWithoutAnEntityIsRefused() throws IOException {
        // Clearing the entity set by the scheme leads to a tip instead of opening the lookup.
        List<String> shown = tool("set entryobjectid null", "click selectdata");
        assertEquals(TOOL + "tip: 请选择实体对象。", shown.get(shown.size() - 1));
    }

    @Test
    void oneksqlWithoutDataIsRefused() throws IOException {
        List<String> shown = tool("click oneksql");
        // No dataid is set, so there is nothing to export.
        assertEquals(TOOL + "tip: 请选择数据。", shown.get(shown.size() - 1));
    }

    @Test
    void ksqlWithoutTheKeyColumnIsRefused() throws IOException {
        // The field list lacks the key column fid.
        List<String> shown = tool("set tablename t_qcbd_ksqlscheme", "set manualfield fnumber",
                "set condition fid in (101)", "click ksql");
        assertEquals(TOOL + "tip: 请在字段中添加主键id。", shown.get(shown.size() - 1));
        // No script line is printed when the request is refused.
        assertFalse(shown.stream().anyMatch(l -> l.startsWith(TOOL + "ksqltext")));
    }
}
