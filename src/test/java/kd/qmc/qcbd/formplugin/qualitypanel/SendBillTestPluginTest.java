/*
 * Tests the request tester form qcbd_sendbilltest. Opening the form fills senddata_tag with a JSON
 * request template. The showinspview operation opens the quality panel with the edited JSON as the
 * panel's postParam, and the panel then loads its rows in the same run.
 */
package kd.qmc.qcbd.formplugin.qualitypanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.qmc.qcbd.formplugin.Script;

class SendBillTestPluginTest {

    private final Script script = new Script();

    @Test
    void openingFillsTheRequestTemplate() {
        List<String> shown = script.run("open qcbd_sendbilltest");
        assertTrue(shown.contains("[qcbd_sendbilltest] update senddata"), shown.toString());
        String line = script.run("show senddata_tag").get(0);
        // The JSON starts at the first brace of the printed line.
        JSONObject template = JSON.parseObject(line.substring(line.indexOf('{')));
        // The template has ten keys, with call_type preset to B and call_billid left empty.
        assertEquals(10, template.size());
        assertEquals("B", template.getString("call_type"));
        assertEquals("", template.getString("call_billid"));
    }

    @Test
    void showinspviewOpensThePanelOnTheEditedRequest() {
        List<String> shown = script.run("data qcbd-service-data.json", "open qcbd_sendbilltest",
                "set senddata_tag " + InspectResSumPluginTest.POST_PARAM.substring("param postParam ".length()),
                "op showinspview", "show inspectentry");
        // The fifth printed line is the request to open the panel.
        String line = shown.get(4);
        assertTrue(line.startsWith("[qcbd_sendbilltest] show form mpdm_qualitypanel MainNewTabPage "), line);
        // The edited request is passed on under postParam.
        JSONObject postParam = JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("postParam");
        assertEquals("try_receivebill", postParam.getString("call_entitynumber"));
        assertEquals("61", postParam.getString("call_billid"));
        // The panel opens and fills its grid in the same run.
        assertEquals(Arrays.asList("[mpdm_qualitypanel] opened", "[mpdm_qualitypanel] update inspectentry"), shown.subList(5, 7));
        assertTrue(shown.get(7).startsWith("[mpdm_qualitypanel] inspectentry[0] {srcentryid=611,"), shown.get(7));
        // Nine lines in total, the last two being the panel's two rows.
        assertEquals(9, shown.size());
    }
}
