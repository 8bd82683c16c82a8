// Stand-in for the host platform: an entity level (main entity, entry or sub-entry).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

	String getName();

	/** The table name; null for a level without a table. */
	String getAlias();

	/** The level holding this one; null for a main entity. */
	IDataEntityType getParent();

	ISimpleProperty getPrimaryKey();

	LocaleString getDisplayName();
}
