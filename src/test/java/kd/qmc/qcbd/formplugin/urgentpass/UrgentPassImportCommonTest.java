/*
 * Imports urgent-pass bills through the Script runner and checks the lines it reports: a saved
 * bill gives its number, and a refused one gives its bill, row and message. Every test starts from
 * urgentpass-data.json, user 3001 in org 2001, and an open urgent-pass form.
 */
package kd.qmc.qcbd.formplugin.urgentpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.qmc.qcbd.formplugin.Script;

class UrgentPassImportCommonTest {

    private final Script script = new Script();

    @BeforeEach
    void openBill() {
        // The commands run in this order, so the data and the user's context are in place before
        // the form opens.
        script.run("data urgentpass-data.json", "context user=3001 org=2001", "open qcbd_urgentpass");
    }

    @Test
    void aGoodBillIsSavedWithTheConfigsMaterialAndABadRowRefusesItsBill() {
        // Bill 2 reports its two rows, 1 and 2, with the quantity message and has no saved line.
        assertEquals(Arrays.asList("[qcbd_urgentpass] import bill 1: saved 100020",
                "[qcbd_urgentpass] import bill 2 row 1: 物料信息的数量应大于0。",
                "[qcbd_urgentpass] import bill 2 row 2: 物料信息的数量应大于0。"), script.run("import urgentpass-import.json"));
        // The last line shown is the imported row of saved bill 100020, so it kept config,
        // quantity, unit and material.
        List<String> shown = script.run("open qcbd_urgentpass 100020", "show materialentry");
        assertTrue(shown.get(shown.size() - 1).contains("materialcfg=CFG-1, qty=3, unit=BOX, materialid=M1"), shown.toString());
    }

    /** Each bill of urgentpass-refusals.json trips one check (a negative quantity is the bad row of urgentpass-import.json). */
    @ParameterizedTest
    @CsvSource({"1, 申请组织不可用。", "2, 质检组织不可用。", "3, 申请时间超出范围。", "4, 申请人非可用",
            "5, 该物料未配置物料质检信息。", "6, 物料质检信息未审核。", "7, 物料无法选择该单位。"})
    void aBillFailingACheckIsRefusedWithItsMessage(int bill, String message) {
        // Each case imports the whole file again and looks for its own bill's row-0 line.
        List<String> shown = script.run("import urgentpass-refusals.json");
        assertTrue(shown.contains("[qcbd_urgentpass] import bill " + bill + " row 0: " + message), shown.toString());
        // None of the seven bills may be saved.
        assertTrue(shown.stream().noneMatch(line -> line.contains("saved")), shown.toString());
    }
}
