/*
 * Handles import for a sampling-scheme bill. After an import it copies some entry values from the
 * raw source JSON, checks each entry row, and clears the header and row fields that the chosen
 * sampling type does not use. afterImportData drives the work. For each row it collects warnings
 * into a fresh list, clears the row's fields by type, and checks the formula where one applies. It
 * then passes the list and the row index to DataImportUtil.cancelAfterImport. The header-level
 * samplingtypeDeal runs last: it clears header fields and, for GB 2828 and zero AQL, builds entry
 * rows through SamplingSchemeHelper.
 */
package kd.qmc.qcbd.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.business.samplingscheme.SamplingSchemeHelper;
import kd.qmc.qcbd.common.enums.SamplingTypeEnum;
import kd.qmc.qcbd.common.util.AqlBo;
import kd.qmc.qcbd.common.util.CalculatorEval;
import kd.qmc.qcbd.common.util.DataImportUtil;

/**
 * @description:  抽样方案导入插件
 */
public class SamplingImportPlugin extends AbstractBillPlugIn {
    /**
     * 系统编码
     */
  private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";

  /**
   * Calculator button labels. Only index 23, "N", is read: checkFormula uses it as the placeholder
   * it replaces with a number.
   */
  private static final String[] BTNSTR = new String[] {"7", "8", "9", "+",
          "4", "5", "6", "-",
          "1", "2", "3", "*",
          "0", ".", "sqrt()", "/",
          "(", ")", "sqr()", "cube()",
          "reciproc()", "backSpace", "allClear","N", "testbtn", "determinebtn"};


  @Override
  public void beforeImportData(BeforeImportDataEventArgs e) {
    super.beforeImportData(e);
  }

  /**
   * 数据导入后处理：校验分录数据，并按抽样类型清理分录和表头字段
   */
  @Override
  public void afterImportData(ImportDataEventArgs e) {
    super.afterImportData(e);
    IDataModel model = this.getModel();
    // String.valueOf turns a missing type into the text "null" rather than a null reference, so
    // the equals checks below never see null.
    String sampleType = String.valueOf(model.getValue("samplingtype"));
    DynamicObjectCollection entryEntity = model.getEntryEntity("receiveinfoentity");
    // 未创建分录时只按抽样类型处理表头
    if (entryEntity == null || entryEntity.isEmpty()) {
      // With no entry rows, only the header-level pass runs, so GB 2828 and zero AQL schemes can
      // still get their rows generated.
      this.samplingtypeDeal(sampleType);
      return;
    }
    Map<String, Object> sourceData = e.getSourceData();
    Object entryEntryObject = sourceData.get("receiveinfoentity");
    // Source rows are matched to model rows by position, so row i of the JSON array feeds model
    // row i.
    JSONArray entryArray = (JSONArray) entryEntryObject;
    int size = entryEntity.size();
    int arraySize = entryArray.size();
    // Only the shorter of the two lists is walked. For example, 5 model rows and 3 source rows
    // process rows 0 to 2 only.
    for (int i = 0; i < size && i < arraySize; i++) {
      List<String> warnList = new LinkedList<>();
      DynamicObject row = entryEntity.get(i);
      JSONObject entry = (JSONObject) entryArray.get(i);
      Object sapPercentObj = entry.get("samppercentage");
      // A source percentage is copied only when its text passes isNumeric. Otherwise the row keeps
      // the value the import already set.
      if (null != sapPercentObj &&
              StringUtils.isNumeric(String.valueOf(sapPercentObj))) {
        // 源数据为数字时才设置抽样百分比
        row.set("samppercentage", sapPercentObj);
      }
      // The sampling size is copied without any check, so a missing source value writes null.
      row.set("samplingsize", entry.get("samplingsize"));
      String acstr = row.getString("acstr");
      if (StringUtils.isNotEmpty(acstr)) {
        // Accepts "0" or 1 to 18 digits with no leading zero, a range that fits in a long. For
        // example, "12" passes, while "05", "-1" and "1.5" each add a warning.
        if (!"0".equals(acstr) && !acstr.matches("[1-9][0-9]{0,17}")) {
          warnList.add(ResManager.loadKDString("字段允收数应为大于等于0的整数。", "SamplingImportPlugin_4", SYSTEM_TYPE, new Object[0]));
        }
      }
      // 允收数大于批次截至值时，允收数取截至值
      if (StringUtils.isNotEmpty(acstr) && StringUtils.isNumeric(acstr)) {
        BigDecimal acValue = new BigDecimal(acstr);
        BigDecimal cutOffValue = row.getBigDecimal("batchcutoffvalue");
        if (null != cutOffValue && cutOffValue.compareTo(acValue) < 0) {
          // Both the text field and the numeric field take the cutoff. For example, acstr "12"
          // with cutoff 10 becomes 10. longValue drops any fraction, so a cutoff of 9.5 gives 9.
          row.set("acstr", cutOffValue.longValue());
          row.set("ac", cutOffValue.longValue());
        }
      }
      // 非GB2828时，分录第一行的起始值必须为0
      if (0 == i && !SamplingTypeEnum.GB_2828.getValue().equals(sampleType)) {
        BigDecimal batchinitialvalue = row.getBigDecimal("batchinitialvalue");
        if (null != batchinitialvalue && 0 != batchinitialvalue.compareTo(BigDecimal.ZERO)) {
          warnList.add(ResManager.loadKDString("分录第一行的起始值只能为0。", "SamplingImportPlugin_6", SYSTEM_TYPE, new Object[0]));
        }
      }
      // Row fields are cleared before the formula check. The check therefore sees only a formula
      // that survives clearing, which is the CUSTOM case and CUSTOM_INSPECTION rule E.
      this.samplingtypeDeal(sampleType, i);
      // 检验细则与抽样方案类型有关 自定义直接创建/ 自定义 - 仅在检验细则中创建时，直接创建公式有关
      if (SamplingTypeEnum.CUSTOM.getValue().equals(sampleType) ||
              (SamplingTypeEnum.CUSTOM_INSPECTION.getValue().equals(sampleType) && "E".equals(row.get("inspectionrule")))) {
        String formula = row.getString("formula");
        BigDecimal batChCutOffVal = row.getBigDecimal("batchcutoffvalue");
        // 如果批次截至值为空，替换值为零；否则替换值为截至值
        String replaceValue = null == batChCutOffVal ? BigDecimal.ZERO.toPlainString() : batChCutOffVal.toPlainString();
        if (StringUtils.isNotEmpty(formula)) {
          this.checkFormula(formula, replaceValue, warnList);
        }
      }
      // The list goes over even when it is empty; what happens to the row is decided inside
      // DataImportUtil.
      DataImportUtil.cancelAfterImport(e, warnList, i);
    }
    // Runs after every row is handled, so header clearing and row generation see the final row
    // state.
    this.samplingtypeDeal(sampleType);
  }

  /**
   * 处理逻辑- 根据不同的分录类型生成分录数据
   * @param samplingType 采样总类型
   */
  private void samplingtypeDeal(String samplingType) {
    // These five types use none of the header AQL settings; they clear them and stop. GB 2828 and
    // zero AQL generate rows instead, and any other type value changes nothing.
    if (SamplingTypeEnum.PERCENTAGE.getValue().equals(samplingType) ||
            SamplingTypeEnum.FIXED_QUANTITY.getValue().equals(samplingType) ||
            SamplingTypeEnum.CUSTOM.getValue().equals(samplingType) ||
            SamplingTypeEnum.FULL_INSPECTION.getValue().equals(samplingType) ||
            SamplingTypeEnum.CUSTOM_INSPECTION.getValue().equals(samplingType)) {
      this.clearValue("inspectionlevel", "strictness", "zeroaqlvalue", "aqlvalue");
      return;
    }
    if (SamplingTypeEnum.GB_2828.getValue().equals(samplingType)) {
      this.clearValue("zeroaqlvalue");
      IDataModel model = this.getModel();
      Object aqlValueObject = model.getValue("aqlvalue");
      Object inspectionLevel = model.getValue("inspectionlevel");
      Object strictness = model.getValue("strictness");
      // 数据不全不计算
      if (null == aqlValueObject || null == inspectionLevel || null == strictness) {
        return;
      }
      List<AqlBo> initAqlGBList = SamplingSchemeHelper.initAqlGBList(aqlValueObject.toString(),
              inspectionLevel.toString(), strictness.toString(), SamplingTypeEnum.GB_2828.getValue());
      SamplingSchemeHelper.batchCreateNewEntryRow(model, initAqlGBList);
    } else if (SamplingTypeEnum.ZERO_AQL.getValue().equals(samplingType)) {
      this.clearValue("inspectionlevel", "strictness");
      IDataModel model = this.getModel();
      Object aqlValueObject = model.getValue("aqlvalue");
      if (null == aqlValueObject) {
        return;
      }
      // Zero AQL needs only the AQL value, because inspection level and strictness were just
      // cleared.
      List<AqlBo> zeroAqlList = SamplingSchemeHelper.initZeroAql(aqlValueObject.toString(), SamplingTypeEnum.ZERO_AQL.getValue());
      SamplingSchemeHelper.batchCreateNewEntryRow(model, zeroAqlList);
    }
  }

  /**
   * 根据抽样类型清除分录行中不需要的字段值
   * @param samplingType 采样总类型
   * @param rowIndex 行号
   */
  private void samplingtypeDeal(String samplingType, int rowIndex) {
    // These types take their rows from the AQL tables, so every row-level value is cleared,
    // including the accept and reject numbers.
    if (SamplingTypeEnum.GB_2828.getValue().equals(samplingType) ||
            SamplingTypeEnum.ZERO_AQL.getValue().equals(samplingType) ||
            SamplingTypeEnum.FULL_INSPECTION.getValue().equals(samplingType)) {
      this.clearValue(rowIndex, "batchinitialvalue", "batchcutoffvalue", "inspectionrule", "samppercentage",
              "formula", "samplingsizecode", "inspectionlevelentry", "strictnessentry", "aqlvalueentry",
              "samplingsize", "acstr", "ac", "re");
    }
    // 固定数量 需要直接清除抽检百分比、抽检细则和公式
    else if (SamplingTypeEnum.FIXED_QUANTITY.getValue().equals(samplingType)) {
      this.clearValue(rowIndex, "inspectionrule", "samppercentage", "formula", "samplingsizecode",
              "inspectionlevelentry", "strictnessentry", "aqlvalueentry", "re");
    }
    else if (SamplingTypeEnum.PERCENTAGE.getValue().equals(samplingType)) {
      this.clearValue(rowIndex, "inspectionrule", "formula", "samplingsizecode", "inspectionlevelentry",
              "strictnessentry", "aqlvalueentry", "samplingsize", "re");
    }
    // 自定义类清除 检验细则
    else if (SamplingTypeEnum.CUSTOM.getValue().equals(samplingType)) {
      this.clearValue(rowIndex, "inspectionrule", "samppercentage", "samplingsizecode", "inspectionlevelentry",
              "strictnessentry", "aqlvalueentry", "samplingsize", "re");
    }
    // 自定义类关联 校验 细则
    else if (SamplingTypeEnum.CUSTOM_INSPECTION.getValue().equals(samplingType)) {
      this.clearValue(rowIndex, "samplingsizecode", "re");
      // The rule is read after samplingsizecode and re are cleared. Each rule keeps a different
      // set: A clears all of the rest; B keeps the percentage; C keeps the sampling size; D keeps
      // the AQL entry fields and size; E keeps the formula. Any other rule keeps everything.
      Object insepectionRule = getModel().getValue("inspectionrule", rowIndex);
      if ("A".equals(insepectionRule)) {
        this.clearValue(rowIndex, "samppercentage", "formula", "inspectionlevelentry",
                "strictnessentry", "aqlvalueentry", "samplingsize");
      }
      else if ("B".equals(insepectionRule)) {
        this.clearValue(rowIndex, "formula", "inspectionlevelentry",
                "strictnessentry", "aqlvalueentry", "samplingsize");
      }
      else if ("C".equals(insepectionRule)) {
        this.clearValue(rowIndex, "samppercentage", "formula", "inspectionlevelentry",
                "strictnessentry", "aqlvalueentry");
      }
      else if ("D".equals(insepectionRule)) {
        this.clearValue(rowIndex, "samppercentage", "formula");
      }
      else if ("E".equals(insepectionRule)) {
        this.clearValue(rowIndex, "samppercentage", "inspectionlevelentry", "strictnessentry",
                "aqlvalueentry", "samplingsize");
      }
    }
  }

  /**
   * 清除某个行号上某些字段的值
   * @param rowIndex 行号
   * @param keys 字段主键
   */
  private void clearValue(int rowIndex, String... keys) {
    IDataModel model = this.getModel();
    for (String key: keys) {
      // Writes null to the given row's fields through the model. A key that appears more than once
      // is just cleared again.
      model.setValue(key, null, rowIndex);
    }
  }

  /**
   * 清除主实体的某些字段值
   * @param keys 字段主键
   */
  private void clearValue(String... keys) {
    IDataModel model = this.getModel();
    for (String key: keys) {
      // Same as the row form but targets header fields, since no row index is passed.
      model.setValue(key, null);
    }
  }

  /**
   * 用替换值代入公式中的N，检查公式能否执行
   * @param formula 公式
   * @param replacValue 替换值
   * @param warnList 告警信息
   */
   private void checkFormula(String formula, String replacValue, List<String> warnList) {
    if (StringUtils.isEmpty(formula)) {
      warnList.add(ResManager.loadKDString("请输入公式。", "SamplingImportPlugin_7", SYSTEM_TYPE, new Object[0]));
      return;
    }
      try {
        // String.replace swaps every "N". For example, "N*0.1" with replacement "100" becomes
        // "100*0.1". Only whether parse throws matters; its result is discarded, and any exception
        // becomes a syntax warning.
        formula = formula.replace(BTNSTR[23], replacValue);
        new CalculatorEval(formula).parse();
      } catch (Exception e) {
        warnList.add(ResManager.loadKDString("公式无法执行，请检查公式语法。", "SamplingImportPlugin_8", SYSTEM_TYPE, new Object[0]));
    }
  }
}
