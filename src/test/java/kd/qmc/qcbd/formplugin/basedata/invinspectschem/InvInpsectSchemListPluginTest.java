/*
 * Checks the stock inspection scheme list opened with inspectpro-data.json. Auto execution is
 * refused when the selection includes scheme 1202. Otherwise it confirms how many requests it
 * made, and OK opens their list. The show-disabled control is hidden only on a lookup that carries
 * the parameter.
 */
package kd.qmc.qcbd.formplugin.basedata.invinspectschem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class InvInpsectSchemListPluginTest {

    private static final String LIST = "[qcbd_invimpschem list] ";

    private final Script script = new Script();

    @BeforeEach
    void data() {
        script.run("data inspectpro-data.json", "list qcbd_invimpschem");
    }

    @Test
    void autoexecRefusesAnUnauditedScheme() {
        // Auditing of 1201 does not help: the whole operation is cancelled for the pair.
        assertEquals(Arrays.asList(LIST + "error: 只允许自动执行已审核且可用的执行方案。", LIST + "operation autoexec cancelled"),
            script.run("select 1201,1202", "op autoexec"));
    }

    @Test
    void autoexecOfAnAuditedSchemeOffersTheRequests() {
        assertEquals(Arrays.asList(LIST + "operation autoexec: success",
            LIST + "confirm (OKCancel): 已生成2张库存请检单，请点击确认，跳转至库存请检单列表查看。"),
            script.run("select 1201", "op autoexec"));
        // OK opens the request list with the two requests made.
        assertEquals("[qcbd_invinspectapply list] opened: 2 rows", script.run("answer OK").get(1));
    }

    @Test
    void aLookupAskedToHidesTheShowDisabledControl() {
        assertEquals(Arrays.asList(LIST + "opened: 2 rows", LIST + "hide isshowdisabled"),
            script.run("param isshowdisabled \"true\"", "lookup qcbd_invimpschem"));
        // The same parameter on a plain list leaves the control visible.
        assertEquals(Arrays.asList(LIST + "opened: 2 rows"), script.run("param isshowdisabled \"true\"", "list qcbd_invimpschem"));
    }
}
