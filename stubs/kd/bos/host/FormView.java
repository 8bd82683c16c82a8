// Stand-in for the host platform: an open form (or list) with its plug-ins, model and controls, made from its
// metadata. It records what a user would see as lines the runner prints.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Builds a form or list view from its metadata: the constructor makes the data model, then
 * controls (declared ones first, an entry grid per entry, an edit per field, plus a bill list and
 * toolbar for lists), each class looked up across CONTROL_PACKAGES, then the plug-ins the metadata
 * names. open then fires the plug-in events in order and binds the entry grids. An operation runs
 * beforeDoOperation, then perform by its metadata type, where save checks must-input fields and
 * status operations check the status field against STATUS_CHANGES, then afterDoOperation. Most
 * view changes only print through the runner, and close removes the view and calls the opener's
 * closedCallBack.
 */
public class FormView implements IFormView {

	private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
			"kd.bos.form.field.", "kd.bos.list."};
	/** Status operations: the billstatus they need, and the one they set. */
	private static final Map<String, String[]> STATUS_CHANGES = new HashMap<>();

	static {
		STATUS_CHANGES.put("submit", new String[] {"A", "B"});
		STATUS_CHANGES.put("unsubmit", new String[] {"B", "A"});
		STATUS_CHANGES.put("audit", new String[] {"B", "C"});
		STATUS_CHANGES.put("unaudit", new String[] {"C", "A"});
	}

	public final Metadata meta;
	final boolean list;
	private final FormRunner runner;
	private final FormShowParameter parameter;
	private final FormView parent;
	final FormDataModel model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	Object returnData;
	/** Opened as a copy of the saved record (runner copy). */
	boolean copy;
	/** New data a conversion (push) gave, filled as an import fills a bill. */
	JSONObject pushed;
	private final String pageId;
	private final Map<String, String> pageCache = new HashMap<>();
	/** The fields a plug-in made must-input (for the host). */
	public final Set<String> mustInputs = new HashSet<>();

	FormView(FormRunner runner, Metadata meta, FormShowParameter parameter, FormView parent, boolean list) {
		this.runner = runner;
		this.meta = meta;
		this.parameter = parameter;
		this.parent = parent;
		this.list = list;
		this.pageId = meta.id + "-" + runner.nextPageNumber();
		if (parent != null && parameter.getParentPageId() == null) {
			parameter.setParentPageId(parent.getPageId());
		}
		this.model = new FormDataModel(this, meta.type);
		JSONObject declared = meta.json.getJSONObject("controls");
		if (declared != null) {
			for (String key : declared.keySet()) {
				// "Tab:page,page,...": a tab with its pages, the first shown
				String[] spec = declared.getString(key).split(":");
				addControl(key, spec[0]);
				if (spec.length > 1) {
					((Tab) controls.get(key)).select(spec[1].split(",")[0]);
				}
			}
		}
		addGrids(meta.type);
		addFieldEdits(meta.type);
		if (parameter.getAppId() == null) {
			parameter.setAppId(meta.json.getString("app"));
		}
		if (list) {
			addControl("billlistap", "BillList");
			addControl("toolbarap", "Toolbar");
		}
		for (String name : meta.names(list ? "listplugins" : "plugins")) {
			AbstractFormPlugin plugin = (AbstractFormPlugin) instance(name);
			if (plugin == null) {
				throw new IllegalStateException("no plug-in class " + name);
			}
			plugin.setView(this);
			plugins.add(plugin);
		}
	}

	/** A new object of the class, or null when there is no such class. */
	private static Object instance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className + ": " + e, e);
		}
	}

	private void addGrids(DynamicObjectType type) {
		for (DynamicProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				addControl(property.getName(), "EntryGrid");
				addGrids(((EntryProp) property)._collectionItemPropertyType);
			}
		}
	}

	/** An edit control for each field, by its type; one the metadata declares comes first. */
	private void addFieldEdits(DynamicObjectType type) {
		for (DynamicProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				addFieldEdits(((EntryProp) property)._collectionItemPropertyType);
			} else if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
				switch (property.getType().split(":")[0]) {
					case "basedata":
						addControl(property.getName(), "BasedataEdit");
						break;
					case "mulbasedata":
						addControl(property.getName(), "MulBasedataEdit");
						break;
					case "combo":
						addControl(property.getName(), "ComboEdit");
						break;
					case "date":
						addControl(property.getName(), "DateEdit");
						break;
					default:
						addControl(property.getName(), "FieldEdit");
				}
			}
		}
	}

	private void addControl(String key, String className) {
		for (String controlPackage : CONTROL_PACKAGES) {
			Control control = (Control) instance(controlPackage + className);
			if (control != null) {
				control.setKey(key);
				control.setView(this);
				controls.putIfAbsent(key, control);
				return;
			}
		}
		throw new IllegalStateException("no control class " + className + " for " + key);
	}

	/**
	 * Runs the opening events: initialize, loadCustomControlMetas, getEntityType, registerListener, new data (with the
	 * fields' defaults; createNewData, afterCreateNewData), copied data (afterCopyData) or loaded data
	 * (afterLoadData), beforeBindData, afterBindData; then the entry grids bind their rows.
	 */
	void open(Long pk) {
		EventObject event = new EventObject(this);
		fire(p -> p.initialize());
		LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
		fire(p -> p.loadCustomControlMetas(metas));
		metas.getItems().forEach(item -> print("control " + item.get("id") + ": " + item));
		GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(meta.type);
		fire(p -> p.getEntityType(entityType));
		if (entityType.getNewEntityType() != null) {
			model.setDataEntityType(entityType.getNewEntityType());
		}
		fire(p -> p.registerListener(event));
		if (!list && pushed != null) {
			DataImport.fillNew(this, pushed);
		} else if (!list && pk == null) {
			model.createNewData();
			meta.fillDefaults(model.getDataEntity());
			BizDataEventArgs newData = new BizDataEventArgs();
			fire(p -> p.createNewData(newData));
			if (newData.getDataEntity() != null) {
				model.setDataEntity((DynamicObject) newData.getDataEntity());
			}
			fire(p -> p.afterCreateNewData(event));
		} else if (!list && copy) {
			model.loadCopy(pk);
			fire(p -> p.afterCopyData(event));
		} else if (!list) {
			model.load(pk);
			fire(p -> p.afterLoadData(event));
		}
		if (list) {
			SetFilterEvent filterEvent = new SetFilterEvent(this);
			fire(p -> ((AbstractListPlugin) p).setFilter(filterEvent));
		}
		fire(p -> p.beforeBindData(event));
		fire(p -> p.afterBindData(event));
		controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).bindData());
		controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).packageData());
	}

	/** The records a list shows: the entity's, narrowed by the filters the list was opened with. */
	public List<DynamicObject> listRows() {
		List<QFilter> filters = parameter instanceof ListShowParameter
				? ((ListShowParameter) parameter).getListFilterParameter().all() : Collections.emptyList();
		return Store.current().query(meta.id, filters.toArray(new QFilter[0]));
	}

	void fire(Consumer<AbstractFormPlugin> event) {
		new ArrayList<>(plugins).forEach(event);
	}

	List<AbstractFormPlugin> plugins() {
		return plugins;
	}

	public void print(String line) {
		runner.print("[" + meta.id + (list ? " list" : "") + "] " + line);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public FormView getParentView() {
		return parent;
	}

	@Override
	public void showTipNotification(String message) {
		print("tip: " + message);
	}

	@Override
	public void showTipNotification(String message, int millis) {
		showTipNotification(message);
	}

	@Override
	public void showErrorNotification(String message) {
		print("error: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		print("success: " + message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		runner.confirm(this, listener);
		print("confirm (" + options + "): " + message);
	}

	@Override
	public void showForm(FormShowParameter showParameter) {
		runner.show(showParameter, this);
	}

	/** The whole view is shown again. */
	@Override
	public void updateView() {
		print("update view");
	}

	@Override
	public void openUrl(String url) {
		print("open url " + url);
	}

	/** An entry grid's update binds its rows again. */
	@Override
	public void updateView(String key) {
		print("update " + key);
		if (getControl(key) instanceof EntryGrid) {
			((EntryGrid) getControl(key)).bindData();
			((EntryGrid) getControl(key)).packageData();
		}
	}

	@Override
	public void updateView(String key, int row) {
		print("update " + key + " row " + row);
	}

	/** beforeDoOperation (a cancel stops here), the operation's type, then afterDoOperation with its result. */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		String type = meta.operation(operateKey);
		if (type == null) {
			throw new IllegalArgumentException(meta.id + " has no operation " + operateKey);
		}
		FormOperate operate = new FormOperate(operateKey, option);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		if (list) {
			before.setListSelectedData(((BillList) getControl("billlistap")).getSelectedRows());
		}
		fire(p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			print("operation " + operateKey + " cancelled");
			return result;
		}
		perform(type, operateKey, result);
		print("operation " + operateKey + (result.isSuccess() ? ": success" : " failed: " + result.getMessage()));
		fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
		return result;
	}

	/** Runs the operation's type; "newentry:<entry>" adds a row, "deleteentry:<entry>" deletes the selected rows. */
	private void perform(String type, String operateKey, OperationResult result) {
		if (type.startsWith("newentry:")) {
			model.createNewEntryRow(type.substring(type.indexOf(':') + 1));
			return;
		}
		if (type.startsWith("deleteentry:")) {
			String entry = type.substring(type.indexOf(':') + 1);
			model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
			return;
		}
		switch (type.split(":")[0]) {
			case "donothing":
				break;
			case "entryrowsplit":
				EntryRowSplit.run(this, type, result);
				break;
			case "refresh":
				if (list) {
					((BillList) getControl("billlistap")).refresh();
				} else if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
					model.load(model.getDataEntity().getPkValue());
				}
				break;
			case "close":
				close();
				break;
			case "draw":
				ListShowParameter sources = new ListShowParameter();
				sources.setBillFormId(type.substring(type.indexOf(':') + 1));
				sources.getOpenStyle().setShowType(ShowType.Modal);
				showForm(sources);
				break;
			case "save":
			case "delete":
			case "submit":
			case "unsubmit":
			case "audit":
			case "unaudit":
				for (DynamicObject target : targets()) {
					String error = "save".equals(type) ? mustInput(meta.json, target, "", result) : null;
					if (error == null) {
						error = apply(type, target);
					}
					if (error != null) {
						result.setSuccess(false);
						result.setMessage(error);
					}
				}
				break;
			default:
				if (!type.contains(".")) {
					throw new IllegalArgumentException("operation type " + type + " is not run by the stand-in");
				}
				AbstractOperationServicePlugIn handler = (AbstractOperationServicePlugIn) instance(type);
				handler.setOperationResult(result);
				handler.beginOperationTransaction(
						new BeginOperationTransactionArgs(targets().toArray(new DynamicObject[0])));
		}
	}

	/**
	 * Save refuses data whose must-input fields (metadata "must": true, or made so by a plug-in) are empty: an error
	 * a field and row in the result; their text, or null when all are filled.
	 */
	private String mustInput(JSONObject level, DynamicObject data, String where, OperationResult result) {
		int before = result.getAllErrorInfo().size();
		JSONObject fields = level.getJSONObject("fields");
		for (String key : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
			Object spec = fields.get(key);
			Object value = data.get(key);
			boolean must = spec instanceof JSONObject && ((JSONObject) spec).getBooleanValue("must") || mustInputs.contains(key);
			if (must && (value == null
					|| value.toString().trim().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
				String name = spec instanceof JSONObject ? ((JSONObject) spec).getString("name") : null;
				result.getAllErrorInfo().add(new OperateErrorInfo(where + "请填写“" + (name == null ? key : name) + "”"));
			}
		}
		JSONObject entries = level.getJSONObject("entries");
		for (String key : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
			DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
			for (int i = 0; i < rows.size(); i++) {
				mustInput(entries.getJSONObject(key), rows.get(i), where + key + " 第" + (i + 1) + "行：", result);
			}
		}
		List<OperateErrorInfo> errors = result.getAllErrorInfo().subList(before, result.getAllErrorInfo().size());
		return errors.isEmpty() ? null : errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("；"));
	}

	/** What an operation works on: the form's data, or the list's selected records. */
	private List<DynamicObject> targets() {
		if (!list) {
			return Collections.singletonList(model.getDataEntity());
		}
		BillList billList = getControl("billlistap");
		return billList.getSelectedRows().stream().map(row -> Store.current().load(meta.id, row.getPrimaryKeyValue()))
				.collect(Collectors.toList());
	}

	/** Runs a stored operation on one record; the error text, or null. */
	private String apply(String type, DynamicObject target) {
		if ("delete".equals(type)) {
			if (target.getPkValue() != null) {
				Store.current().delete(meta.id, target.getPkValue());
			}
			return null;
		}
		String[] change = STATUS_CHANGES.get(type);
		if (change != null) {
			String field = meta.type.getProperty("billstatus") == null && meta.type.getProperty("status") != null
					? "status" : "billstatus";
			String status = target.getString(field) == null ? "A" : target.getString(field);
			if (!change[0].equals(status)) {
				return target.getString("number") + ": " + field + " " + status + " does not allow " + type;
			}
			target.set(field, change[1]);
		}
		Store.current().save(meta.id, target);
		if (!list) {
			// What is saved no longer counts as an unsaved change.
			model.setDataChanged(false);
		}
		return null;
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
		print("return " + JSON.toJSONString(data));
	}

	@Override
	public String getEntityId() {
		return meta.id;
	}

	/** The open form of the page, or null (its plug-ins are not called here either). */
	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return runner.view(pageId);
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			@Override
			public void remove(String key) {
				pageCache.remove(key);
			}

			@Override
			public Map<String, String> getAll() {
				return pageCache;
			}
		};
	}

	/** The client proxy prints the actions sent to the client. */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceClass) {
		if (serviceClass != IClientViewProxy.class) {
			return null;
		}
		return (T) (IClientViewProxy) (name, param) -> print("client " + name + " " + param);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		print((enable ? "enable " : "lock ") + String.join(", ", keys));
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		print((enable ? "enable " : "lock ") + String.join(", ", keys) + " row " + row);
	}

	@Override
	public void showFieldTip(FieldTip fieldTip) {
		String tip = fieldTip.getTip();
		print("field tip " + fieldTip.getFieldKey() + (tip == null || tip.isEmpty() ? " cleared"
				: " " + fieldTip.getLevel() + ": " + tip));
	}

	/** beforeClosed (a cancel keeps the form), then the opener's closedCallBack with the returned data. */
	@Override
	public void close() {
		BeforeClosedEvent event = new BeforeClosedEvent(this);
		fire(p -> p.beforeClosed(event));
		if (event.isCancel()) {
			print("close cancelled");
			return;
		}
		List<String> changed = new ArrayList<>();
		if (event.isCheckDataChange() && !list && "bill".equals(meta.json.getString("type"))) {
			changedFields(model.getDataEntity(), changed);
		}
		if (!changed.isEmpty()) {
			print("unsaved changes: " + String.join(", ", changed));
		}
		runner.remove(this);
		print("closed");
		CloseCallBack callBack = parameter.getCloseCallBack();
		if (callBack != null) {
			((AbstractFormPlugin) callBack.getPlugin())
					.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}

	/** The controls of the form (for the host). */
	public Collection<Control> getControls() {
		return controls.values();
	}

	/** The fields edited since the data was loaded or saved that still count as changes (of rows too), once each. */
	private static void changedFields(DynamicObject object, List<String> changed) {
		Store.forEachObject(object, each -> each.getDataEntityState().getBizChangedProperties().stream()
				.map(p -> p.getName()).filter(name -> !changed.contains(name)).forEach(changed::add));
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		print((visible ? "show " : "hide ") + String.join(",", keys));
	}
}
