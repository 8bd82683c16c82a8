/*
 * Tests the quality panel mpdm_qualitypanel, which sums up inspection results for the entry rows
 * of a calling bill. The postParam parameter names the bill and its id, the call type, and the
 * entry, material, unit and quantity fields. From these the panel builds one row per entry row
 * with sent, qualified and unqualified quantities and handling modes. Clicking a container opens
 * the related bill list filtered to that row's ids. Other tests cover a missing bill and a missing
 * parameter.
 */
package kd.qmc.qcbd.formplugin.qualitypanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class InspectResSumPluginTest {

    /**
     * SendBillTestPluginTest reuses this JSON after removing the "param postParam " prefix.
     */
    static final String POST_PARAM = "param postParam {\"call_entitynumber\":\"try_receivebill\",\"call_billid\":\"61\","
            + "\"call_type\":\"B\",\"entry_field\":\"entryentity\",\"material_field\":\"material\",\"unit_field\":\"unit\","
            + "\"qty_field\":\"qty\"}";

    private final Script script = new Script();

    @Test
    void boardShowsOneRowPerEntryRowAndRefreshRebuildsIt() {
        script.run("data qcbd-service-data.json", POST_PARAM, "open mpdm_qualitypanel");
        // Four lines: the refresh, the grid update and the two panel rows.
        List<String> shown = script.run("op refresh", "show inspectentry");
        assertEquals(4, shown.size());
        assertEquals("[mpdm_qualitypanel] update inspectentry", shown.get(1));
        // Multi-line cell values are joined with the platform's line separator, so the expected
        // text uses it too.
        String sep = System.lineSeparator();
        // Row 0 sent 100 with 85 qualified. Its 15 unqualified split into 3 and 12 under the two
        // handling modes 1 and 2. Row 1 passed fully, so it has no handling mode and only a total
        // of 0. A blank model number is shown as "-".
        assertEquals(Arrays.asList("[mpdm_qualitypanel] inspectentry[0] {srcentryid=611, material=101, materialnumber=M-001, "
                + "materialname=螺栓, materialmodelnum=M8, qty=100, unit=11, unitshow=个, sendqty=100, qualifyqty=85, "
                + "handmode=1#2#, handmodename=不合格总数：" + sep + "让步接收：" + sep + "报废：" + sep + ", unqulifyqtystr=15"
                + sep + "3" + sep + "12" + sep + ", seq=1}",
                "[mpdm_qualitypanel] inspectentry[1] {srcentryid=612, material=102, materialnumber=M-002, materialname=垫片, "
                + "materialmodelnum=-, qty=50, unit=11, unitshow=个, sendqty=50, qualifyqty=50, handmode=, "
                + "handmodename=不合格总数：" + sep + ", unqulifyqtystr=0" + sep + ", seq=2}"), shown.subList(2, 4));
    }

    @Test
    void containerClicksOpenTheRowsBillLists() {
        script.run("data qcbd-service-data.json", POST_PARAM, "open mpdm_qualitypanel", "row inspectentry 0");
        // "return {}" closes the list that was opened. Row 0's sent quantity leads to apply bills
        // 71 and 72.
        assertEquals(Arrays.asList("[mpdm_qualitypanel] show list qcp_inspecapplypbill MainNewTabPage "
                + "{\"ignoreDefaultFilter\":\"true\"} filter id in [71, 72]", "[qcp_inspecapplypbill list] opened: 2 rows"),
                script.run("click sendqtycontainer", "return {}").subList(0, 2));
        // The qualified panel opens inspection bills 81 and 82.
        assertEquals("[mpdm_qualitypanel] show list qcp_inspecpbill MainNewTabPage {\"ignoreDefaultFilter\":\"true\"} "
                + "filter id in [81, 82]", script.run("click qualifyvaluepanel", "return {}").get(0));
        // Row 1 has no unqualified handling bills, so the filter list is empty.
        assertEquals("[mpdm_qualitypanel] show list qcp_baddealpbill MainNewTabPage {\"ignoreDefaultFilter\":\"true\"} "
                + "filter id in []", script.run("row inspectentry 1", "click unqualifyvaluepanel").get(0));
    }

    @Test
    void aBillThatDoesNotExistShowsTheError() {
        // Bill id 999 does not exist in any data that was loaded.
        List<String> shown = script.run("param postParam {\"call_entitynumber\":\"try_receivebill\",\"call_billid\":\"999\"}",
                "open mpdm_qualitypanel");
        // The error is the last line printed on open.
        assertEquals("[mpdm_qualitypanel] error: 调用单据不存在。", shown.get(shown.size() - 1));
    }

    @Test
    void noPostParamLeavesTheBoardEmpty() {
        List<String> shown = script.run("data qcbd-service-data.json", "open mpdm_qualitypanel", "show inspectentry");
        // Without postParam, opening prints nothing beyond "opened" and the grid has no rows.
        assertTrue(shown.equals(Arrays.asList("data: 22 records", "[mpdm_qualitypanel] opened")), shown.toString());
        // The click still opens the list, filtered on an empty id list.
        assertEquals("[mpdm_qualitypanel] show list qcp_inspecapplypbill MainNewTabPage {\"ignoreDefaultFilter\":\"true\"} "
                + "filter id in []", script.run("click sendqtycontainer").get(0));
    }
}
