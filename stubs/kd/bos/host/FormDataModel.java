// Stand-in for the host platform: the data model of an open form, built from its metadata. setValue converts by
// field type and fires propertyChanged (not between beginInit and endInit, nor when the value did not change).
// An entry field without a row is on the entry's current row; a sub-entry is that of its parent's current row.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormDataModel extends AbstractFormDataModel {

	private final FormView view;
	private MainEntityType type;
	private DynamicObject data;
	/** Field and entry keys: their property, and the entry holding them ("" for the header). */
	private final Map<String, DynamicProperty> properties = new HashMap<>();
	private final Map<String, String> owners = new HashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private int initLevel;

	FormDataModel(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
		index(type, "");
		this.data = new DynamicObject(type);
	}

	private void index(DynamicObjectType rowType, String owner) {
		for (DynamicProperty property : rowType.getProperties()) {
			properties.putIfAbsent(property.getName(), property);
			owners.putIfAbsent(property.getName(), owner);
			if (property instanceof EntryProp) {
				index(((EntryProp) property)._collectionItemPropertyType, property.getName());
			}
		}
	}

	/** Another entity type for this model (a plug-in's getEntityType gave one). */
	void setDataEntityType(MainEntityType newType) {
		type = newType;
		properties.clear();
		owners.clear();
		index(type, "");
		data = new DynamicObject(type);
	}

	/** The data a plug-in's createNewData gave. */
	void setDataEntity(DynamicObject newData) {
		data = newData;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntryData) {
		return data;
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return row(entryKey, row);
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
	}

	@Override
	public void updateCache() {
	}

	void createNewData() {
		data = new DynamicObject(type);
		currentRows.clear();
	}

	void load(Object pk) {
		DynamicObject record = Store.current().load(type.getName(), pk);
		if (record == null) {
			throw new IllegalArgumentException("no " + type.getName() + " record " + pk);
		}
		data = record;
		currentRows.clear();
	}

	/** The field's property (for the host). */
	DynamicProperty property(String key) {
		owner(key);
		return properties.get(key);
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return properties.get(key);
	}

	/** The entry holding the field, "" for a header field (for the host). */
	String entryOf(String key) {
		return owner(key);
	}

	boolean isEntry(String key) {
		return properties.get(key) instanceof EntryProp;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/** A new bill holding a copy of a saved one: no ids, status A, not from the store. */
	void loadCopy(Object pk) {
		load(pk);
		clearIds(data);
		data.getDataEntityState().setFromDatabase(false);
		if (properties.containsKey("billstatus")) {
			data.set("billstatus", "A");
		}
	}

	private static void clearIds(DynamicObject object) {
		Store.forEachObject(object, each -> each.getDataStorage().remove("id"));
	}

	private String owner(String key) {
		String owner = owners.get(key);
		if (owner == null) {
			throw new IllegalArgumentException(type.getName() + " has no field or entry " + key);
		}
		return owner;
	}

	private DynamicObject holder(String key, int row) {
		String owner = owner(key);
		return owner.isEmpty() ? data : row(owner, row);
	}

	/** A row of an entry (its current row for a negative index), or null when there is no such row. */
	private DynamicObject row(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject holder = holder(key, row);
		return holder == null ? null : holder.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	/** A row that does not exist takes no value. */
	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject holder = holder(key, row);
		if (holder == null) {
			return;
		}
		DynamicProperty property = properties.get(key);
		Object oldValue = holder.get(key);
		Object newValue = property.convert(value);
		holder.set(key, newValue);
		if (initLevel == 0 && !Objects.equals(oldValue, newValue) && !sameRecord(oldValue, newValue)) {
			String owner = owner(key);
			// A header field changes on row -1.
			int index = owner.isEmpty() ? -1 : getEntryEntity(owner).indexOf(holder);
			holder.getDataEntityState().setBizChanged(property);
			ChangeData changeData = new ChangeData(holder, index, oldValue, newValue);
			if (!owner.isEmpty() && !owner(owner).isEmpty()) {
				changeData.setParentRowIndex(getEntryCurrentRowIndex(owner(owner)));
			}
			PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {changeData});
			view.fire(p -> p.propertyChanged(args));
		}
	}

	/** The same referenced record (by its id) is no change. */
	private static boolean sameRecord(Object oldValue, Object newValue) {
		return oldValue instanceof DynamicObject && newValue instanceof DynamicObject
				&& ((DynamicObject) oldValue).getPkValue() != null
				&& ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue());
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		String owner = owner(entryKey);
		DynamicObject holder = owner.isEmpty() ? data : row(owner, -1);
		return holder == null ? new DynamicObjectCollection(entryType(entryKey), null)
				: holder.getDynamicObjectCollection(entryKey);
	}

	private DynamicObjectType entryType(String entryKey) {
		return ((EntryProp) properties.get(entryKey))._collectionItemPropertyType;
	}

	/** false: the user's edits so far no longer count as changes (the biz-changed marks are cleared). */
	@Override
	public void setDataChanged(boolean changed) {
		if (!changed) {
			Store.forEachObject(data, each -> each.getDataEntityState().getBizChangedProperties().clear());
		}
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	/** The row the user last clicked or added; the first row when there is none. */
	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		int count = getEntryEntity(entryKey).size();
		Integer index = currentRows.get(entryKey);
		return index != null && index < count ? index : count > 0 ? 0 : -1;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew().set("seq", rows.size());
		currentRows.put(entryKey, rows.size() - 1);
		AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) properties.get(entryKey));
		view.fire(p -> p.afterAddRow(args));
		return rows.size() - 1;
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexs) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] sorted = rowIndexs.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			rows.remove(sorted[i]);
		}
		updateEntryCache(rows);
		AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs((EntryProp) properties.get(entryKey));
		view.fire(p -> p.afterDeleteRow(args));
	}

	/** The entry collection is live: its rows get the seq the model keeps. */
	@Override
	public void updateEntryCache(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	@Override
	public void deleteEntryRow(String entryKey, int row) {
		deleteEntryRows(entryKey, new int[] {row});
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		initLevel = Math.max(0, initLevel - 1);
	}

	@Override
	public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		for (Object[] values : setter.getRows()) {
			DynamicObject row = rows.addNew();
			row.set("seq", rows.size());
			for (int i = 0; i < setter.getFields().length; i++) {
				row.set(setter.getFields()[i], properties.get(setter.getFields()[i]).convert(values[i]));
			}
		}
	}

	/** Rows of the header's entries whose own fields (not id, seq or sub-entries) are all empty, zero or false are deleted. */
	@Override
	public void forceClearNoDataRow() {
		for (DynamicProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				DynamicObjectCollection rows = getEntryEntity(property.getName());
				int[] empty = IntStream.range(0, rows.size()).filter(i -> isEmpty(rows.get(i))).toArray();
				if (empty.length > 0) {
					deleteEntryRows(property.getName(), empty);
				}
			}
		}
	}

	private static boolean isEmpty(DynamicObject row) {
		for (Map.Entry<String, Object> e : row.getDataStorage().entrySet()) {
			Object value = e.getValue();
			boolean empty = "id".equals(e.getKey()) || "seq".equals(e.getKey()) || value == null || "".equals(value)
					|| Boolean.FALSE.equals(value) || value instanceof Number && new BigDecimal(value.toString()).signum() == 0
					|| value instanceof DynamicObjectCollection;
			if (!empty) {
				return false;
			}
		}
		return true;
	}

	/** The parent entry's current row is that row while the value is set. */
	@Override
	public void setValue(String key, Object value, int row, int parentRow) {
		String parentEntry = owner(owner(key));
		Integer current = currentRows.get(parentEntry);
		currentRows.put(parentEntry, parentRow);
		try {
			setValue(key, value, row);
		} finally {
			currentRows.remove(parentEntry);
			if (current != null) {
				currentRows.put(parentEntry, current);
			}
		}
	}
}
