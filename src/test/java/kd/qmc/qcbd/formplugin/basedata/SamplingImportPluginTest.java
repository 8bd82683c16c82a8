/*
 * Imports sampscheme-import.json into the sampling scheme form, which prints one line per bill.
 * The test then opens the saved schemes by id to check their rows, and checks that a row failing a
 * check refuses its bill with that check's message.
 */
package kd.qmc.qcbd.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.qmc.qcbd.formplugin.Script;

class SamplingImportPluginTest {

    private final Script script = new Script();

    /**
     * Opens a new scheme form, imports the shared file and returns every printed line.
     */
    private List<String> importSchemes() {
        return script.run("open qcbd_sampscheme", "import sampscheme-import.json");
    }

    /** GB_2828 and ZERO_AQL replace the rows by their tables; the other types have their rows fixed up. */
    @Test
    void schemesAreSavedWithTheirTableRowsOrFixedUpRows() {
        List<String> shown = importSchemes();
        assertTrue(shown.contains("[qcbd_sampscheme] import bill 1: saved 100001"), shown.toString());
        shown = script.run("open qcbd_sampscheme 100001", "show", "show receiveinfoentity");
        // Bill 100001 is saved with 15 rows, and zeroaqlvalue stays empty.
        assertTrue(shown.get(1).contains("receiveinfoentity=15 rows") && shown.get(1).contains("zeroaqlvalue=null"), shown.get(1));
        assertTrue(shown.get(2).contains("batchinitialvalue=2, batchcutoffvalue=8, samplingsizecode=A, samplingsize=13, acstr=0, ac=0, re=1"), shown.get(2));
        assertTrue(shown.get(8).contains("samplingsizecode=G, samplingsize=50, acstr=1, ac=1, re=2"), shown.get(8));
        // The last row has no cutoff value, leaving its batch range open-ended.
        assertTrue(shown.get(16).contains("batchcutoffvalue=null, samplingsizecode=Q, samplingsize=1250, acstr=21, ac=21, re=22"), shown.get(16));
        shown = script.run("open qcbd_sampscheme 100017", "show receiveinfoentity");
        assertEquals(16, shown.size());
        // Scheme 100017's rows keep their own sizes, with samplingsizecode left null.
        assertTrue(shown.get(5).contains("batchinitialvalue=51, batchcutoffvalue=90, samplingsizecode=null, samplingsize=7, acstr=0, ac=0, re=1"), shown.get(5));
        shown = script.run("open qcbd_sampscheme 100033", "show", "show receiveinfoentity");
        assertTrue(shown.get(1).contains("aqlvalue=null"), shown.get(1));
        // A percentage row has no sampling size or rule, and its acstr and ac are equal.
        assertTrue(shown.get(2).contains("samppercentage=20, samplingsize=null, inspectionrule=null, acstr=10, ac=10"), shown.get(2));
    }

    @ParameterizedTest
    @CsvSource({"4 row 0, 字段允收数应为大于等于0的整数。", "5 row 0, 分录第一行的起始值只能为0。", "6 row 1, 公式无法执行，请检查公式语法。"})
    void aRowFailingACheckRefusesItsScheme(String billRow, String message) {
        List<String> shown = importSchemes();
        assertTrue(shown.contains("[qcbd_sampscheme] import bill " + billRow + ": " + message), shown.toString());
        // The whole import prints seven lines in each case, so a refused row adds just its one
        // line.
        assertEquals(7, shown.size(), shown.toString());
    }
}
