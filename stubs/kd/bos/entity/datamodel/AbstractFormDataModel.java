// Stand-in for the host platform: the base of a form's data model, with bulk entry edits.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

	/** Adds the setter's rows to the entry, each value converted by its field's type. */
	public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
