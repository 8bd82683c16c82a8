/*
 * Checks the template config form and list through a Script loaded with templet-data.json. It
 * covers the step transfer, preview, and setting the default template. Setting a default takes two
 * commands, the operation and then answer Yes to a confirm. An already-default template is refused
 * at once; the other refusals come only after the answer.
 */
package kd.qmc.qcbd.formplugin.basedata.customtemplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.formplugin.Script;

/**
 * The template config form and list. T01 is the default; T01 and T02 are preset; T03 is not audited, T04 not
 * globally shared, T05 disabled.
 */
class CustomtempletTest {

    /**
     * Start of the transfer control's line: the nine offered steps, followed by the selected ids
     * appended by each assertion.
     */
    private static final String STEPS = "[qcbd_customtemplet] transfercontainerap: 1 快速反应, 2 建立团队, 3 描述问题, "
            + "4 临时对策, 5 原因分析, 6 纠正措施, 7 效果确认, 8 预防措施, 9 问题关闭; selected ";

    private final Script script = new Script();

    @Test
    void formShowsTheStepsAndSavesTheChosenOnes() {
        // get(2) is T02's transfer line, which already holds steps 2 and 4.
        assertEquals(STEPS + "[2, 4]", script.run("data templet-data.json", "open qcbd_customtemplet 4002").get(2));
        script.run("open qcbd_customtemplet 4003", "transfer transfercontainerap 4,2", "item tbmain bar_save");
        // Steps picked as 4,2 are shown again as [2, 4] after reopening.
        assertEquals(STEPS + "[2, 4]", script.run("open qcbd_customtemplet 4003").get(1));
        // A transfer with no ids, once saved, empties the selection.
        script.run("transfer transfercontainerap", "item tbmain bar_save");
        assertEquals(STEPS + "[]", script.run("open qcbd_customtemplet 4003").get(1));
    }

    @Test
    void previewOpensTheCorrectiveActionFormOfTheTemplate() {
        script.run("data templet-data.json", "open qcbd_customtemplet 4002");
        // The template's id is passed as the parameter of the modal view-mode form.
        assertEquals("[qcbd_customtemplet] show form qcqi_correctandprevent Modal VIEW {\"id\":4002}",
                script.run("op preview").get(1));
    }

    @Test
    void setDefaultOnTheFormMakesTheTemplateTheOnlyDefault() {
        script.run("data templet-data.json", "open qcbd_customtemplet 4002", "op setdefault");
        assertEquals(Arrays.asList("[qcbd_customtemplet] success: 设置默认成功。"), script.run("answer Yes"));
        List<String> rows = script.run("list qcbd_customtemplet", "show");
        // T01 loses the flag and T02 gains it, so a single default remains.
        assertTrue(rows.get(1).contains("isdefault=false") && rows.get(2).contains("isdefault=true"), rows.toString());
    }

    @Test
    void setDefaultOnTheFormIsRefusedWithItsTip() {
        script.run("data templet-data.json", "open qcbd_customtemplet 4001");
        // T01 is already the default, so the tip comes before any confirm.
        assertEquals("[qcbd_customtemplet] tip: 已是默认模板，无需重复设置。", script.run("op setdefault").get(1));
        // subList(4, 5) picks the line printed after answer Yes, where unaudited T03 is refused.
        assertEquals(Arrays.asList("[qcbd_customtemplet] tip: 非审核状态不能设置为默认模板。"),
                script.run("open qcbd_customtemplet 4003", "op setdefault", "answer Yes").subList(4, 5));
        assertEquals(Arrays.asList("[qcbd_customtemplet] tip: 非全局共享策略不能设置为默认模板。"),
                script.run("open qcbd_customtemplet 4004", "op setdefault", "answer Yes").subList(4, 5));
        // Disabled T05 is refused with the usable-status message.
        assertEquals(Arrays.asList("[qcbd_customtemplet] tip: 默认模板使用状态应为可用。"),
                script.run("open qcbd_customtemplet 4005", "op setdefault", "answer Yes").subList(4, 5));
    }

    @Test
    void listRefusesToChangeTheStrategyOfPresetTemplates() {
        script.run("data templet-data.json", "list qcbd_customtemplet", "select 4001,4002,4003");
        // Both preset templates in the selection are named in one tip. T03, which is not preset,
        // is absent, and the item is cancelled.
        assertEquals(Arrays.asList("[qcbd_customtemplet list] tip: T01,T02为系统预置模板，不允许变更控制策略。",
                "[qcbd_customtemplet list] item bdctrlchange cancelled"), script.run("item toolbarap bdctrlchange"));
    }

    @Test
    void listPreviewTakesOneRow() {
        script.run("data templet-data.json", "list qcbd_customtemplet", "select 4003,4004");
        // Two selected rows refuse preview; a single row opens the form with its id.
        assertEquals("[qcbd_customtemplet list] tip: 该操作不支持多条记录。", script.run("item toolbarap preview").get(1));
        assertEquals("[qcbd_customtemplet list] show form qcqi_correctandprevent Modal VIEW {\"id\":4003}",
                script.run("select 4003", "item toolbarap preview").get(1));
    }

    @Test
    void setDefaultOnTheListSwitchesTheDefaultAndRefreshes() {
        script.run("data templet-data.json", "list qcbd_customtemplet", "select 4002", "item toolbarap setdefault");
        // On the list, Yes also refreshes all five rows.
        assertEquals(Arrays.asList("[qcbd_customtemplet list] success: 设置默认成功。",
                "[qcbd_customtemplet list] billlistap refreshed: 5 rows", "[qcbd_customtemplet list] operation refresh: success"),
                script.run("answer Yes"));
        assertTrue(script.run("show").get(1).contains("isdefault=true"));
    }

    @Test
    void setDefaultOnTheListShowsEveryFailedCheck() {
        script.run("data templet-data.json", "list qcbd_customtemplet", "select 4001");
        assertEquals("[qcbd_customtemplet list] tip: 已是默认模板，无需重复设置。", script.run("item toolbarap setdefault").get(1));
        script.run("select 4005", "item toolbarap setdefault");
        // On the list the disabled and unaudited refusals use their own wording, unlike the
        // form's. The shared-strategy message is the same on both.
        assertEquals(Arrays.asList("[qcbd_customtemplet list] tip: 不可用模板不能设为默认模板。"), script.run("answer Yes"));
        script.run("select 4003", "item toolbarap setdefault");
        assertEquals(Arrays.asList("[qcbd_customtemplet list] tip: 非审核模板不能设为默认模板。"), script.run("answer Yes"));
        script.run("select 4004", "item toolbarap setdefault");
        assertEquals(Arrays.asList("[qcbd_customtemplet list] tip: 非全局共享策略不能设置为默认模板。"), script.run("answer Yes"));
    }
}
