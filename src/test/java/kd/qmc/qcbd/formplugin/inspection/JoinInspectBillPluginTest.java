/*
 * Drives the joint-inspection bill form with Script commands over joininspect-data.json, as user
 * 200 in org 100, and checks the printed lines. Tests either open the saved bill 800 or build a
 * new bill with billWithStandard(), which adds the material row before setting its config,
 * quantity and standard on row 0. shown() joins all printed lines with newlines, so most
 * assertions search that text with contains and do not depend on line order. The cases cover the
 * transaction type's flags, copies, unsaved-change detection on close, limit and sample checks,
 * business and bill type changes, plan matching and measured values.
 */
package kd.qmc.qcbd.formplugin.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/**
 * The joint-inspection bill (qcbd_joininspect) with its common base InSpecBillCommon. The saved bill 800 (status C)
 * has items I01 (u-802, one measured value) and I02 (u-803, two) on a material row of M01.
 */
class JoinInspectBillPluginTest {

    /**
     * Prefix that the form's printed lines carry.
     */
    private static final String BILL = "[qcbd_joininspect] ";

    private final Script script = new Script();

    @BeforeEach
    void loadData() {
        // Loads the data and context only; each test opens or copies the bill it needs.
        script.run("data joininspect-data.json", "context user=200 org=100");
    }

    /** A new bill with a material row of config CFG1 (material M01), 50 pieces, standard STD1 (items I01, I02). */
    private void billWithStandard() {
        script.run("open qcbd_joininspect", "addrow matintoentity", "set materialcfg 820 0", "set materialqty 50 0",
                "set inspectionstd 700 0");
    }

    /**
     * Joins multi-line output into one string; a run that prints nothing gives an empty string.
     */
    private String shown(String... commands) {
        return String.join("\n", script.run(commands));
    }

    @Test
    void aNewBillTakesTheBusinessTypeOfItsBillTypeAndTheDefaultTransactionTypeWhoseFlagsShowOrHideTheItemButtons() {
        // The default transaction type T01 shows the item and check-value buttons and sets
        // inspitemmodflg true; type 901 hides both groups and sets it false.
        String shown = shown("open qcbd_joininspect");
        assertTrue(shown.contains(BILL + "show additem,deleteitem,selectjoininspect"), shown);
        assertTrue(shown.contains(BILL + "show projckvalstr,sampckvalstr,updatemeasureitem"), shown);
        assertTrue(shown("show").contains("biztype=qcp-001, transactype=T01, inspitemmodflg=true"));
        shown = shown("set transactype 901");
        assertTrue(shown.contains(BILL + "hide additem,deleteitem,selectjoininspect"), shown);
        assertTrue(shown.contains(BILL + "hide projckvalstr,sampckvalstr,updatemeasureitem"), shown);
        assertTrue(shown("show").contains("inspitemmodflg=false"));
    }

    @Test
    void aCopyGivesItsItemsNewKeysAndKeepsTheirMeasuredValuesJoinedToThem() {
        // Copying bill 800 gives item I02 a key other than u-803 and moves its measured values to
        // the new key.
        script.run("copy qcbd_joininspect 800");
        List<String> items = script.run("show inspsubentity");
        // The regex keeps only the uquuid value from item row 1's line.
        String uuid = items.get(1).replaceAll(".*uquuid=([^,}]*).*", "$1");
        assertFalse(uuid.equals("u-803"), uuid);
        String measures = shown("show submeasuredvalentity");
        // Splitting on the new key gives one more piece than its occurrences, so subtracting one
        // counts 2 values, I02's two; no u-80 key is left.
        assertEquals(2, measures.split("projuuid=" + uuid).length - 1, measures);
        assertFalse(measures.contains("u-80"), measures);
    }

    @Test
    void closingNamesRealChangesButNotTheDisplayFieldsAndNothingOnceSubmitted() {
        // On bill 800 in status C, a quantity edit is not reported on close.
        script.run("open qcbd_joininspect 800", "set materialqty 30 0");
        assertFalse(shown("return").contains("unsaved changes"));
        // After the status is set to A and the bill saved, an edit of the display field
        // projckvalstr alone is not reported either.
        script.run("open qcbd_joininspect 800", "set billstatus A", "op save", "set projckvalstr x 0");
        assertFalse(shown("return").contains("unsaved changes"));
        // Reopening bill 800, now saved in status A, makes the same materialqty edit a reported
        // change that names the field.
        script.run("open qcbd_joininspect 800", "set materialqty 30 0");
        assertTrue(shown("return").contains(BILL + "unsaved changes: materialqty"));
        // the transaction type's flag set on a new bill is no change
        script.run("open qcbd_joininspect");
        assertFalse(shown("return").contains("unsaved changes"));
        // A lot number typed on a new row is reported as a change.
        script.run("open qcbd_joininspect", "addrow matintoentity", "set lotnumber L1 0");
        assertTrue(shown("return").contains(BILL + "unsaved changes: lotnumber"));
    }

    @Test
    void theLotFieldIsOpenForAMaterialWithLotsAndLockedForOneWithout() {
        // Bill 800's row 0 has its lot number enabled, while material 401 on a new row locks it.
        assertTrue(shown("open qcbd_joininspect 800").contains(BILL + "enable lotnumber row 0"));
        script.run("open qcbd_joininspect", "addrow matintoentity");
        assertTrue(shown("set materialid 401 0").contains(BILL + "lock lotnumber row 0"));
    }

    @Test
    void aMaterialRowClickRefreshesTheCheckValueTexts() {
        // Clicking row 0 recomputes item u-803's text from its two values, overwriting x with 2/2.
        script.run("open qcbd_joininspect 800", "set projckvalstr x 1", "row matintoentity 0");
        assertTrue(shown("show inspsubentity").contains("uquuid=u-803, seq=2, projckval=2, choosesampqty=2, projckvalstr=2/2"));
    }

    @Test
    void limitsOutOfOrderAndATextSpecOfAQuantitativeItemAreRefused() {
        // On item row 1, an upper limit of 3, a lower limit of 12 and the spec value abc are each
        // refused, while an upper limit of 20 is accepted.
        billWithStandard();
        assertTrue(shown("type topvalue 3 1").contains(BILL + "type topvalue refused"));
        assertTrue(shown("type downvalue 12 1").contains(BILL + "type downvalue refused"));
        assertTrue(shown("type specvalue abc 1").contains(BILL + "type specvalue refused"));
        assertFalse(shown("type topvalue 20 1").contains("refused"));
    }

    @Test
    void aFinalSampleCountBelowZeroOrAboveTheQuantityIsRefusedAndAnAcceptedOneIsTheRowsSampleCount() {
        billWithStandard();
        // Row 0 holds 50 pieces, so 60 is refused. 4 is written to rinsqty, and a rinsqty of 3 set
        // on the row flows back into the tab field.
        assertTrue(shown("type rinsqtyvalue -1").contains(BILL + "tip: 最终抽样数量须为不小于0的整数。"));
        assertTrue(shown("type rinsqtyvalue 60").contains(BILL + "tip: 最终抽样数量不能大于物料数量。"));
        script.run("type rinsqtyvalue 4");
        assertTrue(shown("show matintoentity").contains("rinsqty=4"));
        script.run("set rinsqty 3 0");
        assertTrue(shown("show").contains("rinsqtyvalue=3"));
    }

    @Test
    void switchingTheBusinessTypeAsksAndCancelKeepsTheOldOneWhileYesClearsTheMaterialRows() {
        billWithStandard();
        // Cancel keeps qcp-001; Yes clears row 0 down to a sequence and sets business type QCP_002
        // with transaction type T02.
        assertTrue(shown("set biztype 1102000002").contains(BILL + "confirm (OKCancel): 更换业务类型将清空物料分录，是否继续？"));
        script.run("answer Cancel");
        assertTrue(shown("show").contains("biztype=qcp-001"));
        script.run("set biztype 1102000002", "answer Yes");
        assertTrue(shown("show").contains("matintoentity=1 rows, biztype=QCP_002, transactype=T02"));
        assertEquals(BILL + "matintoentity[0] {seq=1}", shown("show matintoentity"));
    }

    @Test
    void aBillTypeSetsItsBusinessTypeAndRenewsTheMaterialRows() {
        billWithStandard();
        // Bill type 1501000002 runs the newentry operation, renews the rows and sets business type
        // QCP_002 with T02.
        String shown = shown("set billtype 1501000002");
        assertTrue(shown.contains(BILL + "operation newentry: success"), shown);
        assertEquals(BILL + "matintoentity[0] {seq=1}", shown("show matintoentity"));
        assertTrue(shown("show").contains("biztype=QCP_002, transactype=T02"));
    }

    @Test
    void anotherMaterialClearsTheQuantitiesAndASupplyOrgGivesTheUsersDepartmentOfIt() {
        billWithStandard();
        // Material 401 replaces M01 with M02 and clears quantity, sample count and lot number, but
        // keeps the standard and its two items; supply org 102 fills department D03.
        script.run("set materialid 401 0", "set supplyorg 102 0");
        assertTrue(shown("show matintoentity").contains("materialid=M02, inspectionstd=STD1, inspsubentity=2 rows, "
                + "materialqty=null"));
        assertTrue(shown("show matintoentity").contains("rinsqty=null, lotnumber=null, supplyorg=S01, supplydep=D03"));
    }

    @Test
    void aStandardGivesTheRowItsItemsAndASamplingSchemeTheirSampleQuantities() {
        billWithStandard();
        // Standard STD1 gives items I01 and I02, with I02 quantitative.
        List<String> items = script.run("show inspsubentity");
        assertTrue(items.get(0).contains("inspectionitem=I01") && items.get(1).contains("inspectionitem=I02, normtype=1"),
                items.toString());
        // Scheme 500 on item 0 with 80 pieces gives a sample quantity of 8 with acceptance 1, and
        // the row's rinsqty follows at 8.
        script.run("set projsamp 500 0", "set materialqty 80 0");
        assertTrue(shown("show inspsubentity").contains("projsamp=PCT10, projacceptqty=1, projsampqty=8"));
        assertTrue(shown("show matintoentity").contains("rinsqty=8"));
        // Clearing the standard leaves the row with no items.
        script.run("set inspectionstd null 0");
        assertTrue(shown("show matintoentity").contains("inspsubentity=0 rows"));
    }

    @Test
    void aStandardPickedInItsLookupRebuildsTheItems() {
        // The standard lookup of a new row lists 701 STD2; picking it rebuilds the items, starting
        // with I03.
        script.run("open qcbd_joininspect", "addrow matintoentity");
        assertTrue(shown("f7 inspectionstd 0").contains("701 STD2"));
        script.run("pick inspectionstd 701 0");
        assertTrue(shown("show inspsubentity").startsWith(BILL + "inspsubentity[0] {inspectionitem=I03"));
    }

    @Test
    void unqualifiedItemSamplesJudgeTheItem() {
        billWithStandard();
        // 3 unqualified samples out of 10 give item 0 the result 2.
        script.run("set projsampqty 10 0", "set projunqualifiyqty 3 0");
        assertTrue(shown("show inspsubentity").contains("projunqualifiyqty=3, projckresult=2"));
    }

    @Test
    void changingAnItemsLimitDropsItsMeasuredValues() {
        // Changing item 1's upper limit drops only u-803's values and keeps u-802's.
        script.run("open qcbd_joininspect 800", "set topvalue 9 1");
        String measures = shown("show submeasuredvalentity");
        assertTrue(measures.contains("projuuid=u-802") && !measures.contains("u-803"), measures);
    }

    @Test
    void aMatchingDimensionGivesTheRowThePlansStandardAndAHeaderOneRematchesEveryRow() {
        // Material 400 on row 1 matches a plan that gives STD1.
        script.run("open qcbd_joininspect", "addrow matintoentity", "addrow matintoentity", "set materialid 400 1");
        assertTrue(shown("show matintoentity").contains("matintoentity[1] {seq=2, materialid=M01, inspectionstd=STD1}"));
        // With row 0 also M01, changing the header org to 104 rematches both rows to STD2.
        script.run("set materialid 400 0", "set org 104");
        String rows = shown("show matintoentity");
        assertTrue(rows.contains("[0] {seq=1, materialid=M01, inspectionstd=STD2") && rows.contains("[1] {seq=2, materialid=M01, "
                + "inspectionstd=STD2"), rows);
    }

    @Test
    void thePlanListOfTheSelectedRowGivesItsStandard() {
        script.run("open qcbd_joininspect", "addrow matintoentity", "set materialid 400 0", "row matintoentity 0");
        // the setup rows of the org's plans that the row meets
        assertTrue(shown("op selectinspectpro").contains(BILL + "show lookup list (entryentity) qcbd_inspectpro null {} filter entryentity.id in [9601, 9603]"));
        // Choosing setup row 9603 gives the selected row STD2.
        script.run("select 9603", "return");
        assertTrue(shown("show matintoentity").contains("inspectionstd=STD2"));
    }

    @Test
    void movingPastTheFirstOrLastMaterialRowIsRefused() {
        // From row 1 of two rows, next is refused, previous selects row 0, and a second previous
        // is refused.
        script.run("open qcbd_joininspect", "addrow matintoentity", "addrow matintoentity", "row matintoentity 1");
        assertTrue(shown("op nextentry").contains(BILL + "tip: 已经是最后一行。"));
        assertTrue(shown("op previousentry").contains(BILL + "selected rows matintoentity: [0]"));
        assertTrue(shown("op previousentry").contains(BILL + "tip: 已经是第一行。"));
    }

    @Test
    void itemRowsAreAddedWithAKeyDeletedWithTheirMeasuredValuesAndSamplesAreCreated() {
        // In a draft of bill 800, a new item row gets a uquuid, and deleting both original items
        // removes every measured value.
        script.run("open qcbd_joininspect 800", "set billstatus A", "op newentry-inspitem");
        assertTrue(shown("show inspsubentity").contains("[2] {seq=3, uquuid="));
        script.run("row inspsubentity 0,1", "op deleteentry-inspitem");
        assertTrue(shown("show submeasuredvalentity").isEmpty());
        // Created samples are numbered from 1, so index 1 has samplenum 2.
        script.run("op createsamp");
        assertTrue(shown("show subsampleresentity").contains("subsampleresentity[1] {seq=2, samplenum=2"));
    }

    @Test
    void updateMeasuresListsTheJointItemsAndBringsThePickedItemsValuesToTheSameItems() {
        // Update measures lists joint bills. Picking items 803 and 802 copies their values to the
        // matching items, which read 1/0 and 2/0 because no samples exist yet.
        billWithStandard();
        assertTrue(shown("op updatemeasures").contains(BILL + "show list qcbd_joininspect"));
        script.run("select 803,802", "return");
        List<String> items = script.run("show inspsubentity");
        assertTrue(items.get(0).contains("projckvalstr=1/0") && items.get(1).contains("projckvalstr=2/0"), items.toString());
        String measures = shown("show submeasuredvalentity");
        assertTrue(measures.contains("samp_seq=1, measuredval_deter=, measuredval_rat=6.2"), measures);
        assertTrue(measures.contains("samp_seq=2, measuredval_deter=, measuredval_rat=7.5, measuredval=7.5, measure_comment=二号样"));
    }

    @Test
    void clearMeasuresNeedsSelectedItemsAndAsksBeforeClearingThem() {
        // With no item selected the clear is refused. With item 1 selected it asks first, and Yes
        // removes only u-803's values.
        script.run("open qcbd_joininspect 800", "set billstatus A");
        assertTrue(shown("op clearmeasures").contains(BILL + "tip: 请选择检验项目分录。"));
        script.run("row inspsubentity 1");
        assertTrue(shown("op clearmeasures").contains(BILL + "confirm (OKCancel): 选中的1条分录清空实测值后将不能恢复，确定要清空实测值吗？"));
        script.run("answer Yes");
        String measures = shown("show submeasuredvalentity");
        assertTrue(measures.contains("u-802") && !measures.contains("u-803"), measures);
    }

    @Test
    void lookupsOfTheUnitNeedAMaterialAndTheInspectorAndSignsAreLimited() {
        // The unit lookup needs a material, and the joint inspector lookup offers only U01. Once
        // STD1 is set, row 0's sign lookup offers only Y.
        script.run("open qcbd_joininspect", "addrow matintoentity");
        assertTrue(shown("f7 unit 0").contains(BILL + "tip: 请先选择物料。"));
        assertEquals(BILL + "f7 joininspector: 200 U01", shown("f7 joininspector"));
        script.run("set materialcfg 820 0", "set inspectionstd 700 0");
        assertEquals(BILL + "f7 matchflag: 7 Y", shown("f7 matchflag 0"));
    }

    @Test
    void pickedInspectionItemsFillTheCurrentItemRowAndAddRows() {
        billWithStandard();
        // Items 612 and 611, picked for item 0, fill row 0 and add one row, giving three. I02
        // moves from row 1 to row 2, so the added row follows the current one.
        script.run("row inspsubentity 0", "f7 inspectionitem 0", "pick inspectionitem 612,611 0");
        List<String> items = script.run("show inspsubentity");
        assertEquals(3, items.size(), items.toString());
        assertTrue(items.get(0).contains("inspectionitem=I03") && items.get(2).contains("inspectionitem=I02"), items.toString());
    }

    @Test
    void theCheckValueEditorsReturnIsWrittenInADraftAndIgnoredOnceAudited() {
        // On bill 800 in status C, the editor's returned value NG is not written. After the status
        // is set to A, the same return is written.
        script.run("open qcbd_joininspect 800", "row inspsubentity 0", "cell inspsubentity projckvalstr 0",
                "return {\"submeasuredvalentity\": [{\"projuuid\": \"u-802\", \"measuredval\": \"NG\"}]}");
        assertFalse(shown("show submeasuredvalentity").contains("NG"));
        script.run("set billstatus A", "row inspsubentity 0", "cell inspsubentity projckvalstr 0",
                "return {\"submeasuredvalentity\": [{\"projuuid\": \"u-802\", \"measuredval\": \"NG\"}]}");
        assertTrue(shown("show submeasuredvalentity").contains("measuredval=NG"));
    }

    @Test
    void savingTwiceTheSameNumberGivesFieldTips() {
        // Saving a new bill with number JI-0 shows a field tip on billno saying the data already
        // exists.
        script.run("open qcbd_joininspect", "set billno JI-0");
        String shown = shown("op save");
        assertTrue(shown.contains(BILL + "field tip billno Error: 数据已存在"), shown);
    }
}
