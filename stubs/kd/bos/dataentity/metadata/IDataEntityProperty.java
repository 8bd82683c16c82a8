// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	/** The column name; "" when the property has no column. */
	String getAlias();

	/** The split-table group (table suffix), or null. */
	String getTableGroup();

	/** The entity level owning the property. */
	IDataEntityType getParent();

	Class<?> getPropertyType();

	LocaleString getDisplayName();

	boolean isDbIgnore();

	Object clone() throws CloneNotSupportedException;

	/** The position of the property in its type. */
	int getOrdinal();
}
