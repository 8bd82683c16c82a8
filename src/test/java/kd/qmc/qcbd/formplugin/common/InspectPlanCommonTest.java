/*
 * Drives the inventory inspection request form through the Script command interpreter and checks
 * the lines it prints. Each test starts from a freshly opened bill with one material row, loaded
 * from baddeal-data.json under user 200 and org 104. JUnit creates a new test instance per method,
 * so each test gets its own Script. Assertions either match the first printed line exactly or look
 * for a line anywhere in the output, and every line carries the form's bracketed key as a prefix.
 */
package kd.qmc.qcbd.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/** The inventory inspection request (qcbd_invinspectapply) with its plug-in InspectPlanCommon. */
class InspectPlanCommonTest {

    /**
     * Prefix that the form's printed lines carry; exact-match assertions must include it.
     */
    private static final String BILL = "[qcbd_invinspectapply] ";

    private final Script script = new Script();

    @BeforeEach
    void openNewBill() {
        // The data must load before the context and the open, and the added row gives the
        // row-index commands below a row 0 to address.
        script.run("data baddeal-data.json", "context user=200 org=104", "open qcbd_invinspectapply", "addrow materialentry");
    }

    @Test
    void aNewBillGetsTheInspectionOrgTheOrgDelegatesQualityTo() {
        // Only a substring is checked, so other fields printed around these three do not break the
        // test; inspecorg Q02 differs from org A01.
        assertTrue(script.run("show").get(0).contains("org=A01, materialentry=1 rows, inspecorg=Q02"));
    }

    @Test
    void theUnitLookupNeedsAMaterialAndOffersItsUnits() {
        // With no material on row 0, the unit lookup answers with a tip instead of a list. After
        // material 400 is set, the same command lists its two units.
        assertEquals(BILL + "tip: 请选择物料信息。", script.run("f7 unit 0").get(0));
        script.run("set materialid 400 0");
        assertEquals(BILL + "f7 unit: 300 PCS, 301 BOX", script.run("f7 unit 0").get(0));
    }

    @Test
    void theLookupsRefuseWithoutBusinessTypeWarehouseOrOrg() {
        assertEquals(BILL + "tip: 请选择业务类型。", script.run("f7 materialcfgid 0").get(0));
        assertEquals(BILL + "tip: 请选择当前行的仓库。", script.run("f7 locationid 0").get(0));
        // The org is cleared only for the inspection-org lookup; the first two refusals already
        // hold on the fresh bill.
        script.run("set org null");
        assertEquals(BILL + "tip: 请选择申请组织。", script.run("f7 inspecorg").get(0));
    }

    @Test
    void theLookupsOfferConfigsOfTheBusinessTypeLocationsOfTheWarehouseAndPermittedOrgs() {
        script.run("set biztype 1202000001", "set warehouseid 810 0");
        assertEquals(BILL + "f7 materialcfgid: 820 CFG1", script.run("f7 materialcfgid 0").get(0));
        assertEquals(BILL + "f7 locationid: 801 L02", script.run("f7 locationid 0").get(0));
        // Uses contains rather than get(0), so the org lookup line may appear anywhere in the
        // output.
        assertTrue(script.run("f7 org").contains(BILL + "f7 org: 100 Q01, 104 A01"));
    }

    @Test
    void theDatesFollowTheShelfLifeManagementOfTheMaterial() {
        // Materials 400 and 401 give opposite outcomes on the same row: one enables the production
        // date and the other locks it.
        assertTrue(script.run("set materialid 400 0").contains(BILL + "enable productdate row 0"));
        assertTrue(script.run("set materialid 401 0").contains(BILL + "lock productdate row 0"));
        // a new bill starts in status A: its rows' lot numbers bind
        assertTrue(script.run("push qcbd_invinspectapply invinspectapply-drawn.json").contains(BILL + "lock lotnumber row 0"));
    }

    @Test
    void changingTheBusinessTypeAsksAndYesEmptiesTheRows() {
        script.run("set biztype 1202000001", "set materialid 400 0");
        // When a business type already has a material row, changing it asks an OK/Cancel question
        // before anything is cleared.
        assertEquals(BILL + "confirm (OKCancel): 更换业务类型将清空物料分录，是否继续？", script.run("set biztype 1202000002").get(0));
        script.run("answer Yes");
        // After Yes only the sequence remains on row 0, so the row stays but its values are
        // emptied.
        assertEquals(BILL + "materialentry[0] {seq=1}", script.run("show materialentry").get(0));
    }

    @Test
    void showInspViewOpensTheQualityPanelOnThisBill() {
        // The bill is saved with a number before the operation, and the panel parameters then
        // carry its id as call_billid.
        script.run("set billno IA-1", "op save");
        List<String> shown = script.run("op showinspview");
        // The assertions read the second printed line (index 1) and pass the whole output as the
        // failure message.
        assertTrue(shown.get(1).startsWith(BILL + "show form mpdm_qualitypanel MainNewTabPage"), shown.toString());
        assertTrue(shown.get(1).contains("\"call_entitynumber\":\"qcbd_invinspectapply\""), shown.toString());
        assertTrue(shown.get(1).contains("\"call_billid\":"), shown.toString());
    }
}
