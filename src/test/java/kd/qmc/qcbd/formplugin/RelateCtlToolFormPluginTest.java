/*
 * Tests qcbd_relatectltool against metadata tables the test creates by SQL. The cloud choice
 * filters and clears the app lookup. getmetadata fills entryentity with the fields of the chosen
 * clouds and apps: those referencing a given base data under extractstyle 1, or multilingual text
 * fields under extractstyle 2. tool rebuilds the host before each test, and rows reads the entry
 * back.
 */
package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RelateCtlToolFormPluginTest {

    /**
     * Prefix of every line the tool's view shows.
     */
    private static final String R = "[qcbd_relatectltool] ";

    private final Script script = new Script();

    /** The host's metadata tables (clouds QMC and BASE, apps qcbd, qcp and bd), then the tool opened. */
    private List<String> tool(String... commands) {
        // Clouds 10 QMC and 11 BASE. Apps 20 qcbd and 21 qcp sit under 10, and 22 bd under 11.
        // Five main entities are each tied to an app through fbizappid.
        script.run("data repairtool-data.json",
                "sql create table t_meta_bizcloud (fid varchar(36), fnumber varchar(50));"
                        + "create table t_meta_bizapp (fid varchar(36), fnumber varchar(50), fbizcloudid varchar(36));"
                        + "create table t_meta_mainentityinfo (fdentityid varchar(36), fid varchar(80), fbizappid varchar(36))",
                "sql insert into t_meta_bizcloud values ('10', 'QMC'), ('11', 'BASE');"
                        + "insert into t_meta_bizapp values ('20', 'qcbd', '10'), ('21', 'qcp', '10'), ('22', 'bd', '11');"
                        + "insert into t_meta_mainentityinfo values ('qcbd_inspectpro', 'qcbd_inspectpro', '20'),"
                        + " ('qcbd_transactype', 'qcbd_transactype', '20'), ('qcp_inspecpbill', 'qcp_inspecpbill', '21'),"
                        + " ('bd_inspect_cfg', 'bd_inspect_cfg', '22'), ('qcp_nometa', 'qcp_nometa', '21')",
                "open qcbd_relatectltool");
        // Lines from the setup are dropped; only what the given commands showed is returned.
        return script.run(commands);
    }

    private List<String> rows() {
        // The regex removes everything up to "{seq=N, ", so a row compares from its cloud field
        // onward and keeps its closing brace.
        return script.run("show entryentity").stream().map(l -> l.replaceAll(".*\\{seq=\\d+, ", "")).collect(Collectors.toList());
    }

    @Test
    void appsOfTheChosenCloudsOnlyAndClearedWithTheClouds() {
        // With cloud 10 the lookup lists only apps 20 and 21. Changing the clouds to 10,11 clears
        // the chosen app, shown as [].
        assertEquals(Arrays.asList(R + "f7 mulbasedataapp: 20 qcbd, 21 qcp", R + "mulbasedataapp = []"),
                tool("set mulbasedatcloud 10", "f7 mulbasedataapp", "set mulbasedataapp 20", "set mulbasedatcloud 10,11", "show mulbasedataapp"));
    }

    @Test
    void appLookupNeedsACloud() {
        assertEquals(Arrays.asList(R + "tip: 请选择所属云", R + "f7 mulbasedataapp cancelled"), tool("f7 mulbasedataapp"));
    }

    @Test
    void fieldsReferencingTheBaseDataOfTheChosenClouds() {
        // With bd_biztype as the base data and no app chosen, five fields across both clouds come
        // back in cloud, app, page, then property order.
        tool("set mulbasedatcloud 10,11", "set extractstyle 1", "set formnumber bd_biztype", "click getmetadata");
        assertEquals(Arrays.asList(
                "cloud=BASE, app=bd, page=bd_inspect_cfg, propertykey=entryentity.inspecttype, propertyname=entryentity.inspecttype, iscrossapp=否}",
                "cloud=QMC, app=qcbd, page=qcbd_inspectpro, propertykey=biztypeid, propertyname=业务类型, iscrossapp=是}",
                "cloud=QMC, app=qcbd, page=qcbd_transactype, propertykey=biztypeid, propertyname=biztypeid, iscrossapp=是}",
                "cloud=QMC, app=qcbd, page=qcbd_transactype, propertykey=entryentity.biztype, propertyname=业务类型分录.业务类型, iscrossapp=是}",
                "cloud=QMC, app=qcp, page=qcp_inspecpbill, propertykey=biztype, propertyname=biztype, iscrossapp=是}"), rows());
        // Choosing app 21 narrows the same search to qcp's single field.
        script.run("set mulbasedataapp 21", "click getmetadata");
        assertEquals(Arrays.asList("cloud=QMC, app=qcp, page=qcp_inspecpbill, propertykey=biztype, propertyname=biztype, iscrossapp=是}"), rows());
    }

    @Test
    void multilingualTextFields() {
        tool("set mulbasedatcloud 10", "set extractstyle 2", "click getmetadata");
        // Text fields of cloud 10 yield only the name field of qcbd_inspectpro.
        assertEquals(Arrays.asList("cloud=QMC, app=qcbd, page=qcbd_inspectpro, propertykey=name, propertyname=名称, iscrossapp=是}"), rows());
    }

    @Test
    void extractingByBaseDataNeedsTheBaseData() {
        // Without formnumber, extracting by base data stops with a tip; the filter keeps only this
        // form's lines.
        assertEquals(Arrays.asList(R + "tip: 请选择被单据引用的基础资料。"), tool("set mulbasedatcloud 10", "set extractstyle 1", "click getmetadata")
                .stream().filter(l -> l.startsWith(R)).collect(Collectors.toList()));
    }

    @Test
    void extractingNeedsACloud() {
        // With no cloud chosen, the click shows only the cloud tip and fills no rows.
        assertEquals(Arrays.asList(R + "tip: 请选择所属云"), tool("set extractstyle 2", "click getmetadata"));
    }
}
