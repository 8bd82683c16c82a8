/*
 * Tests how the route form qcbd_qmcroute checks operation numbers. Each row of the display grid
 * processentry1 points to a process through parent3 and to an operation row through row3. A valid
 * number typed into operationno3 is copied to operationno on that operation row in processentry.
 * Numbers that are duplicated or out of range are refused with a tip and cleared in both grids. A
 * newly added display row receives a default number.
 */
package kd.qmc.qcbd.formplugin.qmcroute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class QmcRouteFormPluginTest {

    private final Script script = new Script();

    /** Process 10 with two operations, mirrored by two display rows numbered 10 and 20. */
    @BeforeEach
    void openRoute() {
        // Commands take the form "set field value row". The setup gives process 10 two operation
        // rows and links display rows 0 and 1 to them.
        script.run("open qcbd_qmcroute", "addrow entryentity", "set processseq 10",
                "addrow processentry", "addrow processentry", "row entryentity 0",
                "addrow processentry1", "set parent3 10 0", "set row3 0 0",
                "addrow processentry1", "set parent3 10 1", "set row3 1 1");
    }

    @Test
    void aGoodNumberIsCopiedToTheOperationOfTheSelectedProcess() {
        // 50 on display row 1 is copied to operation row 1. Row 0 is then pointed at process 20,
        // which does not exist, so its 60 goes nowhere. None of these commands prints anything.
        assertEquals(Arrays.asList(), script.run("set operationno3 50 1", "set parent3 20 0", "set operationno3 60 0"));
        assertEquals(Arrays.asList("[qcbd_qmcroute] processentry[0] {seq=1}",
                "[qcbd_qmcroute] processentry[1] {seq=2, operationno=50}"), script.run("show processentry"));
    }

    @Test
    void aDuplicateNumberIsRefusedAndCleared() {
        script.run("set operationno3 50 1");
        // 50 is already used by row 1 under the same process, so row 0's number is refused.
        List<String> shown = script.run("set operationno3 50 0");
        // Both the display field and the operation field of row 0 are cleared.
        assertEquals(Arrays.asList("[qcbd_qmcroute] tip: 当前工序信息中工序分录的工序号输入重复，请修改。",
                "[qcbd_qmcroute] update operationno3 row 0", "[qcbd_qmcroute] update operationno row 0"), shown);
        assertEquals("[qcbd_qmcroute] processentry1[0] {seq=1, operationno3=null, parent3=10, row3=0}",
                script.run("show processentry1").get(0));
    }

    @Test
    void aNumberThatIsNotAPositiveIntegerOfFiveDigitsIsRefusedAndCleared() {
        // 0 is not positive, 010 has a leading zero, 100000 has six digits and ab is not a number.
        for (String bad : new String[] {"0", "010", "100000", "ab"}) {
            List<String> shown = script.run("set operationno3 " + bad + " 1");
            assertEquals("[qcbd_qmcroute] tip: 当前工序信息中工序分录的工序号不符合规则，请输入5位以内的正整数。", shown.get(0), bad);
            assertEquals("[qcbd_qmcroute] operationno = null", script.run("show operationno").get(0));
        }
        assertEquals("[qcbd_qmcroute] processentry1[1] {seq=2, operationno3=null, parent3=10, row3=1}",
                script.run("show processentry1").get(1));
    }

    @Test
    void anAddedDisplayRowGetsTheNextDefaultNumber() {
        // After the display numbers 10 and 20, the added row gets 30.
        script.run("addrow processentry1");
        assertEquals("[qcbd_qmcroute] processentry1[2] {seq=3, operationno3=30}", script.run("show processentry1").get(2));

        // With row 2 holding 40, the next added row gets 41.
        script.run("set operationno3 40 2", "addrow processentry1");
        assertEquals("[qcbd_qmcroute] processentry1[3] {seq=4, operationno3=41}", script.run("show processentry1").get(3));
    }
}
