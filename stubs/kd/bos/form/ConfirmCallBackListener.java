// Stand-in for the host platform: names the plug-in whose confirmCallBack gets the answer to a confirm.
package kd.bos.form;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final IFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
