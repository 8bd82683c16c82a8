/*
 * Rebuilds an entry grid that lists the fields of a chosen entity and keeps the grid's ticks
 * consistent. When the entryobject value changes or the exportfiled operation runs, buildRowDatas
 * reads the entity's metadata and creates one row per qualifying field through setEntryRowData. It
 * then puts back earlier select ticks by matching caption, field name and entity name. Before save
 * or submit, takeId ticks the id row of each entity in which some other field is ticked. All
 * working state lives in the form's data model, and the plugin holds no field besides its logger.
 */
package kd.qmc.qcbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;

public class KsqlSchemeBillPlugin extends AbstractFormPlugin {

	private Log log = LogFactory.getLog(KsqlSchemeBillPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		List<String> fields = new ArrayList<String>();
		fields.add("srcfieldtagname");
		this.addClickListeners(fields.toArray(new String[fields.size()]));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		if ("entryobject".equals(property.getName())) {
			log.info("开始自动映射");
			// The grid is emptied before buildRowDatas runs, so buildRowDatas finds no earlier
			// rows and carries no ticks over to the newly chosen entity's fields.
			this.getModel().deleteEntryData("entryentity");
			buildRowDatas();
			log.info("结束自动映射");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		String operateKey=op.getOperateKey();

		switch (operateKey) {
			case "exportfiled":
				log.info("开始自动映射");
				// Existing rows are left in place here, unlike on an entryobject change, so
				// buildRowDatas can record their ticks and restore them on the rebuilt rows.
				buildRowDatas();
				log.info("结束自动映射");
				break;
			case "save":
			case "submit":
				takeId();
				break;
			default:
				break;
		}

	}

	/**
	 * Makes sure each entity with a ticked field also has its id row ticked. The first pass maps
	 * identification to caption for every ticked row whose caption is not "id". The second pass
	 * ticks each "id" row whose identification is a key of that map. For example, a ticked row
	 * (qty, entryentity) adds the key entryentity, so the row (id, entryentity) becomes ticked.
	 * Ticks are only ever added here, never cleared.
	 */
	private void takeId() {

		HashMap<String, String> selectedFieldByIdentification = new HashMap<>();

		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		//获取被选中的字段id
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
			String srcFieldTagName = entryRowEntity.get("srcfieldtagname").toString();
			boolean select = entryRowEntity.getBoolean("select");
			String identification = entryRowEntity.get("identification").toString();

			if (!"id".equals(srcFieldTagName) && Boolean.TRUE.equals(select)) {
				selectedFieldByIdentification.put(identification, srcFieldTagName);
			}
		}

		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
			String srcFieldTagName = entryRowEntity.get("srcfieldtagname").toString();
			String identification = entryRowEntity.get("identification").toString();
			// 如果为id字段，且识别码在键中包含,勾选
			if ("id".equals(srcFieldTagName) && selectedFieldByIdentification.containsKey(identification)) {
				this.getModel().setValue("select", true, i);
			}
		}

	}

	/**
	 * 添加行数据
	 * 
	 */
	private void buildRowDatas() {
		log.info("kd.qmc.qcbd.formplugin.KsqlSchemBillPlugin.buildRowDatas start");
		IDataModel dm = this.getModel();
		int entryRowCount = dm.getEntryRowCount("entryentity");//获取录入行数
		HashMap<String, Boolean> oldSelections = new HashMap<>();

		for (int i = 0; i < entryRowCount; i++) {//获取原部分录入数据行
			DynamicObject entryRowEntity = dm.getEntryRowEntity("entryentity", i);
			Boolean select = entryRowEntity.getBoolean("select");
			String srcFieldTagName = entryRowEntity.getString("srcfieldtagname");
			String srcFieldTag = entryRowEntity.getString("srcfieldtag");
			String identification = entryRowEntity.getString("identification");
			// The key joins caption, field name and entity name, for example
			// "Qty,qty,entryentity"; it identifies a row across the rebuild, because row indexes
			// change.
			String nameKey = srcFieldTagName + "," + srcFieldTag + "," + identification;
			oldSelections.put(nameKey, select);
		}

		dm.deleteEntryData("entryentity");//删除所有录入数据
		
		Object entryObject = dm.getValue("entryobject");
		// Throws a business exception that stops the rebuild when no main entity is chosen; by
		// this point the grid has already been cleared.
		if (null == entryObject) {
			throw new KDBizException(ResManager.loadKDString("请选择主实体对象。",
					"KsqlSchemeBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
		}

		String entityNumber = ((DynamicObject) entryObject).getString("number");
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
		
		// Walks every entity type returned by getAllEntities and skips any whose alias is blank.
		for (EntityType entityType : mapEntrys.values()) {
			DataEntityPropertyCollection props = entityType.getProperties();
			String name = entityType.getName();
			String tableName = entityType.getAlias();
			if (StringUtils.isBlank(tableName)) {
				continue;
			}
			int newRowIndex;
			for (IDataEntityProperty prop : props) {
				// Properties with an empty alias get no row.
				if (entityType.toString().isEmpty() || prop.getAlias().isEmpty()) {
					continue;
				}

				String fieldName = DynamicObjPropUtil.getPropCap(prop);

				// Entities whose name ends in "_lk" get no rows at all. Elsewhere a field is
				// dropped only when its caption is longer than three characters and ends in "_id":
				// "material_id" is dropped, while "qty", or "_id" itself, still gets a row.
				if (!StringUtils.equals(name.substring(name.length()-3),"_lk")) {
					if (fieldName.length()  > 3) {
						if (!StringUtils.equals(fieldName.substring(fieldName.length() - 3),"_id")) {
							newRowIndex = dm.createNewEntryRow("entryentity");
							setEntryRowData(entityType, prop.getName(), newRowIndex);
						}
					} else {
						newRowIndex = dm.createNewEntryRow("entryentity");
						setEntryRowData(entityType, prop.getName(), newRowIndex);
					}
				}

			}
			entryRowCount = dm.getEntryRowCount("entryentity");

			// Runs after each entity type over all rows created so far, copying a saved tick onto
			// each row whose key matches; rows with no saved key keep their default value.
			for (int i = 0; i < entryRowCount; i++) {//根据映射规则给原部分录入行赋值
				DynamicObject entryRowEntity = dm.getEntryRowEntity("entryentity", i);
				String srcFieldTagName = entryRowEntity.getString("srcfieldtagname");
				String srcFieldTag = entryRowEntity.getString("srcfieldtag");
				String identification = entryRowEntity.getString("identification");
				String nameKey = srcFieldTagName + "," + srcFieldTag + "," + identification;
				for (Map.Entry<String, Boolean> entry : oldSelections.entrySet()) {//匹配原录入数据是否包含选择信息
					String nameSelect = entry.getKey();
					Boolean valSelect = entry.getValue();
					if (nameSelect.equals(nameKey)) {
						dm.setValue("select", valSelect, i);
					}
				}
			}
		}
		// Closes the model's initialisation and updates its cache only after all rows and ticks
		// are written.
		dm.endInit();// 结束初始化
		dm.updateCache();
	}

	/**
	 * 赋值入参行
	 * 
	 * */
	private void setEntryRowData(EntityType entityType, String fieldId, int row) {
		log.info("kd.qmc.qcbd.formplugin.KsqlSchemeBillPlugin.setEntryRowData start");
		IDataModel dm = this.getModel();

		String tableName = entityType.getAlias();
		DynamicProperty property = entityType.getProperty(fieldId);

		if (property == null || StringUtils.isBlank(tableName)) {
			return;
		}

		String fieldCap = DynamicObjPropUtil.getPropCap(property);

		dm.setValue("identification", property.getParent().getName(), row);
		dm.setValue("srcfieldtagname", fieldCap, row);
		dm.setValue("srcfieldtag", property.getName(), row);
		log.info("kd.qmc.qcbd.formplugin.KsqlSchemeBillPlugin.setEntryRowData end");
	}

}
