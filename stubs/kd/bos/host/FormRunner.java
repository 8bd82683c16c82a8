// Stand-in for the host platform: the host's part. Runs a script, one command a line, as a user working in the
// client would, and prints what the view shows after each command. Commands act on the form on top.
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormRunner {

	private static FormRunner current;

	final Store store = new Store();
	final Database database = new Database();
	private final List<FormView> forms = new ArrayList<>();
	private final List<String> output = new ArrayList<>();
	private final Map<String, Object> params = new HashMap<>();
	private final File baseDir;
	private boolean echo;
	/** The bill a push converted, for the next open. */
	private JSONObject pushed;
	private FormView confirmView;
	private ConfirmCallBackListener confirmListener;
	private int pages;

	/** A new session; data files are read relative to baseDir. */
	public FormRunner(File baseDir) {
		this.baseDir = baseDir;
		current = this;
	}

	public static FormRunner current() {
		return current;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: FormRunner <script>");
			System.exit(2);
		}
		File script = new File(args[0]).getAbsoluteFile();
		FormRunner runner = new FormRunner(script.getParentFile());
		runner.echo = true;
		for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
			runner.exec(line);
		}
	}

	/** Runs one command line; returns the lines the view showed. */
	public List<String> exec(String line) {
		String command = line.trim();
		int from = output.size();
		if (command.isEmpty() || command.startsWith("#")) {
			return new ArrayList<>();
		}
		if (echo) {
			System.out.println("> " + command);
		}
		try {
			run(command, command.split("\\s+"));
		} catch (KDBizException e) {
			if (forms.isEmpty()) {
				print("error: " + e.getMessage());
			} else {
				top().showErrorNotification(e.getMessage());
			}
		} catch (Exception e) {
			print("exception: " + e);
		}
		return new ArrayList<>(output.subList(from, output.size()));
	}

	/** A line of the host's own, not shown by a form. */
	public void log(String line) {
		print("[host] " + line);
	}

	void print(String line) {
		output.add(line);
		if (echo) {
			System.out.println(line);
		}
	}

	private void run(String command, String[] words) throws IOException {
		switch (words[0]) {
			case "data":
				print("data: " + store.add(JSON.parseObject(read(words[1]), Feature.OrderedField)) + " records");
				break;
			case "context":
				context(words);
				break;
			case "sql":
				sql(rest(command, 1));
				break;
			case "param":
				params.put(words[1], JSON.parse(rest(command, 2)));
				break;
			case "open":
				open(metadata(words[1]), parameter(words[1]), topOrNull(), words.length > 2 ? Long.valueOf(words[2]) : null, false);
				break;
			case "copy":
				String copied = words.length > 1 ? words[1] : top().meta.id;
				Object pk = words.length > 1 ? words[2] : top().model.getDataEntity().getPkValue();
				open(metadata(copied), parameter(copied), topOrNull(), Long.valueOf(String.valueOf(pk)), false, true);
				break;
			case "push":
				pushed = JSON.parseObject(read(words[2]), Feature.OrderedField);
				open(metadata(words[1]), parameter(words[1]), topOrNull(), null, false);
				break;
			case "import":
				DataImport.run(top(), (JSONArray) JSON.parse(read(words[1]), Feature.OrderedField));
				break;
			case "list":
				ListShowParameter listParameter = new ListShowParameter();
				listParameter.setBillFormId(words[1]);
				open(metadata(words[1]), parameter(listParameter, words[1]), topOrNull(), null, true);
				break;
			case "lookup":
				open(metadata(words[1]), lookupParameter(words[1]), topOrNull(), null, true);
				break;
			case "select":
				select(words[1]);
				break;
			case "set":
				set(words[1], rest(command, 2));
				break;
			case "row":
				rows(words[1], Arrays.stream(words[2].split(",")).mapToInt(Integer::parseInt).toArray());
				break;
			case "cell":
				((EntryGrid) top().getControl(words[1])).clickCell(words[2], Integer.parseInt(words[3]));
				break;
			case "addrow":
				top().getModel().createNewEntryRow(words[1]);
				break;
			case "delrow":
				top().getModel().deleteEntryRows(words[1],
						Arrays.stream(words[2].split(",")).mapToInt(Integer::parseInt).toArray());
				break;
			case "f7":
				f7(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
				break;
			case "type":
				type(words[1], rest(command, 2));
				break;
			case "pick":
				pick(words[1], rest(command, 2));
				break;
			case "click":
				if (words.length > 2) {
					rows(top().model.entryOf(words[1]), new int[] {Integer.parseInt(words[2])});
				}
				click(control(words[1]));
				break;
			case "item":
				item(control(words[1]), words[2]);
				break;
			case "tab":
				((Tab) control(words[1])).select(words[2]);
				break;
			case "op":
				top().invokeOperation(words[1]);
				break;
			case "answer":
				answer(words[1]);
				break;
			case "return":
				FormView view = top();
				view.returnData = view.list && words.length == 1 ? ((BillList) view.getControl("billlistap")).getSelectedRows()
						: returned(view, JSON.parse(rest(command, 1)));
				view.close();
				break;
			case "caret":
				FormulaEditHelper.setCursorIndex(top(), words[1], Integer.parseInt(words[2]));
				break;
			case "transfer":
				((TransferContainer) control(words[1])).select(Arrays.asList(rest(command, 2).split(",")));
				break;
			case "filter":
				filter(words[1], rest(command, 2));
				break;
			case "filterrow":
				filterRow((FilterGrid) control(words[1]), words);
				break;
			case "show":
				show(words.length > 1 ? words[1] : null);
				break;
			default:
				throw new IllegalArgumentException("unknown command " + words[0]);
		}
	}

	/** The text after the first n words. */
	private static String rest(String command, int n) {
		String[] parts = command.split("\\s+", n + 1);
		return parts.length > n ? parts[n] : "";
	}

	private String read(String name) throws IOException {
		File file = new File(name).isAbsolute() ? new File(name) : new File(baseDir, name);
		try (InputStream in = new FileInputStream(file)) {
			return new String(Metadata.readAll(in), StandardCharsets.UTF_8);
		}
	}

	private FormView top() {
		if (forms.isEmpty()) {
			throw new IllegalStateException("no form is open");
		}
		return forms.get(forms.size() - 1);
	}

	private Control control(String key) {
		Control control = top().getControl(key);
		if (control == null) {
			throw new IllegalArgumentException(top().meta.id + " has no control " + key);
		}
		return control;
	}

	private static Metadata metadata(String id) {
		Metadata meta = Metadata.load(id);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for " + id);
		}
		return meta;
	}

	/** The show parameter of a form the runner opens, with the custom parameters given by param. */
	private FormShowParameter parameter(String formId) {
		return parameter(new FormShowParameter(), formId);
	}

	private FormShowParameter parameter(FormShowParameter parameter, String formId) {
		parameter.setFormId(formId);
		parameter.getCustomParams().putAll(params);
		params.clear();
		return parameter;
	}

	/** The show parameter of a list opened to pick records (as an F7 opens it), with the custom parameters. */
	private FormShowParameter lookupParameter(String entityId) {
		return parameter(lookupList(entityId), "bos_listf7");
	}

	/** The show parameter of an entity's lookup list. */
	private static ListShowParameter lookupList(String entityId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(entityId);
		parameter.setLookUp(true);
		return parameter;
	}

	private FormView topOrNull() {
		return forms.isEmpty() ? null : top();
	}

	private void open(Metadata meta, FormShowParameter parameter, FormView parent, Long pk, boolean list) {
		open(meta, parameter, parent, pk, list, false);
	}

	/** A copy opens a new bill holding a copy of the saved record pk. */
	private void open(Metadata meta, FormShowParameter parameter, FormView parent, Long pk, boolean list, boolean copy) {
		FormView view = new FormView(this, meta, parameter, parent, list);
		view.copy = copy;
		view.pushed = pushed;
		pushed = null;
		forms.add(view);
		view.print((copy ? "opened a copy of" : "opened") + (list ? ": " + view.listRows().size() + " rows"
				: pk == null ? "" : " " + pk));
		try {
			view.open(pk);
		} catch (RuntimeException e) {
			forms.remove(view);
			throw e;
		}
	}

	/** A form a plug-in shows goes on top when its metadata exists. Its custom parameters reach it as JSON does
	 * (a map as a JSONObject). */
	void show(FormShowParameter parameter, FormView opener) {
		parameter.getCustomParams().replaceAll((key, value) -> JSON.toJSON(value));
		ListShowParameter listParameter = parameter instanceof ListShowParameter ? (ListShowParameter) parameter : null;
		if (listParameter != null && (!listParameter.isLookUp() || listParameter.getSelectedEntity() != null)) {
			opener.print("show " + (listParameter.isLookUp() ? "lookup list (" + listParameter.getSelectedEntity()
					+ (listParameter.isMultiSelect() ? ", multi-select) " : ") ") : "list ") + listParameter.getBillFormId() + " "
					+ parameter.getOpenStyle().getShowType() + " " + JSON.toJSONString(parameter.getCustomParams()) + " filter "
					+ listParameter.getListFilterParameter().all().stream().filter(f -> f != null).map(QFilter::toString)
							.collect(Collectors.joining(" and ")));
			// A list form of another entity's records names it as "entity".
			Metadata meta = metadata(listParameter.getBillFormId());
			open(meta.json.containsKey("entity") ? metadata(meta.json.getString("entity")) : meta, parameter, opener, null, true);
			return;
		}
		opener.print("show form " + parameter.getFormId() + (parameter.getCaption() == null ? "" : " " + parameter.getCaption())
				+ " " + parameter.getOpenStyle().getShowType() + (parameter.getStatus() == null ? "" : " " + parameter.getStatus())
				+ " " + JSON.toJSONString(parameter.getCustomParams()));
		Metadata meta = Metadata.load(parameter.getFormId());
		if (meta != null) {
			open(meta, parameter, opener, null, false);
		}
	}

	/** Numbers the pages opened in this session. */
	int nextPageNumber() {
		return ++pages;
	}

	/** The open form of the page, or null. */
	FormView view(String pageId) {
		return forms.stream().filter(f -> f.getPageId().equals(pageId)).findFirst().orElse(null);
	}

	void remove(FormView view) {
		forms.remove(view);
	}

	void confirm(FormView view, ConfirmCallBackListener listener) {
		confirmView = view;
		confirmListener = listener;
	}

	/** Clicks a row, or selects several (the first is the current row). */
	private void rows(String entry, int[] indexes) {
		top().getModel().setEntryCurrentRowIndex(entry, indexes[0]);
		EntryGrid grid = top().getControl(entry);
		if (indexes.length == 1) {
			grid.entryRowClick(indexes[0]);
		} else {
			grid.selectRows(indexes, indexes[0]);
		}
	}

	/** A query prints its rows; other statements how many rows they changed. */
	private void sql(String statement) {
		if (statement.toLowerCase().startsWith("select")) {
			database.query(statement).forEach(row -> print("sql: " + row));
		} else {
			print("sql: " + database.execute(statement) + " rows");
		}
	}

	private void context(String[] words) {
		RequestContext context = RequestContext.get();
		for (int i = 1; i < words.length; i++) {
			String[] pair = words[i].split("=", 2);
			switch (pair[0]) {
				case "user":
					context.setCurrUserId(Long.parseLong(pair[1]));
					break;
				case "org":
					context.setOrgId(Long.parseLong(pair[1]));
					break;
				case "tenant":
					context.setTenantCode(pair[1]);
					break;
				case "lang":
					context.setLang(pair[1]);
					break;
				default:
					throw new IllegalArgumentException("unknown context " + pair[0]);
			}
		}
	}

	/** Selects list rows by id; on a list of a selected entity, by the ids of that entry's rows. */
	private void select(String pks) {
		FormView view = top();
		BillList billList = view.getControl("billlistap");
		String entity = view.getFormShowParameter() instanceof ListShowParameter
				? ((ListShowParameter) view.getFormShowParameter()).getSelectedEntity() : null;
		billList.getSelectedRows().clear();
		for (String pk : pks.split(",")) {
			billList.getSelectedRows().add(entity == null ? new ListSelectedRow(Long.valueOf(pk)) : entryRow(view, entity, Long.valueOf(pk)));
		}
	}

	/** The selected row of the record holding this row of the entry (or of a sub-entry of its entries). */
	private static ListSelectedRow entryRow(FormView view, String entity, Long pk) {
		for (DynamicObject record : view.listRows()) {
			for (Map.Entry<String, Object> entry : record.getDataStorage().entrySet()) {
				if (!(entry.getValue() instanceof DynamicObjectCollection)) {
					continue;
				}
				for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
					if (entry.getKey().equals(entity) && pk.equals(row.getPkValue())) {
						return new ListSelectedRow(record.getPkValue(), pk, null);
					}
					for (DynamicObject subRow : row.getDynamicObjectCollection(entity)) {
						if (pk.equals(subRow.getPkValue())) {
							return new ListSelectedRow(record.getPkValue(), row.getPkValue(), pk);
						}
					}
				}
			}
		}
		throw new IllegalArgumentException("the list has no " + entity + " row " + pk);
	}

	/** Returned data: a JSON object comes as a HashMap, its arrays under entries of the form as typed entry rows. */
	private static Object returned(FormView view, Object data) {
		if (!(data instanceof JSONObject)) {
			return data;
		}
		HashMap<String, Object> map = new HashMap<>();
		((JSONObject) data).forEach((key, value) -> map.put(key, view.model.isEntry(key) && value instanceof JSONArray
				? Store.current().rows(view.model.getEntryEntity(key).getDynamicObjectType(), (JSONArray) value)
				: value));
		return map;
	}

	/** A command's value and row: a last word that is a number is the row (else -1); "null" is no value. */
	private static Object[] valueAndRow(String text) {
		String value = text;
		int row = -1;
		int space = text.lastIndexOf(' ');
		if (space > 0 && text.substring(space + 1).matches("\\d+")) {
			row = Integer.parseInt(text.substring(space + 1));
			value = text.substring(0, space).trim();
		}
		return new Object[] {"null".equals(value) ? null : value, row};
	}

	/** set <field> <value> [row] */
	private void set(String field, String text) {
		Object[] valueAndRow = valueAndRow(text);
		top().getModel().setValue(field, valueAndRow[0], (Integer) valueAndRow[1]);
	}

	/** pick <field> <id,...> [row]: the chosen records are set, then the field's afterF7Select listeners are told. */
	private void pick(String field, String text) {
		set(field, text);
		Control control = control(field);
		Object[] valueAndRow = valueAndRow(text);
		String entry = top().model.entryOf(field);
		int row = (Integer) valueAndRow[1] >= 0 || entry.isEmpty() ? (Integer) valueAndRow[1]
				: top().getModel().getEntryCurrentRowIndex(entry);
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		Arrays.stream(String.valueOf(valueAndRow[0]).split(",")).forEach(pk -> rows.add(new ListSelectedRow(pk.matches("\\d+") ? (Object) Long.valueOf(pk) : pk)));
		AfterF7SelectEvent event = new AfterF7SelectEvent(control, rows, row);
		control.getListeners(AfterF7SelectListener.class).forEach(l -> l.afterF7Select(event));
	}

	/**
	 * The row a command on an entry field works on: the row given becomes the entry's current row; without one, the
	 * current row. -1 for a header field.
	 */
	private static int focus(FormView view, String field, int row) {
		String entry = view.model.entryOf(field);
		if (entry.isEmpty()) {
			return -1;
		}
		if (row >= 0) {
			view.model.setEntryCurrentRowIndex(entry, row);
		}
		return view.model.getEntryCurrentRowIndex(entry);
	}

	/** type <field> <value> [row]: the user types a value; the plug-ins' beforeFieldPostBack may refuse it. */
	private void type(String field, String text) {
		FormView view = top();
		Object[] valueAndRow = valueAndRow(text);
		BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(control(field), field,
				valueAndRow[0], focus(view, field, (Integer) valueAndRow[1]));
		view.fire(p -> p.beforeFieldPostBack(event));
		if (event.isCancel()) {
			view.print("type " + field + " refused");
			return;
		}
		view.model.setValue(field, event.getValue(), event.getRowIndex());
	}

	/** Opens a reference field's lookup (from the row given, else the current row) and prints what it lists. */
	private void f7(String field, int row) {
		FormView view = top();
		Control control = control(field);
		DynamicProperty property = view.model.property(field);
		int index = focus(view, field, row);
		ListShowParameter showParameter = lookupList(property.getBaseEntityId());
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, index, showParameter);
		control.getListeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
		if (event.isCancel()) {
			view.print("f7 " + field + " cancelled");
			return;
		}
		List<QFilter> filters = showParameter.getListFilterParameter().all();
		filters.addAll(event.getCustomQFilters());
		List<DynamicObject> records = store.query(property.getBaseEntityId(), filters.toArray(new QFilter[0]));
		view.print("f7 " + field + ": " + (records.isEmpty() ? "no records" : records.stream()
				.map(r -> r.getPkValue() + " " + r.getString("number")).collect(Collectors.joining(", "))));
	}

	private void click(Control control) {
		List<ClickListener> listeners = control.getListeners(ClickListener.class);
		BeforeClickEvent before = new BeforeClickEvent(control);
		listeners.forEach(l -> l.beforeClick(before));
		if (before.isCancel()) {
			top().print("click " + control.getKey() + " cancelled");
			return;
		}
		listeners.forEach(l -> l.click(new EventObject(control)));
	}

	/** filterrow <grid> <field> <compare type name> [value,...]: the user adds a row to a filter grid. */
	private void filterRow(FilterGrid grid, String[] words) {
		if (grid.getFilterColumns().stream().noneMatch(column -> words[2].equals(column.get("fieldName")))) {
			throw new IllegalArgumentException(grid.getKey() + " has no filter column " + words[2]);
		}
		SimpleFilterRow row = new SimpleFilterRow();
		row.setFieldName(words[2]);
		row.setCompareType(CompareTypeEnum.valueOf(words[3]).getId());
		if (words.length > 4) {
			row.getValue().addAll(Arrays.asList(words[4].split(",")));
		}
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		condition.getFilterRow().add(row);
		grid.SetValue(condition);
	}

	/** The list's filter on a field (a useorg.id for example): kept in the page cache, then setFilter. */
	private void filter(String field, String value) {
		FormView view = top();
		view.getPageCache().put("customfilter", JSON.toJSONString(Arrays.asList(new JSONObject()
				.fluentPut("FieldName", Arrays.asList(field)).fluentPut("Value", value.isEmpty() ? new ArrayList<>() : Arrays.asList(value)))));
		SetFilterEvent event = new SetFilterEvent(view);
		view.fire(p -> ((AbstractListPlugin) p).setFilter(event));
	}

	/**
	 * A toolbar item: its listeners (and every plug-in of a list, or of a form for its main toolbar tbmain), then
	 * the operation of the same key, or of a bar_ item the operation after bar_ (bar_save: save).
	 */
	private void item(Control toolbar, String itemKey) {
		FormView view = top();
		Set<ItemClickListener> listeners = new LinkedHashSet<>();
		listeners.addAll(toolbar.getListeners(ItemClickListener.class));
		if (view.list || "tbmain".equals(toolbar.getKey())) {
			listeners.addAll(view.plugins());
		}
		BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
		listeners.forEach(l -> l.beforeItemClick(before));
		if (before.isCancel()) {
			view.print("item " + itemKey + " cancelled");
			return;
		}
		listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey)));
		if (view.meta.operation(itemKey) != null) {
			view.invokeOperation(itemKey);
		} else if (itemKey.startsWith("bar_") && view.meta.operation(itemKey.substring(4)) != null) {
			view.invokeOperation(itemKey.substring(4));
		}
	}

	/** The answer reaches the plug-in that asked; OK arrives as Yes. */
	private void answer(String word) {
		if (confirmListener == null) {
			throw new IllegalStateException("no confirm is open");
		}
		ConfirmCallBackListener listener = confirmListener;
		confirmListener = null;
		MessageBoxResult result = "OK".equalsIgnoreCase(word) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(word);
		((AbstractFormPlugin) listener.getPlugin())
				.confirmCallBack(new MessageBoxClosedEvent(confirmView, listener.getCallBackId(), result));
	}

	private void show(String key) {
		FormView view = top();
		if (view.list) {
			view.listRows().forEach(record -> view.print("row " + format(record)));
		} else if (key == null) {
			view.print(format(view.model.getDataEntity()));
		} else if (view.model.isEntry(key)) {
			DynamicObjectCollection rows = view.model.getEntryEntity(key);
			for (int i = 0; i < rows.size(); i++) {
				view.print(key + "[" + i + "] " + format(rows.get(i)));
			}
		} else {
			Object value = view.model.getValue(key);
			if (value instanceof DynamicObjectCollection) {
				value = ((DynamicObjectCollection) value).stream().map(row -> row.get("fbasedataid"))
						.map(record -> record instanceof DynamicObject ? reference((DynamicObject) record) : record)
						.collect(Collectors.toList());
			}
			view.print(key + " = " + (value instanceof DynamicObject ? reference((DynamicObject) value) : value));
		}
	}

	/** Values as a user reads them: entries by their row count, a record by its number (else its id). */
	private static String format(DynamicObject object) {
		return object.getDataStorage().entrySet().stream()
				.map(e -> e.getKey() + "=" + (e.getValue() instanceof DynamicObjectCollection
						? ((DynamicObjectCollection) e.getValue()).size() + " rows" : e.getValue() instanceof DynamicObject
						? reference((DynamicObject) e.getValue()) : e.getValue()))
				.collect(Collectors.joining(", ", "{", "}"));
	}

	private static Object reference(DynamicObject record) {
		return record.get("number") == null ? record.getPkValue() : record.get("number");
	}
}
