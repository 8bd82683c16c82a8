/*
 * Drives the feedback operation of qcbd_inspresproclog through the scripted runner. From an opened
 * record, a successful feedback shows a confirm, and answering it refreshes the list the record
 * was opened from and then closes the record. A failed feedback shows no confirm. Run from the
 * list itself, the feedback refreshes the list. With qcbd-data.json, record 1001 succeeds and 1002
 * fails.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class InspResProcLogPluginTest {

    /**
     * Each test instance has its own Script, and so its own runner.
     */
    private final Script script = new Script();

    @Test
    void feedbackConfirmsThenRefreshesTheParentAndCloses() {
        List<String> shown = script.run("data qcbd-data.json", "list qcbd_inspresproclog",
                "open qcbd_inspresproclog 1001", "op feedback");
        assertTrue(shown.contains("[qcbd_inspresproclog] confirm (OK): 处理成功，点击确定退出。"), shown.toString());

        // The order is asserted exactly: the list's billlistap refreshes first, then the refresh
        // operation runs, and the record closes last.
        shown = script.run("answer Yes");
        assertEquals(Arrays.asList("[qcbd_inspresproclog list] billlistap refreshed: 2 rows",
                "[qcbd_inspresproclog list] operation refresh: success", "[qcbd_inspresproclog] closed"), shown);
    }

    @Test
    void failedFeedbackShowsNoConfirm() {
        List<String> shown = script.run("data qcbd-data.json", "list qcbd_inspresproclog",
                "open qcbd_inspresproclog 1002", "op feedback");
        assertTrue(shown.stream().anyMatch(line -> line.contains("operation feedback failed")), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.contains("confirm")), shown.toString());
        // With no confirm open, answering raises IllegalStateException, shown as an exception
        // line.
        assertEquals(Arrays.asList("exception: java.lang.IllegalStateException: no confirm is open"), script.run("answer Yes"));
    }

    @Test
    void feedbackOnTheListRefreshesTheList() {
        List<String> shown = script.run("data qcbd-data.json", "list qcbd_inspresproclog", "select 1001",
                "op feedback");
        // Lines after the first two are compared: the feedback succeeds, then the list reloads its
        // 2 rows.
        assertEquals(Arrays.asList("[qcbd_inspresproclog list] operation feedback: success",
                "[qcbd_inspresproclog list] billlistap refreshed: 2 rows"), shown.subList(2, shown.size()));
    }
}
