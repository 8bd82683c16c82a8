/*
 * Tests sendrequest of qcbd_tyservicetest on its two tabs. The material tab maps each row's query
 * (biztype, userorg, materialid) to its matching qc configuration, or to {} when none matches. The
 * sampling tab returns, for the first row, the sample quantity converted into the row's target
 * unit. last picks the final shown line, which is respmsg.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TyServiceTestBillPuginTest {

    private final Script script = new Script();

    @Test
    void materialTabSendsTheQcInfoOfEachRow() {
        List<String> shown = script.run("data qcbd-service-data.json", "open qcbd_tyservicetest",
                "addrow zjmaterialentry", "set materialid 101",
                "set userorg 5", "set biztype 31", "addrow zjmaterialentry", "set materialid 102", "set userorg 5",
                "set biztype 31", "op sendrequest", "show respmsg");
        // Row 101 matches configuration CFG-101 with id 41, and 102 matches none, giving {}. The
        // query's values appear as strings, the configuration's as numbers.
        assertEquals("[qcbd_tyservicetest] respmsg = {{\"biztype\":\"SENDINSP\",\"userorg\":\"5\",\"materialid\":\"101\"}="
                + "{\"id\":41,\"number\":\"CFG-101\",\"materialid\":101,\"useorg\":5,\"inspecttype\":\"SENDINSP\",\"supplier\":7}, "
                + "{\"biztype\":\"SENDINSP\",\"userorg\":\"5\",\"materialid\":\"102\"}={}}", shown.get(shown.size() - 1));
    }

    @Test
    void samplingTabSendsTheConvertedSampleQtyOfTheFirstRow() {
        // The tab is switched before any row exists, so the first request sends an empty entry.
        script.run("data qcbd-service-data.json", "open qcbd_tyservicetest", "tab tabap_service tab_sampleschementry");
        // With no sampling row the answer is an empty array.
        assertEquals("[qcbd_tyservicetest] respmsg = []", last(script.run("op sendrequest", "show respmsg")));
        // Each later step changes one field of this row and keeps the others, so each result
        // builds on the previous setting.
        script.run("addrow sampleschementry", "set materialid_s 101", "set materialqty_s 80", "set srcunitid_s 11",
                "set tranunitid_s 12", "set sampleid_s 51");
        // 80 pcs lie in the 51+ range (10%): 8 pcs, and a box holds 10 pcs
        assertEquals("[qcbd_tyservicetest] respmsg = [{\"materialid\":101,\"sampleqty\":0.8,\"unitid\":12}]",
                last(script.run("op sendrequest", "show respmsg")));
        // rounded up by the row's rule
        assertEquals("[qcbd_tyservicetest] respmsg = [{\"materialid\":101,\"sampleqty\":1,\"unitid\":12}]",
                last(script.run("set rule_s 1", "op sendrequest", "show respmsg")));
        // a custom scheme samples by its formula: 80/2+10 = 50 pcs
        assertEquals("[qcbd_tyservicetest] respmsg = [{\"materialid\":101,\"sampleqty\":5,\"unitid\":12}]",
                last(script.run("set sampleid_s 52", "op sendrequest", "show respmsg")));
        // material 102 has no box conversion: no quantity
        assertEquals("[qcbd_tyservicetest] respmsg = []",
                last(script.run("set materialid_s 102", "op sendrequest", "show respmsg")));
    }

    /**
     * The final shown line, which here is the respmsg shown last.
     */
    private static String last(List<String> shown) {
        return shown.get(shown.size() - 1);
    }
}
