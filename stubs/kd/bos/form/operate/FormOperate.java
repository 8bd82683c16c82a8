// Stand-in for the host platform: an operation of a form, the source of the operation events.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

	private final String operateKey;

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	@Override
	public String getOperateKey() {
		return operateKey;
	}
}
