/*
 * Checks the inspection project form. Each test starts from a new project of org 100 with one
 * setup row, sets fields, and reads back row values or the control lines printed. The setup type
 * switches columns, and the business type governs the wide strict rule and the route lookup. A
 * standard fills detail rows only while join inspection is ticked, and the match dimensions must
 * keep the preset ones.
 */
package kd.qmc.qcbd.formplugin.basedata.inspectpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

class InspectProBasePluginTest {

    private static final String FORM = "[qcbd_inspectpro] ";

    private final Script script = new Script();

    /** A new project of org 100 with one setup row. */
    @BeforeEach
    void newProject() {
        script.run("data inspectpro-data.json", "open qcbd_inspectpro", "set createorg 100", "addrow entryentity");
    }

    /**
     * The regex anchors on a brace or space before the name and captures up to the next comma or
     * brace, so materielid gives "801" or "null". If the field is absent, replaceAll returns the
     * whole line unchanged.
     */
    private String row(String field) {
        String line = script.run("show entryentity").get(0);
        return line.replaceAll(".*[{ ]" + field + "=([^,}]*).*", "$1");
    }

    @Test
    void aNewProjectGetsThePresetMatchDimensions() {
        // A new project gets the two preset dimensions without any input.
        assertEquals(Arrays.asList(FORM + "promatchdimen = [DIM-BIZTYPE, DIM-MATERIAL]"), script.run("show promatchdimen"));
    }

    @Test
    void theSetupTypeShowsItsColumnsAndClearsTheOtherField() {
        assertEquals(Arrays.asList(FORM + "hide materieltype,materieltypename", FORM + "show materielid,materielname"),
            script.run("set setuptype 0"));
        script.run("set materielid 801");
        assertEquals(Arrays.asList(FORM + "show materieltype,materieltypename", FORM + "hide materielid,materielname"),
            script.run("set setuptype 1"));
        // Switching to type 1 clears the material set under type 0.
        assertEquals("null", row("materielid"));
    }

    @Test
    void aBusinessTypeOtherThanQcp001ClearsTheWideStrictRule() {
        // the shipped incoming-inspection type
        script.run("set wstrspro 1301", "set biztypeid 1102000001");
        // Under business type 1102000001 the rule 1301 stays set as WS-1.
        assertEquals("WS-1", row("wstrspro"));
        script.run("set biztypeid 202");
        // Business type 202 clears it.
        assertEquals("null", row("wstrspro"));
    }

    @Test
    void theRouteLookupFollowsTheBusinessTypeAndAPickedRouteGivesItsOperation() {
        // Each business type offers a different single route.
        assertEquals(Arrays.asList(FORM + "f7 qroute: 301 R-INSP"), script.run("set biztypeid 202", "f7 qroute"));
        assertEquals(Arrays.asList(FORM + "f7 qroute: 302 R-FIRST"), script.run("set biztypeid 203", "f7 qroute"));
        script.run("pick qroute 302");
        // A picked route fills its operation number, and a later pick overwrites it.
        assertEquals("20", row("operationno"));
        script.run("pick qroute 301");
        assertEquals("10", row("operationno"));
        assertEquals("OP-10", row("oproperation"));
    }

    @Test
    void aStandardRebuildsTheDetailRowsWhileJoinInspectionIsTicked() {
        script.run("set inspectstd 501");
        // Without join inspection the standard adds no detail rows.
        assertEquals(Arrays.asList(), script.run("show subprojentry"));
        script.run("set joininspectflag true", "set inspectstd 501");
        List<String> rows = script.run("show subprojentry");
        assertEquals(2, rows.size());
        // Each detail row copies the check item, the unit and the standard's entry id 5011.
        assertTrue(rows.get(0).contains("checkitems=CI-LEN") && rows.get(0).contains("unitid=mm")
            && rows.get(0).contains("stdentryid=5011"), rows.toString());
        script.run("set joininspectflag false");
        // Unticking the flag removes the detail rows.
        assertEquals(Arrays.asList(), script.run("show subprojentry"));
    }

    @Test
    void aJointInspectorIsClearedOnADetailRowWithoutJoinInspection() {
        script.run("set joininspectflag true", "set inspectstd 501", "set joininspector 12 0");
        // Row 1 is reset by an update and ends with a null inspector, while row 0 keeps U-QC.
        assertEquals(Arrays.asList(FORM + "update joininspector row 1"), script.run("set joininspector 12 1"));
        List<String> rows = script.run("show subprojentry");
        assertTrue(rows.get(0).contains("joininspector=U-QC") && rows.get(1).contains("joininspector=null"),
            rows.toString());
    }

    @Test
    void theInspectorLookupOffersTheQualityGroupUsersOfTheOrg() {
        // Only user 12 is offered for org 100.
        assertEquals(Arrays.asList(FORM + "f7 inspectuser: 12 U-QC"), script.run("f7 inspectuser"));
    }

    @Test
    void previousAndNextMoveTheSetupRowAndStopAtTheEnds() {
        script.run("addrow entryentity");
        // After the second addrow, previous moves the selection to row 0. Trying again is refused
        // at the first row.
        assertEquals(Arrays.asList(FORM + "selected rows entryentity: [0]", FORM + "operation previousentry: success"),
            script.run("op previousentry"));
        assertEquals(Arrays.asList(FORM + "tip: 已经是第一行。", FORM + "operation previousentry cancelled"),
            script.run("op previousentry"));
        script.run("op nextentry");
        // The first next reaches row 1; a further next stops at the last row.
        assertEquals(FORM + "tip: 已经是最后一行。", script.run("op nextentry").get(0));
    }

    @Test
    void dimensionsWithoutAPresetOneAreRefusedAndRestored() {
        // A set without the material dimension is refused, and the field is restored to the preset
        // pair.
        assertEquals(Arrays.asList(FORM + "tip: 匹配维度必须包含预置维度：物料。", FORM + "update promatchdimen"),
            script.run("set promatchdimen 1615104834913007616"));
        assertEquals(Arrays.asList(FORM + "promatchdimen = [DIM-BIZTYPE, DIM-MATERIAL]"), script.run("show promatchdimen"));
    }
}
