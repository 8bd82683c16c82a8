// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private boolean success = true;
	private String message = "";
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** The errors the operation's validation found, one a row or field. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}
}
