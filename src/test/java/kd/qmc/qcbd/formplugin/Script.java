package kd.qmc.qcbd.formplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.FormRunner;

/**
 * Drives the plug-ins as the runner does: a new session, commands as a user gives them.
 */
public class Script {

    private final FormRunner runner = new FormRunner(new File("src/test/resources"));

    /** Runs the commands; returns what the views showed. */
    public List<String> run(String... commands) {
        List<String> shown = new ArrayList<>();
        for (String command : commands) {
            shown.addAll(runner.exec(command));
        }
        return shown;
    }
}
