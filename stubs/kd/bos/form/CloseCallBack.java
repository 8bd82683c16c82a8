// Stand-in for the host platform: names the plug-in whose closedCallBack gets a shown form's data when it closes.
package kd.bos.form;

public class CloseCallBack {

	private final IFormPlugin plugin;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
