package kd.qmc.qcbd.formplugin.qualitypanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        JSONObject template = JSON.parseObject(line.substring(line.indexOf('{')));
        assertEquals(10, template.size());
        assertEquals("B", template.getString("call_type"));
        assertEquals("", template.getString("call_billid"));
    }

    @Test
    void showinspviewOpensThePanelWithTheEditedRequest() {
        List<String> shown = script.run("open qcbd_sendbilltest",
                "set senddata_tag {\"call_entitynumber\":\"qcp_inspecpbill\",\"call_billid\":\"123\"}",
                "op showinspview");
        String line = shown.get(shown.size() - 1);
        assertTrue(line.startsWith("[qcbd_sendbilltest] show form mpdm_qualitypanel MainNewTabPage "), line);
        JSONObject postParam = JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("postParam");
        assertEquals("qcp_inspecpbill", postParam.getString("call_entitynumber"));
        assertEquals("123", postParam.getString("call_billid"));
    }
}
