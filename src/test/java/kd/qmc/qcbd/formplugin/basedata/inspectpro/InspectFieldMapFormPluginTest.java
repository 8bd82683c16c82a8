/*
 * Opens the inspection field map with inspectpro-data.json before each test. A row's field picker
 * needs a match dimension and a bill entity on that row. It offers a filtered field tree, and the
 * key returned fills the row's caption and key. The last case drives the match dimension form,
 * whose picker offers a reduced project tree.
 */
package kd.qmc.qcbd.formplugin.basedata.inspectpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/** The field map, and the match dimension form (InepectProDimenPlugin). */
class InspectFieldMapFormPluginTest {

    /**
     * Prefix of every line the field map form prints.
     */
    private static final String FORM = "[qcbd_inspectfieldmap] ";

    private final Script script = new Script();

    @BeforeEach
    void openFieldMap() {
        script.run("data inspectpro-data.json", "open qcbd_inspectfieldmap");
    }

    @Test
    void aDimensionLeavesOneEmptyRow() {
        // Setting the dimension after an entity and an extra row leaves one row that holds only
        // its sequence number.
        script.run("set entityobject qcbd_invinspectapply 0", "addrow entryentity", "set calfield 1599303399160004608");
        assertEquals(Arrays.asList(FORM + "entryentity[0] {seq=1}"), script.run("show entryentity"));
    }

    @Test
    void theFieldPickerNeedsADimension() {
        // Without a dimension the click on row 0 is cancelled with a tip.
        assertEquals(Arrays.asList(FORM + "tip: 请选择匹配维度。", FORM + "click billfieldname cancelled"),
            script.run("click billfieldname 0"));
    }

    @Test
    void theFieldPickerNeedsTheEntityOfTheRow() {
        // The tip names the row one-based: index 0 is row 1.
        assertEquals(Arrays.asList(FORM + "tip: 请选择第1行的单据实体。", FORM + "click billfieldname cancelled"),
            script.run("set calfield 1599303399160004608", "click billfieldname 0"));
    }

    @Test
    void thePickedFieldOfTheDimensionsTypeFillsTheRowUntilCleared() {
        List<String> shown = script.run("set calfield 1599303399160004608", "set entityobject qcbd_invinspectapply 0",
            "click billfieldname 0");
        // The tree data in the output escapes its quotes. It holds materialid but not applyqty, so
        // not every field of the entity is offered.
        assertTrue(shown.get(0).contains("\\\"id\\\":\\\"materialid\\\"") && !shown.get(0).contains("applyqty"), shown.get(0));
        script.run("return \"materialid\"");
        // Returning the key fills both the caption and the key.
        assertEquals(Arrays.asList(FORM + "entryentity[0] {seq=1, entityobject=qcbd_invinspectapply, "
            + "billfieldname=物料, billfield=materialid}"), script.run("show entryentity"));
        // clearcontents empties the entity and both field columns.
        script.run("op clearcontents");
        assertEquals(Arrays.asList(FORM + "entryentity[0] {seq=1, entityobject=null, billfieldname=null, billfield=null}"),
            script.run("show entryentity"));
        // a field the metadata gives no caption has its key
        script.run("set entityobject qcp_baddealpbill 0", "click billfieldname 0", "return \"materielid\"");
        assertEquals(Arrays.asList(FORM + "entryentity[0] {seq=1, entityobject=qcp_baddealpbill, "
            + "billfieldname=materielid, billfield=materielid}"), script.run("show entryentity"));
    }

    @Test
    void theClearItemIsLockedOnceTheMapIsNoLongerSaved() {
        // Submit prints its success, a row update and a lock on row 0's clear item.
        assertEquals(Arrays.asList(FORM + "operation submit: success", FORM + "update entryentity",
            FORM + "lock clearcontents row 0"), script.run("op submit"));
    }

    @Test
    void aDimensionStandsForTheFieldPickedFromTheReducedProjectTree() {
        script.run("open qcbd_pro_matchdimen");
        List<String> shown = script.run("click profieldname");
        // The offered tree includes biztypeid and leaves out createorg, inspectstd and
        // subprojentry.
        assertTrue(shown.get(0).contains("\\\"id\\\":\\\"biztypeid\\\"") && !shown.get(0).contains("createorg")
            && !shown.get(0).contains("inspectstd") && !shown.get(0).contains("subprojentry"), shown.get(0));
        script.run("return \"qroute\"");
        assertEquals(Arrays.asList("[qcbd_pro_matchdimen] {profieldname=工艺路线, profield=qroute}"), script.run("show"));
        // an entity node is no field
        script.run("click profieldname");
        // Returning an entity node closes the picker and leaves the dimension as it was.
        assertEquals(Arrays.asList("[botp_selectfield] closed"), script.run("return \"entryentity\""));
        assertEquals(Arrays.asList("[qcbd_pro_matchdimen] {profieldname=工艺路线, profield=qroute}"), script.run("show"));
    }
}
