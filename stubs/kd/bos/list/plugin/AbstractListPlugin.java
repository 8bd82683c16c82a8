// Stand-in for the host platform: the base of list plug-ins; they get the list toolbar's item clicks.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
}
