// Stand-in for the host platform: the base of form plug-ins; the host calls its events, empty here.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	/** This plug-in listens to the clicks of these controls (buttons, containers). */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control != null) {
				control.addListener(ClickListener.class, this);
			}
		}
	}

	/** This plug-in listens to the item clicks of these toolbars. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control instanceof Toolbar) {
				((Toolbar) control).addItemClickListener(this);
			}
		}
	}

	/** The first event of an opened form, before registerListener. */
	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	/** Client metadata of controls made at run time (the host merges each item into its control). */
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	/** The plug-in may give the model another entity type (setNewEntityType). */
	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	/** The plug-in may give the new data object itself (setDataEntity). */
	public void createNewData(BizDataEventArgs e) {
	}

	/** A new bill copied from a saved one (runner copy). */
	public void afterCopyData(EventObject e) {
	}

	/** Before an imported bill's source data fills a new bill (runner import). */
	public void beforeImportData(BeforeImportDataEventArgs e) {
	}

	/** After an imported bill's source data filled the model, before it is saved. */
	public void afterImportData(ImportDataEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	/** A value the user typed, before it reaches the model (runner type); a cancel discards it. */
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}
}
