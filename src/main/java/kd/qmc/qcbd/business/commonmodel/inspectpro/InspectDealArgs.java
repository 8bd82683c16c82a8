/*
 * Carries the arguments of one inspection plan matching run. It holds the bill data, the view, the
 * valuation strategy (factory) and its key model, the indices of the entry rows to match, and a
 * flag for bills just generated. Callers fill it through setters. The key model is created with
 * the object and can only be changed in place, never replaced.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.IInspectProVoluation;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;

/**
 * 检验方案匹配入参：单据数据、界面、赋值方式、赋值字段与待匹配的分录行
 */
public class InspectDealArgs {

    private DynamicObject billData;
    private IFormView view;
    private IInspectProVoluation factory;
    private final InspproVoluationKeyModel voluationKeyModel = new InspproVoluationKeyModel();
    /**
     * Starts as an empty set. setRowIndexSet stores the caller's own set, so later changes to that
     * set show here.
     */
    private Set<Integer> rowIndexSet = new HashSet<>(16);
    /** 是否刚由下推/选单生成 */
    private boolean drawNow;

    public DynamicObject getBillData() {
        return billData;
    }

    public void setBillData(DynamicObject billData) {
        this.billData = billData;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IInspectProVoluation getFactory() {
        return factory;
    }

    public void setFactory(IInspectProVoluation factory) {
        this.factory = factory;
    }

    public InspproVoluationKeyModel getVoluationKeyModel() {
        // Returns the same key model instance every time, so callers configure it through this
        // getter.
        return voluationKeyModel;
    }

    public Set<Integer> getRowIndexSet() {
        return rowIndexSet;
    }

    public void setRowIndexSet(Set<Integer> rowIndexSet) {
        this.rowIndexSet = rowIndexSet;
    }

    public boolean isDrawNow() {
        return drawNow;
    }

    public void setDrawNow(boolean drawNow) {
        this.drawNow = drawNow;
    }
}
