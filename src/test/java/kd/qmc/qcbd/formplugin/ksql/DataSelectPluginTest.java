/*
 * Tests the data lookup form qcbd_selectdata by driving it with text commands through the Script
 * runner and checking the lines it prints. The picker helper loads the scheme records and sets the
 * entityid parameter, then runs the test's commands. The same Script object is used across a
 * test's run calls, so each run continues the state that the earlier ones left. The tests check
 * the grid's columns and row order, filtering by number, and paging of large record sets.
 */
package kd.qmc.qcbd.formplugin.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.qmc.qcbd.formplugin.Script;

class DataSelectPluginTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
     * its own runner.
     */
    private final Script script = new Script();

    private List<String> picker(String... commands) {
        // The data and parameter go in before the caller's commands, which begin with opening the
        // form.
        script.run("data ksql-schemes.json", "param entityid \"qcbd_ksqlscheme\"");
        return script.run(commands);
    }

    @Test
    void theLookupShowsTheEntitysRecordsWithItsColumnsNewestFirst() {
        List<String> shown = picker("open qcbd_selectdata", "show entryentity", "show allpage");
        assertTrue(shown.contains("[qcbd_selectdata] control entryentity: {columns=[{key=number, caption=编码}, "
                + "{key=name, caption=名称}, {key=annotation, caption=描述}, {key=presetdate, caption=预置日期}, "
                + "{key=presetuser, caption=预置用户}, {key=presetorg, caption=预置组织}, "
                + "{key=disposedata, caption=空值补零}, {key=id, caption=主键}], id=entryentity}"), shown.toString());
        // The last four printed lines are the three record rows followed by the page count, so
        // first points at row 0.
        int first = shown.size() - 4;
        // The expected order is 102/S02, then S01, then T03.
        assertTrue(shown.get(first).matches(".*entryentity\\[0] \\{.*id=102, .*number=S02, name=方案二.*"), shown.get(first));
        assertTrue(shown.get(first + 1).contains("number=S01"), shown.get(first + 1));
        assertTrue(shown.get(first + 2).contains("number=T03"), shown.get(first + 2));
        assertEquals("[qcbd_selectdata] allpage = 1", shown.get(first + 3));
    }

    @Test
    void aQueryFiltersByNumberAndBlanksSeparateExactValues() {
        picker("open qcbd_selectdata", "set query S0");
        // With the query S0, only S01 and S02 remain out of S01, S02 and T03.
        assertEquals(2, script.run("show entryentity").size());
        // A blank splits the query into two values, and each value must match exactly, so S01 and
        // T03 are kept.
        script.run("set query S01 T03");
        List<String> shown = script.run("show entryentity");
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).contains("number=S01") && shown.get(1).contains("number=T03"), shown.toString());
        // an entity with neither number nor billno has no field to search: its records stay listed
        script.run("data inspectbill-data.json", "param entityid \"bos_sysparameter\"", "open qcbd_selectdata", "set query qcp");
        // One record is still listed after the query.
        assertEquals(1, script.run("show entryentity").size());
    }

    /**
     * Builds a payload for the store under the qcbd_ksqlscheme key with numbers N{from} to
     * N{to-1}. For example, schemes(0, 3) gives N0, N1 and N2.
     */
    private static JSONObject schemes(int from, int to) {
        JSONArray records = new JSONArray();
        for (int i = from; i < to; i++) {
            records.add(new JSONObject().fluentPut("number", "N" + i));
        }
        return new JSONObject().fluentPut("qcbd_ksqlscheme", records);
    }

    @Test
    void thePagesOfFiveThousandHoldEveryRecordTheQueryAdmits() {
        // 10000 records make 2 pages. The page count is the third line printed by the three
        // commands.
        Store.current().add(schemes(0, 10000));
        assertEquals("[qcbd_selectdata] allpage = 2", script.run("param entityid \"qcbd_ksqlscheme\"",
                "open qcbd_selectdata", "show allpage").get(2));
        // One more record brings the total to 10001.
        Store.current().add(schemes(10000, 10001));
        // Every number starts with N, so the query admits all 10001 records, which need 3 pages.
        // Two nextpage clicks move from page 1 to page 3.
        script.run("set query N", "click nextpage", "click nextpage");
        assertEquals(Arrays.asList("[qcbd_selectdata] allpage = 3", "[qcbd_selectdata] currentpage = 3"),
                script.run("show allpage", "show currentpage"));
        // Page 3 holds only the one record left over after two full pages.
        assertEquals(1, script.run("show entryentity").size());
    }
}
