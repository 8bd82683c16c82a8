/*
 * Imports inspection projects from JSON files into qcbd_inspectpro through the runner. Saved
 * projects are checked both by reloading them and by opening them in the page. A parameterized
 * test checks that each project of the refusals file reports its own message and that nothing from
 * that file is saved.
 */
package kd.qmc.qcbd.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.formplugin.Script;

class InspectProImportPluginTest {

    private final Script script = new Script();

    @BeforeEach
    void openProject() {
        // Each test starts with the loaded data and an open project page.
        script.run("data inspectpro-import-data.json", "open qcbd_inspectpro");
    }

    /**
     * Primary key of the material on the first entryentity row of a saved project.
     */
    private Object material(long project) {
        return BusinessDataServiceHelper.loadSingle(project, "qcbd_inspectpro").getDynamicObjectCollection("entryentity")
            .get(0).getDynamicObject("materielid").getPkValue();
    }

    /** The material M001 of each creating org; the standard's rows give the detail rows their ids. */
    @Test
    void projectsAreSavedWithTheirOrgsBaseDataAndTheStandardsRows() {
        List<String> shown = script.run("import inspectpro-import.json");
        // Bills 1 and 2 are saved under keys 100011 and 100017.
        assertTrue(shown.contains("[qcbd_inspectpro] import bill 1: saved 100011")
            && shown.contains("[qcbd_inspectpro] import bill 2: saved 100017"), shown.toString());
        // one without a business type is checked and saved as well
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[qcbd_inspectpro] import bill 3: saved")), shown.toString());
        // The same material number resolves to different keys, 801 and 802, one for each project.
        assertEquals(801L, material(100011L));
        assertEquals(802L, material(100017L));
        // The last three lines are the header, then the two subprojentry rows.
        shown = script.run("open qcbd_inspectpro 100011", "show", "show subprojentry");
        int at = shown.size() - 3;
        assertTrue(shown.get(at).contains("biztype=A"), shown.get(at));
        assertTrue(shown.get(at + 1).contains("joininspector=U-JOIN, stdentryid=5011"), shown.get(at + 1));
        // The second detail row has no joint inspector or department but still carries its
        // standard row id.
        assertTrue(shown.get(at + 2).contains("joininspector=null, joindept=null, stdentryid=5012"), shown.get(at + 2));
        shown = script.run("open qcbd_inspectpro 100017", "show", "show entryentity");
        // Project 100017 has business type B, and its entry row has no detail rows.
        assertTrue(shown.get(shown.size() - 2).contains("biztype=B"), shown.toString());
        assertTrue(shown.get(shown.size() - 1).contains("subprojentry=0 rows"), shown.toString());
    }

    /** Each project of inspectpro-import-refusals.json trips one check. */
    @ParameterizedTest
    @CsvSource({"1 row 1: 设置类型为物料时，“物料分类.分类编码”不应录入值", "2 row 0: 设置类型为物料分类时，“物料编码.编码”不应录入值",
        "3 row 1: 引入序号需要按照自然顺序进行排序。", "4 row 0: 质检员不在质检业务组内。",
        "5 row 0: 维度：“工艺路线编码”、“工序序列号”、“工序号”不能为空。", "6 row 0: 维度：“工艺路线编码”、“工序序列号”、“工序号”不匹配。",
        "7 row 0: 联合检验员不在质检业务组内。", "8 failed: 请检查传入的数据结构是否符合要求。"})
    void aProjectFailingACheckIsRefusedWithItsMessage(String message) {
        // Each CSV value is the bill number followed by either "row N:" and the message, or
        // "failed:" and the message.
        List<String> shown = script.run("import inspectpro-import-refusals.json");
        assertTrue(shown.contains("[qcbd_inspectpro] import bill " + message), shown.toString());
        // No line mentions saved, so none of the refusals file's projects is saved.
        assertTrue(shown.stream().noneMatch(line -> line.contains("saved")), shown.toString());
    }
}
