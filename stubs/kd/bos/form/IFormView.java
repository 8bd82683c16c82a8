// Stand-in for the host platform: the view of an open form; it shows what a user sees.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	<T extends Control> T getControl(String key);

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	void showTipNotification(String message);

	/** A tip shown for this many milliseconds. */
	void showTipNotification(String message, int millis);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showForm(FormShowParameter parameter);

	/** Shows the whole model again. */
	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	OperationResult invokeOperation(String operateKey);

	/** The operation with its options, which its beforeDoOperation reads through FormOperate.getOption(). */
	OperationResult invokeOperation(String operateKey, OperateOption option);

	/** The entity the form edits (its form id here). */
	String getEntityId();

	String getPageId();

	IFormView getViewNoPlugin(String pageId);

	/** A service of the view: IClientViewProxy; null for others. */
	<T> T getService(Class<T> serviceClass);

	void close();

	/** Shows a tip at a field; an empty tip clears it. */
	void showFieldTip(FieldTip fieldTip);

	/** The data the parent's closedCallBack gets when this form closes. */
	void returnDataToParent(Object data);

	/** Opens (downloads) the url in the client. */
	void openUrl(String url);

	IPageCache getPageCache();

	void setEnable(Boolean enable, String... keys);

	/** Enables or locks the cells of these entry fields on one row. */
	void setEnable(Boolean enable, int row, String... keys);

	/** Shows or hides the controls (fields, columns, panels, toolbar items). */
	void setVisible(Boolean visible, String... keys);
}
