// Stand-in for the host platform: a transfer control, a list of items of which the user moves some to the
// selected side; the runner's `transfer <key> <id,...>` chooses them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.transfer.TransferNode;
import kd.bos.host.FormView;

public class TransferContainer extends Control {

	private List<TransferNode> nodes = new ArrayList<>();
	private final List<String> selectedIds = new ArrayList<>();

	public void setTransferListData(List<TransferNode> nodes, List<String> selectedIds) {
		this.nodes = new ArrayList<>(nodes);
		select(selectedIds);
		((FormView) getView()).print(getKey() + ": " + nodes.stream().map(n -> n.getId() + " " + n.getText())
				.collect(Collectors.joining(", ")) + "; selected " + this.selectedIds);
	}

	/** The user's choice: the ids of listed items, in the list's order. */
	public void select(List<String> ids) {
		selectedIds.clear();
		nodes.stream().filter(n -> ids.contains(n.getId())).forEach(n -> selectedIds.add(n.getId()));
	}

	/** The selected items, each a map with its "id" and "text". */
	public List<Object> getSelectedData() {
		List<Object> data = new ArrayList<>();
		for (TransferNode node : nodes) {
			if (selectedIds.contains(node.getId())) {
				Map<String, Object> item = new HashMap<>();
				item.put("id", node.getId());
				item.put("text", node.getText());
				data.add(item);
			}
		}
		return data;
	}
}
