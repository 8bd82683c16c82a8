// Stand-in for the host platform: a form plug-in of the entry-row operations (row split); the operation calls it
// after it has copied the selected row, to work out the quantity fields of the source row and the new rows.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {

	/** The host's own share of the work: the copied rows keep the copied values. */
	default void calQtyTypeFields(EntryRowOpArgs args) {
	}
}
