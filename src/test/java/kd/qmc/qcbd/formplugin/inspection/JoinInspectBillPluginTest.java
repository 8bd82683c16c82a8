package kd.qmc.qcbd.formplugin.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/** The joint-inspection bill (qcbd_joininspect) with its common base InSpecBillCommon. */
class JoinInspectBillPluginTest {

    private static final String BILL = "[qcbd_joininspect] ";

    private final Script script = new Script();

    @BeforeEach
    void openNewBill() {
        script.run("data joininspect-data.json", "context user=200 org=100");
    }

    /** A new bill with a material row of config CFG1, 50 pieces, standard STD1 (items I01, I02). */
    private void billWithStandard() {
        script.run("open qcbd_joininspect", "addrow matintoentity", "set materialcfg 820 0", "set materialqty 50 0",
                "set inspectionstd 700 0");
    }

    @Test
    void aNewBillTakesTheBusinessTypeOfItsBillTypeAndTheDefaultTransactionTypeWhoseFlagsShowTheItemButtons() {
        List<String> shown = script.run("open qcbd_joininspect");
        assertTrue(shown.contains(BILL + "show additem,deleteitem,selectjoininspect"), shown.toString());
        assertTrue(shown.contains(BILL + "show projckvalstr,sampckvalstr,updatemeasureitem"), shown.toString());
        assertTrue(script.run("show").get(0).contains("biztype=QCP_001, transactype=T01, inspitemmodflg=true"));
    }

    @Test
    void aStandardGivesTheRowItsItemsAndASamplingSchemeTheirSampleQuantities() {
        billWithStandard();
        List<String> items = script.run("show inspsubentity");
        assertTrue(items.get(0).contains("inspectionitem=I01") && items.get(1).contains("inspectionitem=I02, normtype=1"),
                items.toString());
        script.run("set projsamp 500 0", "set materialqty 80 0");
        assertTrue(script.run("show inspsubentity").get(0).contains("projsamp=PCT10, projacceptqty=1, projsampqty=8"));
        assertTrue(script.run("show matintoentity").get(0).contains("rinsqty=8"));
        script.run("set inspectionstd null 0");
        assertTrue(script.run("show matintoentity").get(0).contains("inspsubentity=0 rows"));
    }
}
