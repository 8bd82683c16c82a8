/*
 * Tests the edit page of qcbd_acceptrecord opened as user 3001 in org 2001. The tests cover its
 * defaults, the transactype lookup tied to biztype, the checks draw makes before it runs, and the
 * confirm before deleting rows of a saved record.
 */
package kd.qmc.qcbd.formplugin.acceptrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class AcceptRecordEditTest {

    private final Script script = new Script();

    @BeforeEach
    void newRecord() {
        // The context is set before open, so the new record's defaults come from org 2001, shown
        // as ORG-A.
        script.run("data urgentpass-data.json", "context user=3001 org=2001", "open qcbd_acceptrecord");
    }

    @Test
    void aNewRecordGetsTheFirstDefaultTransactionTypeAndClearingTheBizTypeClearsIt() {
        // A new record shows status A, business type qcp-001 and transaction type TT-02, the first
        // one the lookup lists.
        assertEquals("[qcbd_acceptrecord] {billstatus=A, billtype=qcbd_acceptrecord_BT_S, org=ORG-A, materialentry=0 rows, "
                + "biztype=qcp-001, transactype=TT-02}", script.run("show").get(0));
        // Clearing biztype also clears the chosen transactype.
        assertEquals("[qcbd_acceptrecord] transactype = null", script.run("set biztype null", "show transactype").get(0));
    }

    @Test
    void theTransactionTypeLookupListsTheTypesOfTheBizType() {
        // The types of biztype qcp-001, in the order the lookup lists them.
        assertEquals(Arrays.asList("[qcbd_acceptrecord] f7 transactype: 8001 TT-02, 8002 TT-01, 8004 TT-03"),
                script.run("f7 transactype"));
    }

    @Test
    void theTransactionTypeLookupNeedsTheBizType() {
        assertEquals(Arrays.asList("[qcbd_acceptrecord] tip: 请选择业务类型。", "[qcbd_acceptrecord] f7 transactype cancelled"),
                script.run("set biztype null", "f7 transactype"));
    }

    @Test
    void drawNeedsTheOrg() {
        assertEquals(Arrays.asList("[qcbd_acceptrecord] error: 请选择质检组织。", "[qcbd_acceptrecord] operation draw cancelled"),
                script.run("set org null", "set biztype null", "op draw"));
    }

    @Test
    void drawNeedsTheBizType() {
        assertEquals(Arrays.asList("[qcbd_acceptrecord] error: 请选择业务类型。", "[qcbd_acceptrecord] operation draw cancelled"),
                script.run("set biztype null", "op draw"));
    }

    @Test
    void deletingRowsOfASavedRecordAsksFirstAndOfANewOneDeletesAtOnce() {
        // On an unsaved record, deleting selected row 0 needs no confirm.
        script.run("addrow materialentry", "addrow materialentry", "row materialentry 0");
        assertEquals(Arrays.asList("[qcbd_acceptrecord] operation deleteentry: success"), script.run("op deleteentry"));
        // After save, deleting row 1 asks first, and the operation stays cancelled until answered.
        script.run("addrow materialentry", "op save", "row materialentry 1");
        assertEquals(Arrays.asList("[qcbd_acceptrecord] confirm (OKCancel): 该单据的物料分录已生成验收编号，删除分录或单据后，"
                + "将清除物料分录在来料检验单中的验收编号。", "[qcbd_acceptrecord] operation deleteentry cancelled"),
                script.run("op deleteentry"));
        // Cancel keeps both rows; show prints one line per row.
        assertEquals(2, script.run("answer Cancel", "show materialentry").size());
        script.run("op deleteentry");
        // The delete is run again and OK lets it succeed, leaving one row.
        assertEquals(Arrays.asList("[qcbd_acceptrecord] operation deleteentry: success"), script.run("answer OK"));
        assertEquals(1, script.run("show materialentry").size());
    }
}
