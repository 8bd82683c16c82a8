// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	DynamicObject getDataEntity();

	/** The data object; with its entries or not, the stand-in's holds them always. */
	DynamicObject getDataEntity(boolean includeEntryData);

	MainEntityType getDataEntityType();

	DynamicObject getEntryRowEntity(String entryKey, int row);

	/** Deletes all rows of the entry. */
	void deleteEntryData(String entryKey);

	/** Keeps the model's state for the next request; the stand-in keeps it always. */
	void setDataChanged(boolean changed);

	void updateCache();

	Object getValue(String key);

	/** The value of an entry field on the given row of its entry. */
	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);

	int createNewEntryRow(String entryKey);

	void deleteEntryRows(String entryKey, int[] rows);

	/** Takes the rows of the (live) entry collection as they now stand. */
	void updateEntryCache(DynamicObjectCollection rows);

	void deleteEntryRow(String entryKey, int row);

	/** Until endInit, setValue fires no propertyChanged. */
	void beginInit();

	void endInit();

	/** The field's property (a ComboProp for a drop-down field), or null when the model has none. */
	IDataEntityProperty getProperty(String key);

	/** Deletes the entry rows that hold no value. */
	void forceClearNoDataRow();

	/** Sets a field of a sub-entry row under the given row of its parent entry. */
	void setValue(String key, Object value, int row, int parentRow);
}
