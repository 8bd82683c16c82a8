/*
 * Checks the qcbd_mservicetest page. Its biztype lookup offers a single business type. sendrequest
 * answers, for each entry row, whether that material, inspect org, business type and supplier need
 * inspection, and it refuses an empty entry.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MServiceTestBillPuginTest {

    private final Script script = new Script();

    @Test
    void biztypeLookupListsDomainEightOnly() {
        List<String> shown = script.run("data qcbd-service-data.json", "open qcbd_mservicetest", "addrow entryentity",
                "f7 biztype");
        // The last shown line is the lookup's list, holding only 31 SENDINSP.
        assertEquals("[qcbd_mservicetest] f7 biztype: 31 SENDINSP", shown.get(shown.size() - 1));
    }

    @Test
    void sendrequestTellsForEachRowWhetherItNeedsInspection() {
        List<String> shown = script.run("data qcbd-service-data.json", "open qcbd_mservicetest",
                "addrow entryentity", "set materialid 101", "set inspectorgid 5", "set biztype 31", "set supplierid 7",
                "addrow entryentity", "set materialid 102", "set inspectorgid 5", "set biztype 31", "set supplierid 7",
                "op sendrequest", "show respmsg");
        String respmsg = shown.get(shown.size() - 1);
        // Each answer is keyed as material-org-biztype number-supplier. With the same org, biztype
        // and supplier, 101 needs inspection and 102 doesn't under qcbd-service-data.json.
        assertTrue(respmsg.contains("101-5-SENDINSP-7=true") && respmsg.contains("102-5-SENDINSP-7=false"), respmsg);
    }

    @Test
    void noRowsIsRefused() {
        // With no data loaded and no rows, respmsg carries the refusal text rather than any
        // per-row answer.
        List<String> shown = script.run("open qcbd_mservicetest", "op sendrequest", "show respmsg");
        assertEquals("[qcbd_mservicetest] respmsg = 请求参数不合法，请重新输入。", shown.get(shown.size() - 1));
    }
}
