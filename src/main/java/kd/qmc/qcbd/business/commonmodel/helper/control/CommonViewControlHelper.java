package kd.qmc.qcbd.business.commonmodel.helper.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * View helpers shared by the inspection forms.
 */
public class CommonViewControlHelper {

    /**
     * Makes the first row of the entry current and selected, so its sub-entry shows; nothing when it has no rows.
     * The material key names the entry's material field; the first row is taken whatever it holds.
     */
    public static void selectFirstMatRow(IDataModel model, IFormView view, String entryKey, String materialKey) {
        if (model.getEntryRowCount(entryKey) == 0) {
            return;
        }
        model.setEntryCurrentRowIndex(entryKey, 0);
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid != null) {
            entryGrid.selectRows(new int[] {0}, 0);
        }
    }
}
