/*
 * Checks that the bdctrlchange toolbar item on the qcbd_qcactivity list is cancelled when any
 * selected row is preset data, and runs as an operation otherwise.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class QcActivityDataCtrlOpTest {

    private final Script script = new Script();

    @Test
    void presetRowStopsTheControlStrategyChange() {
        List<String> shown = script.run("data qcbd-data.json", "list qcbd_qcactivity", "select 2002,2001",
                "item toolbarap bdctrlchange");
        // Selecting 2002 and 2001 gives a tip naming only the preset row QA-001, and the item is
        // cancelled, so no operation line follows.
        assertEquals(Arrays.asList("[qcbd_qcactivity list] tip: QA-001为系统预置数据，不允许变更控制策略。",
                "[qcbd_qcactivity list] item bdctrlchange cancelled"), shown.subList(2, shown.size()));
    }

    @Test
    void rowsNotPresetGoOn() {
        List<String> shown = script.run("data qcbd-data.json", "list qcbd_qcactivity", "select 2002",
                "item toolbarap bdctrlchange");
        assertEquals(Arrays.asList("[qcbd_qcactivity list] operation bdctrlchange: success"),
                shown.subList(2, shown.size()));
    }
}
