/*
 * Tests the KSQL scheme bill form qcbd_ksqlscheme, whose field grid holds one row for each field
 * of each level of the chosen entity. The tests check that choosing the entity fills the grid,
 * that the exportfiled operation rebuilds it and keeps the ticks, that saving ticks the id row of
 * every level that has a ticked field, and that clearing the entity is refused. The rows helper
 * reduces each printed grid line to a short string so the assertions stay readable.
 */
package kd.qmc.qcbd.formplugin.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class KsqlSchemeBillPluginTest {

    private static final String SCHEME = "[qcbd_ksqlscheme] ";

    private final Script script = new Script();

    /** The rows of the field grid as "level caption key ticked". */
    private List<String> rows() {
        // The list returned by run is changed in place by replaceAll below.
        List<String> shown = script.run("show entryentity");
        // The regex captures the values of identification, srcfieldtagname and srcfieldtag, each
        // up to the next comma or brace. The lambda then appends whether the original line
        // contains select=true. For example, a row with identification=entryentity,
        // srcfieldtagname=id, srcfieldtag=id and no tick becomes "entryentity id id false".
        shown.replaceAll(line -> line.replaceAll(".*identification=([^,}]*), srcfieldtagname=([^,}]*), "
                + "srcfieldtag=([^,}]*).*", "$1 $2 $3 ") + line.contains("select=true"));
        return shown;
    }

    @Test
    void choosingTheEntityListsEveryFieldOfEveryLevel() {
        script.run("open qcbd_ksqlscheme", "set entryobject qcbd_ksqlscheme");
        List<String> rows = rows();
        // The indexes used below put the header level at rows 0 to 12 and entryentity at rows 13
        // to 17.
        assertEquals(18, rows.size());
        assertEquals("qcbd_ksqlscheme id id false", rows.get(0));
        assertEquals("qcbd_ksqlscheme 名称 name false", rows.get(2));
        assertEquals("entryentity id id false", rows.get(13));
        assertEquals("entryentity 实体标识 identification false", rows.get(17));
    }

    @Test
    void exportfiledRebuildsTheFieldsKeepingTheTicks() {
        // Row 2 is the header's name field and row 15 is the entry's srcfieldtagname field.
        script.run("open qcbd_ksqlscheme", "set entryobject qcbd_ksqlscheme", "set select true 2",
                "set select true 15", "op exportfiled");
        List<String> rows = rows();
        assertEquals(18, rows.size());
        assertEquals("qcbd_ksqlscheme 名称 name true", rows.get(2));
        assertEquals("entryentity 字段名称 srcfieldtagname true", rows.get(15));
        // The untouched number row stays unticked after the rebuild.
        assertEquals("qcbd_ksqlscheme 编码 number false", rows.get(1));
    }

    @Test
    void saveTicksTheIdRowOfTheLevelsWithATickedField() {
        script.run("open qcbd_ksqlscheme", "set number S09", "set entryobject qcbd_ksqlscheme", "set select true 2",
                "op save");
        List<String> rows = rows();
        assertEquals("qcbd_ksqlscheme id id true", rows.get(0));
        // No field of entryentity was ticked, so its id row stays unticked.
        assertEquals("entryentity id id false", rows.get(13));
        // a caption that both levels have ticks both id rows
        script.run("open qcbd_ksqlscheme", "set number S10", "set entryobject test_samecaption", "set select true 1",
                "set select true 3", "op save");
        // In test_samecaption, the id rows sit at indexes 0 and 2. Rows 1 and 3 are the two
        // same-caption fields ticked above.
        rows = rows();
        assertEquals("test_samecaption id id true", rows.get(0));
        assertEquals("entryentity id id true", rows.get(2));
    }

    @Test
    void clearingTheEntityIsRefusedAndEmptiesTheFields() {
        List<String> shown = script.run("open qcbd_ksqlscheme", "set entryobject qcbd_ksqlscheme",
                "set entryobject null");
        // The error is shown and the grid is also left empty.
        assertTrue(shown.contains(SCHEME + "error: 请选择主实体对象。"), shown.toString());
        assertTrue(rows().isEmpty());
    }
}
