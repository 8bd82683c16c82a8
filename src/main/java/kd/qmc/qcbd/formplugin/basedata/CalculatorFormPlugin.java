/*
 * Backs a calculator form. Keypad clicks edit the formula field at the text cursor, the test
 * button evaluates the formula, and the confirm button evaluates it and, on success, returns the
 * formula text to the calling form and closes. When the form opens, the formula and the batch
 * value N can be preset from the form's custom parameters. Evaluation replaces N with the batch
 * field's value, runs CalculatorEval, and writes the number to the result field or shows a tip on
 * failure.
 */
package kd.qmc.qcbd.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.util.CalculatorEval;

/**
 * 公式计算器页面
 *
 */
public class CalculatorFormPlugin extends AbstractFormPlugin {

	private final static String FORMULAFIELD="formulafield";
	private final static String TESTBTN="testbtn";
	private final static String DETERMINEBTN="determinebtn";
	private final static String RESULTFIELD="resultfield";
	private final static String BATCHFIELD="batchfield";
	private final static String SYSTEMTYPE="qmc-qcbd-formplugin";
	
	private static Log logger = LogFactory.getLog(CalculatorFormPlugin.class);
	
	/**
	 * Indices 0 to 23 are the text or action for buttons buttonap0 to buttonap23, so the order
	 * must match the form's buttons. Index 21 is backspace, 22 is clear all and 23 inserts the
	 * batch placeholder "N".
	 */
	private static final String  BTNSTR[]={"7", "8", "9", "+", "4", "5", "6", "-",
			"1", "2", "3", "*", "0", ".", "sqrt()", "/", "(", ")", "sqr()", "cube()", "reciproc()",
			"backSpace","allClear", "N","testbtn","determinebtn"};
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		List<String> btnList = new ArrayList<String>(33);
		// Registers buttonap0 to buttonap23, one for each of the first 24 BTNSTR entries. The test
		// and confirm buttons are added by their own keys below.
		for(int i=0;i<24;i++) {
			btnList.add("buttonap"+i);
		}
		btnList.add(TESTBTN);
		btnList.add(DETERMINEBTN);
		this.addClickListeners(btnList.toArray(new String[0]));
	}
	
	
	@Override
	public void click(EventObject evt) {
		IDataModel model = this.getModel();
		super.click(evt);
		Control source =(Control)evt.getSource();
		Object formulaObj= model.getValue(FORMULAFIELD);
		if(null!= formulaObj && source.getKey()!=null && source.getKey().indexOf("buttonap")!=-1) {//index 0 - 23
			String key = source.getKey();
			// Skips the 8 characters of "buttonap", so "buttonap14" gives index 14, which is
			// "sqrt()".
			Integer keyIndex = Integer.valueOf(key.substring(8));//buttonap0
			String formula = formulaObj.toString();
			int cursorIndex = FormulaEditHelper.getCursorIndex(this.getView(), key, FORMULAFIELD);
			if(keyIndex==21){//为退格
				if(formula.length()!=0 && cursorIndex>0) {
					// Deletes the character before the cursor. For example, "12+3" with the cursor
					// at 2 becomes "1+3" with the cursor at 1.
					model.setValue(FORMULAFIELD, formula.substring(0, cursorIndex-1)+formula.substring(cursorIndex));
					FormulaEditHelper.setCursorIndex(this.getView(), FORMULAFIELD, cursorIndex-1);
				}
			}else if(keyIndex==22) {//清除
				model.setValue(FORMULAFIELD, "");
				model.setValue(RESULTFIELD, "");
				FormulaEditHelper.setCursorIndex(this.getView(), FORMULAFIELD, 0);
			}else {
				// Inserts the button text at the cursor and moves the cursor past it. For example,
				// "sqrt()" inserted at cursor 3 leaves the cursor at 9.
				if(cursorIndex==formula.length()) {
					model.setValue(FORMULAFIELD, formula+BTNSTR[keyIndex]);
				}else {
					model.setValue(FORMULAFIELD, formula.substring(0, cursorIndex)+BTNSTR[keyIndex]+formula.substring(cursorIndex));
				}
				FormulaEditHelper.setCursorIndex(this.getView(), FORMULAFIELD, cursorIndex+BTNSTR[keyIndex].length());
			}
		}else if(TESTBTN.equals(source.getKey())) {
			this.count();
		}else if(DETERMINEBTN.equals(source.getKey())) {
			determine();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String formulaStr = (String)this.getView().getFormShowParameter().getCustomParam("formula");
		if(formulaStr!=null&&!"".equals(formulaStr)) {
			this.getModel().setValue(FORMULAFIELD, formulaStr);
		}
		setBatchFieldValue();

	}

	/**
	 * N值处理
	 */
	private void setBatchFieldValue() {
		Object customParam = this.getView().getFormShowParameter().getCustomParam("batchcutoffvalue");
		if(null == customParam){
			return;
		}
		String customStr = String.valueOf(customParam);
		if(customStr.isEmpty() || !StringUtils.isNumeric(customStr)){
			return;
		}
		BigDecimal batchN =  new BigDecimal(customStr);
		// A zero value leaves the batch field untouched, so N keeps the field's existing value.
		if(batchN.compareTo(BigDecimal.ZERO) != 0 ){
			this.getModel().setValue(BATCHFIELD, batchN);
		}
	}

	/**
	 *	确定
	 */
	private void determine() {
		String result = count();
		if(result!=null) {
			// The formula text is returned, not the computed result, and only after evaluation
			// succeeded.
			this.getView().returnDataToParent(this.getModel().getValue(FORMULAFIELD).toString());
			this.getView().close();
		}
	}
	
	/**
	 * 计算
	 * @return result
	 */
	private String count() {
		IDataModel model = this.getModel();
		try {
			String formula = model.getValue(FORMULAFIELD).toString();
			if(StringUtils.isEmpty(formula)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入公式。","CalculatorFormPlugin_0",SYSTEMTYPE,new Object[0]),2000);
				return null;
			}
			// Every "N" is replaced with the batch value, so "N*2" with a batch of 50 becomes
			// "50*2". Any exception here or in parsing, including an empty batch field, lands in
			// the catch below.
			formula = formula.replace(BTNSTR[23],model.getValue(BATCHFIELD).toString());
			CalculatorEval eval = new CalculatorEval(formula);
			BigDecimal result = eval.parse();
			model.setValue(RESULTFIELD, result.toString());
			return result.toString();
		}catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("公式无法执行，请检查公式语法。","CalculatorFormPlugin_1",SYSTEMTYPE,new Object[0]),2000);
			logger.error("异常描述：公式无法执行，请检查公式语法。 异常内容："+e.getMessage());
			return null;
		}
	}
}
