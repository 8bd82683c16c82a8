/*
 * Checks inspection-scheme rows during data import and attaches warnings to the failing rows.
 * Before import, the raw source maps are checked: reference fields are registered through
 * DataImportUtil.addKeyId, the material and classification fields are checked against the setup
 * type, and the sub-row import sequence must run in natural order. After import, the business type
 * is mapped from a system config and the matching dimensions are checked. Each row's inspector and
 * process route are then verified, and its sub-rows are aligned with the rows of its inspection
 * standard. Both passes convert nested rows into one flat error index: each entry advances it by
 * its sub-row count, or by 1 when it has no sub-row list.
 */
package kd.qmc.qcbd.formplugin.basedata;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.InspectProHelper;
import kd.qmc.qcbd.common.enums.BizTypeEnum;
import kd.qmc.qcbd.common.util.DataImportUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.UserUtil;

/**
 *	检验方案引入插件
 */
public class InspectProImportPlugin extends AbstractFormPlugin {
	
	private static final String SYSTEMTYPE = "qmc-qcbd-formplugin";
	private static Log logger = LogFactory.getLog(InspectProImportPlugin.class);
	@SuppressWarnings("unchecked")
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
        // The source data must hold "entryentity" as a list of row maps. Any other shape aborts
        // the whole import.
        Map<String, Object> sourceData = e.getSourceData();
        Object entryEntryObject = sourceData.get("entryentity");//查看一级单据体
        if (entryEntryObject instanceof List){
            List entryArray = (List) entryEntryObject;
            String createOrgNumber = (String) ((Map) sourceData.get("createorg")).get("number");//创建组织编码
            // One cache is shared by every addKeyId call in this import.
            Map<Object,Object> cacheMap = new HashMap<>(16);
            validEntryBeforeImport(e,entryArray,createOrgNumber,cacheMap);
        } else {
            throw new KDBizException(ResManager.loadKDString("请检查传入的数据结构是否符合要求。","InspectProImportPlugin_0",SYSTEMTYPE,new Object[0]));
        }
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel model = this.getModel();
		DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "biztypeid");
		// Rows of this config map a business type id (attrvalue) to a biztype key (attrkey). If
		// several rows match, the last one wins. Without a biztypeid none matches.
		DynamicObject inspproBiztypeReflex = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1597180334154288128L), "qcbd_sysconfig");
		DynamicObjectCollection reflexEntrys = inspproBiztypeReflex.getDynamicObjectCollection("entryentity");
		for (DynamicObject reflexEntry : reflexEntrys) {
			if (bizType != null && bizType.getLong("id")==reflexEntry.getLong("attrvalue")) {
				model.setValue("biztype", reflexEntry.getString("attrkey"));
			}
		}
		
		// 引入后按方案匹配维度校验
		List<String> headErrs = new LinkedList<String>();
		// The returned map carries "passCheck" and "chooseQmcRoute" as strings. Header errors are
		// attached at flat index 0.
		Map<String, String> result = InspectProHelper.validDataByPromatchDimen(getView(), headErrs,null);
		DataImportUtil.cancelAfterImport(e, headErrs, 0);// 取消导入，并把提示信息抛出
		if (!"true".equalsIgnoreCase(result.get("passCheck"))) {
			return;
		}
		// These caches live for one import. The second one is used for both the inspector lookup
		// and the joint-inspector lookup.
		Map<Long, List<DynamicObject>> inspectStdCache = new HashMap<>(16);
		Map<Long, List<Long>> orgJoinInspCache = new HashMap<>(16);
		validEntryAfterImport(e, result, inspectStdCache, orgJoinInspCache);
	}
	
	@SuppressWarnings("unchecked")
	private void validEntryBeforeImport(BeforeImportDataEventArgs e,
			List entryArray, String createOrgNumber, Map<Object, Object> cacheMap) {

		if (entryArray == null || entryArray.isEmpty()){
			return;
		}
		int arraySize = entryArray.size();
		// beginIndex 用于设置取消报错的数据，默认从第一行开始，后面根据子分录动态设置
		int beginIndex = 0;
		for (int i = 0;i < arraySize;i++){
			Object entryObj = entryArray.get(i);
			if (entryObj instanceof Map){
				Map entry = (Map)entryObj;
				// Each of the four reference maps is passed with the create-org number, its base
				// data entity name and the shared cache.
				DataImportUtil.addKeyId((Map)(entry.get("materielid")),createOrgNumber,"bd_material",cacheMap);//添加
				DataImportUtil.addKeyId((Map)entry.get("samplepro"), createOrgNumber,"qcbd_sampscheme", cacheMap);
				DataImportUtil.addKeyId((Map)entry.get("inspectstd"), createOrgNumber,"qcbd_inspectionstd", cacheMap);
				DataImportUtil.addKeyId((Map)entry.get("supplier"), createOrgNumber,"bd_supplier", cacheMap);
				// 分录提示信息提示集合
				List<String> warnList = new LinkedList<String>();
				if (StringUtils.equals("0", (String)entry.get("setuptype"))) {// 设置类型为物料
					Map materielType = (Map) entry.get("materieltype");
					if (Objects.nonNull(materielType)) {
						if (Objects.nonNull(materielType.get("number"))) {
							warnList.add(ResManager.loadKDString("设置类型为物料时，“物料分类.分类编码”不应录入值", "InspectProImportPlugin_1", SYSTEMTYPE, new Object[0]));
						}
						if (Objects.nonNull(materielType.get("name"))) {
							warnList.add(ResManager.loadKDString("设置类型为物料时，“物料分类.分类名称”不应录入值", "InspectProImportPlugin_2", SYSTEMTYPE, new Object[0]));
						}
					}
				} else if (StringUtils.equals("1", (String)entry.get("setuptype"))){// 设置类型为物料分类
					Map materiel = (Map) entry.get("materielid");
					if (Objects.nonNull(materiel)) {
						if (Objects.nonNull(materiel.get("number"))) {
							warnList.add(ResManager.loadKDString("设置类型为物料分类时，“物料编码.编码”不应录入值", "InspectProImportPlugin_3", SYSTEMTYPE, new Object[0]));
						}
						if (Objects.nonNull(materiel.get("name"))) {
							warnList.add(ResManager.loadKDString("设置类型为物料分类时，“物料编码.名称”不应录入值", "InspectProImportPlugin_4", SYSTEMTYPE, new Object[0]));
						}
					}
				}
				// Sub-row warnings are attached at beginIndex+j, and the entry's own warnings at
				// beginIndex. The index then advances, so an entry with 3 sub-rows uses 0 to 2 and
				// the next entry starts at 3.
				validSubEntryBeforeImport(e, beginIndex, entry);
				DataImportUtil.cancelAfterImport(e, warnList, beginIndex);
				beginIndex = getNexBeginIndex(entry.get("subprojentry"), beginIndex);
			}else {
				// A row that is not a map aborts the whole import.
				throw new KDBizException(ResManager.loadKDString("请检查传入的数据结构是否符合要求。","InspectProImportPlugin_0",SYSTEMTYPE,new Object[0]));
			}
		}
		
	}
	@SuppressWarnings("unchecked")
	private void validSubEntryBeforeImport(BeforeImportDataEventArgs e, int beginIndex, Map entry) {
		Object subProjEntryObj = entry.get("subprojentry");
		if (subProjEntryObj instanceof List) {
			List subProjEntry = (List) subProjEntryObj;
			int size = subProjEntry.size();
			for (int j = 0; j < size; j++) {
				// 分录提示信息提示集合
				List<String> subWarnList = new LinkedList<String>();
				Object subProjObj = subProjEntry.get(j);
				if (subProjObj instanceof Map) {
					Map subProjMap = (Map)subProjObj;
					// 子分录
					if (!StringUtils.equals(String.valueOf(j + 1), String.valueOf(subProjMap.get("importseq")))) {
						subWarnList.add(ResManager.loadKDString("引入序号需要按照自然顺序进行排序。","InspectProImportPlugin_7",SYSTEMTYPE,new Object[0]));
					}
				}
				// Runs for every sub-row, even with an empty list. A sub-row that is not a map
				// gets no warning.
				DataImportUtil.cancelAfterImport(e, subWarnList, beginIndex + j );
			}
		}
		
	}
	@SuppressWarnings("unchecked")
	private void validEntryAfterImport(ImportDataEventArgs e, Map<String, String> result,
			Map<Long, List<DynamicObject>> inspectStdCache, Map<Long, List<Long>> inspectorCache) {

		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		// Model rows and source rows are read by the same index i, so both must have the same
		// count and order.
		List entryArray = (List) e.getSourceData().get("entryentity");
		int beginIndex = 0;
		int size = entryEntity.size();
		//分录校验
		for (int i = 0; i < size; i++) {
			DynamicObject entryObj = entryEntity.get(i);
			List<String> warnList = new LinkedList<String>();
			//检验员是否存在校验
			DynamicObject createOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(model,"createorg");
			DynamicObject inspector = entryObj.getDynamicObject("inspectuser");
			if (null != createOrg && null != inspector) {
				// Warns when the org has no quality users or the inspector is not among them. The
				// shared map is passed with each call.
				List<Long> orgUserIds = UserUtil.getQualityOrgUserByOrgid(Long.valueOf(createOrg.getLong("id")), inspectorCache);
				//组织内检验员
				if(CollectionUtils.isEmpty(orgUserIds) || !orgUserIds.contains(inspector.getLong("id"))){
					warnList.add(ResManager.loadKDString("质检员不在质检业务组内。", "InspectProImportPlugin_9", SYSTEMTYPE, new Object[0]));
				}
			}
			logger.info("引入后校验分录信息");
			// Route fields are checked only when the dimension check chose the process route.
			if ("true".equalsIgnoreCase(result.get("chooseQmcRoute"))) {// 匹配到了工艺路线信息
				logger.info("引入后校验工艺路线信息");
				// 校验工艺路线编码、工序序列号、工序号 存在性
				DynamicObject qroute = entryObj.getDynamicObject("qroute");
				String processSeq = entryObj.getString("processseq");
				String operationNo = entryObj.getString("operationno");
				DynamicObject bizType= DynamicObjDataUtil.getDataModelDynamicObjectData(model, "biztypeid");
				logger.info("qroute"+qroute);
				logger.info("processSeq"+processSeq);
				logger.info("operationNo"+operationNo);
				logger.info("bizType"+bizType);
				if (null == qroute || StringUtils.isEmpty(processSeq) || StringUtils.isEmpty(operationNo)) {
					warnList.add(ResManager.loadKDString("维度：“工艺路线编码”、“工序序列号”、“工序号”不能为空。", "InspectProImportPlugin_5", SYSTEMTYPE, new Object[0]));
				} else {
					// 存在性校验
					logger.info("工艺路线匹配查询");
					QFilter filter = new QFilter("processentry.operationno", QCP.equals,operationNo)
							.and("id", QCP.equals, qroute.getPkValue())
							.and("processentry.parent", QCP.equals, processSeq);
					// The business type narrows the route match: QCPP_003 requires the first-check
					// flag, QCPP_001 requires check type "1013", and any other type accepts either
					// one.
					if(bizType != null && BizTypeEnum.QCPP_003.getValue().equals(bizType.getString("number"))){//首检
						filter.and("processentry.firstcheck", QCP.equals, true);
					}else if(bizType != null && BizTypeEnum.QCPP_001.getValue().equals(bizType.getString("number"))){//巡检抽检
						filter.and("processentry.checktype", QCP.equals,"1013");
					}else{
						filter.and(new QFilter("processentry.checktype",QCP.equals,"1013").or("processentry.firstcheck",QCP.equals, true));//巡检抽检、首检
					}
					logger.info("工艺路线匹配查询filter"+filter);
					// A single matching qcbd_qmcroute record is enough to pass.
					boolean exists = QueryServiceHelper.exists("qcbd_qmcroute", filter.toArray());
					if (!exists) {
						warnList.add(ResManager.loadKDString("维度：“工艺路线编码”、“工序序列号”、“工序号”不匹配。", "InspectProImportPlugin_6", SYSTEMTYPE, new Object[0]));
					}
				}
			}
			
			// 查询一次检验标准数据行，减少查询次数
			DynamicObject inspectStdObj = entryObj.getDynamicObject("inspectstd");
			// This carries the create org, the user cache, the entry's flat start index and the
			// event to the sub-row check, which needs them to attach errors.
			Map<String, Object>otherParam = new HashMap<String,Object>(16);
			otherParam.put("createorg", createOrg);
			otherParam.put("inspectorCache", inspectorCache);
			otherParam.put("entryIndex", beginIndex);
			otherParam.put("eventArgs", e);
			validSubEntryAfterImport(inspectStdCache, entryObj, inspectStdObj, otherParam);
			// 取消导入错误信息
			DataImportUtil.cancelAfterImport(e, warnList, beginIndex);
			Map entryRow = (Map)entryArray.get(i);
			// The index advances by the sub-row count in the source data, not in the model,
			// matching the before-import pass.
			beginIndex = getNexBeginIndex(entryRow.get("subprojentry"), beginIndex);
		}
	}
	
	private void validSubEntryAfterImport(Map<Long, List<DynamicObject>> inspectStdCache, DynamicObject entryObj,
			DynamicObject inspectStdObj, Map<String, Object>otherParam) {
		
		DynamicObjectCollection subProEntry = entryObj.getDynamicObjectCollection("subprojentry");
		boolean joinInspectFlag = entryObj.getBoolean("joininspectflag");
		// Without an inspection standard, or with the joint-inspection flag off, every sub-row is
		// dropped.
		if (null != inspectStdObj && joinInspectFlag) {
			// 获取检验标准的信息
			Long inspectStdId = inspectStdObj.getLong("id");
			// Each standard is queried once per import. Its rows come back sorted by seq, so list
			// position i pairs with sub-row i.
			if (!inspectStdCache.containsKey(inspectStdId)) {
				// 缓存中不存在，进行查询保存
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("%s.id, ", "entryentity"));
				sb.append(String.format("%s.seq, ", "entryentity"));
				sb.append(String.format("%s.%s %s", "entryentity", "isjoininspect", "isjoininspect"));
				//单据体按照序号顺序查询
				DynamicObjectCollection inspectStdInfos = QueryServiceHelper.query("qcbd_inspectionstd", sb.toString(),
						new QFilter("id", QCP.equals, inspectStdId).toArray(), String.format("%s.seq asc", "entryentity"));
				inspectStdCache.put(inspectStdId, inspectStdInfos);
			}
			List<DynamicObject> inspectStdInfos = inspectStdCache.get(inspectStdId);

			//设置进去对子检验项标准Id值
			int subProEntryLastIndex = subProEntry.size() - 1;
			int insStdLastIndex = inspectStdInfos.size() - 1;
			// The loop runs backwards so that removing row i never shifts a row not yet visited.
			// With 5 sub-rows and 3 standard rows, rows 4 and 3 are removed and rows 0 to 2 are
			// paired.
			for (int i = subProEntryLastIndex; i >= 0; i--) {
				List<String> subEntryErrList = new LinkedList<String>();
				if (i > insStdLastIndex) {
					subProEntry.remove(i);
				} else {
					DynamicObject inspectStdRow = inspectStdInfos.get(i);
					DynamicObject subProEntryRow = subProEntry.get(i);
					boolean isJoinInspect = inspectStdRow.getBoolean("isjoininspect");
					// For standard rows that are not joint-inspected, the joint department and
					// joint inspector are cleared and not checked.
					if (!isJoinInspect) {
						subProEntryRow.set("joindept", null);
						subProEntryRow.set("joininspector", null);
						//子检验项标准明细中，不校验联检员
					} else {
						//后校验 校验联合检验员是否存在问题
						DynamicObject createOrg =(DynamicObject) otherParam.get("createorg");
						DynamicObject joinInspect = subProEntryRow.getDynamicObject("joininspector");
						Map<Long, List<Long>> orgJoinInspCache =(Map<Long, List<Long>>) otherParam.get("inspectorCache");
						if(null!=createOrg && null!=joinInspect){
							List<Long> orgUserIds = UserUtil.getQualityOrgUserByOrgid(Long.valueOf(createOrg.getLong("id")), orgJoinInspCache);
							//组织内联合检验员
							if(CollectionUtils.isEmpty(orgUserIds) || !orgUserIds.contains(joinInspect.getLong("id"))){
								subEntryErrList.add(ResManager.loadKDString("联合检验员不在质检业务组内。", "InspectProImportPlugin_8", SYSTEMTYPE, new Object[0]));
							}
						
						}
					}
					// The link to the standard's entry id is set whether or not the row is
					// joint-inspected.
					subProEntryRow.set("stdentryid", inspectStdRow.getLong(String.format("%s.id", "entryentity")));
				}
				int entryIndex = (int)otherParam.get("entryIndex");
				ImportDataEventArgs e = (ImportDataEventArgs) otherParam.get("eventArgs");
				// A removed row reaches this call with an empty error list.
				DataImportUtil.cancelAfterImport(e, subEntryErrList,entryIndex+i);// 取消保存
			}
		} else {
			subProEntry.clear();
		}		
	}

	@SuppressWarnings("rawtypes")
	private int getNexBeginIndex(Object subProjEnry, int beginIndex) {
		if (subProjEnry instanceof List) {
			return ((List) subProjEnry).size() + beginIndex;
		}
		return beginIndex + 1;
	}
}
