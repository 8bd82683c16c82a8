/*
 * Imports inspectbill-import.json into the inspection bill form and checks the outcome line
 * printed for each bill. The first test takes the saved bill's id from its import line and reopens
 * the bill to read its base quantities. The parameterized test checks that each refused row of
 * bill 2 reports its own message on its sheet row, and that only one bill is saved.
 */
package kd.qmc.qcbd.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.qmc.qcbd.formplugin.Script;

class InspectionImportCommonTest {

    private final Script script = new Script();

    @BeforeEach
    void openBill() {
        // Each test opens the form under user 31 and org 21 before it imports.
        script.run("data inspectbill-data.json", "context user=31 org=21", "open qcp_inspecpbill");
    }

    @Test
    void aGoodBillIsSavedWithBaseQuantitiesAndItsMissingSample() {
        List<String> shown = script.run("import inspectbill-import.json");
        assertTrue(shown.get(0).startsWith("[qcp_inspecpbill] import bill 1: saved "), shown.toString());
        // The saved bill's id is the last space-separated token of the import line. Here baseqty
        // 30 equals basequaliqty 20 plus baseunqlyqty 10.
        shown = script.run("open qcp_inspecpbill " + shown.get(0).substring(shown.get(0).lastIndexOf(' ') + 1), "show matintoentity");
        assertTrue(shown.get(shown.size() - 1).contains("subsampleresentity=2 rows, materialid=MAT-1, baseqty=30, basequaliqty=20, "
                + "baseunqlyqty=10"), shown.toString());
    }

    /** Bill 2 of inspectbill-import.json has one refused material row a sheet row. */
    @ParameterizedTest
    @CsvSource({"0, 合格数与不合格数总和不等于检验数量。", "1, 物料信息数量应大于0。", "2, 物料无法选择该单位。", "3, 仓库无法选择该仓位。",
            "4, 质检员不在质检业务组内。"})
    void aRefusedRowShowsItsMessageOnItsSheetRow(int row, String message) {
        // The same import runs for every row value, and each run checks only the message of its
        // own sheet row.
        List<String> shown = script.run("import inspectbill-import.json");
        assertTrue(shown.contains("[qcp_inspecpbill] import bill 2 row " + row + ": " + message), shown.toString());
        // Exactly one output line mentions saved, so bill 1 is saved and bill 2, with its refused
        // rows, is not.
        assertEquals(1, shown.stream().filter(line -> line.contains("saved")).count(), shown.toString());
    }
}
