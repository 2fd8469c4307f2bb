/*
 * Resolves how base data whose master id type is 2 (number and name kept on a referenced master
 * record) is bound, looked up and ordered in this field. Binding goes through the master property,
 * and listeners may then replace its display and search parts. Fuzzy-search combo columns come
 * from the referenced type's bill parameter and its stored parameter row in t_bas_billparameter,
 * with number and name rewritten as master paths such as "masterid.number". The built columns are
 * cached in the page cache per referenced entity name, while page size, captions and sort are
 * reapplied on each call.
 */
package kd.bos.form.field;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料控件：处理主档型主数据的绑定值、模糊查询设置与显示字段顺序
 */
@SdkPublic
public class BizBasedataEdit extends BasedataEdit{

	/**
	 * Resource group for the localized number and name captions, which also serve to match stored
	 * parameter entries by field name.
	 */
	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	/**
	 * Picks the org that filters the selection list: the field's own org property, or the bill's
	 * main org when that is blank; a "useOrg" custom param is added only when that value is an
	 * object with a non-null primary key.
	 */
	@Override
	protected ListShowParameter createShowListForm(BasedataProp prop){
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String controlOrgProp = prop.getOrgProp();
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isBlank(controlOrgProp))
            controlOrgProp = mainOrgProp;
        String orgID = null;

        if (StringUtils.isNotBlank(controlOrgProp)) {
            // The org property value is cast to DynamicObject, so that property must hold base
            // data and not a raw id.
            DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(controlOrgProp);
            if ((mainOrgObj != null) && 
                (mainOrgObj.getPkValue() != null)) {
                orgID = mainOrgObj.getPkValue().toString();
            }
        }
        // The base parameters are built after the org is resolved, and "useOrg" is laid on top of
        // them.
        ListShowParameter showParameter = super.createShowListForm(prop);
        if (StringUtils.isNotBlank( orgID)) {
        	showParameter.setCustomParam("useOrg",orgID);
        }
        return showParameter;
    }

	/**
	 * A record counts as master-type when its type has masterid type 2 and a named master property
	 * that exists on the type; it binds through that property, but an empty master reference falls
	 * back to the inherited binding just as a non-master record does.
	 */
	@Override
	protected Object getBindingBasedataValue(Object v){
        DynamicObject bdObj = (DynamicObject)v;
        BasedataEntityType bdType = (BasedataEntityType)bdObj.getDataEntityType();
        MasterBasedataProp masterProp = null;
        DynamicObject masterObj = null;
        // 主档型主数据
        if ((bdType.getMasteridType() == 2) && StringUtils.isNotBlank(bdType.getMasteridPropName()) && bdType.getProperties().containsKey(bdType.getMasteridPropName())) {
          masterProp = (MasterBasedataProp)bdType.findProperty(bdType.getMasteridPropName());   
          // The control's edit search prop is set on the master property before binding, so that
          // property's binding uses it.
          masterProp.setEditSearchProp(getEditSearchProp());
          masterObj = (DynamicObject)bdObj.get(bdType.getMasteridPropName());
        } 
        
        Object bindValue = null;
        if ((masterProp != null) && (masterObj != null)) {
          bindValue = masterProp.getBindingBasedataValue(masterObj, getDisplayProp());
        } else {
          bindValue = super.getBindingBasedataValue(v);
        } 
        // Listeners run only for array results; a non-blank display prop from the event replaces
        // slot 1 and a non-blank edit search prop replaces slot 2, so the array needs at least
        // three slots, and blank event values keep the computed ones.
        if ((bindValue instanceof Object[] ) && this.basedataEditListeners != null) {
          AfterBindingDataEvent evt = new AfterBindingDataEvent(this, v);
          for (BasedataEditListener listener : this.basedataEditListeners) {
            listener.afterBindingData(evt);
          }
          Object[] bindValueArr = (Object[])bindValue;
          if (StringUtils.isNotBlank(evt.getDisplayProp())) {
        	  bindValueArr[1] = evt.getDisplayProp();
          }
          if (StringUtils.isNotBlank(evt.getEditSearchProp())) {
        	  bindValueArr[2] = evt.getEditSearchProp();
          }
        }
        return bindValue;
    }

	/**
	 * Returns null when the referenced type has no bill parameter; otherwise columns are built
	 * once per page and later calls deserialize the cached JSON instead of rebuilding.
	 */
	@Override
	protected FuzzySearch loadLookUpSetting(BasedataEntityType refBDType){
        FuzzySearch setting = null;

        IPageCache pageCache = getView().getService(IPageCache.class);

        // For an entity named "bd_x" the cache key is "searchSettingbd_x".
        String cachedKey = "searchSetting" + refBDType.getName();
        String search = pageCache.get(cachedKey);

        BillParam billParam = ParameterHelper.getBillParam(refBDType.getName());
        if (billParam == null) {
            return setting;
        }
        FuzzySearch fuzzySearch = billParam.getFuzzySearch();
        if (search == null){
        	// 項目設定が無し、又は、主項目は主データでは无い
            if (fuzzySearch == null || !StringUtils.isNotBlank(refBDType.getMasteridPropName()) || refBDType.getMasteridType() != 2) {
	            setting = buildDefLookUpSetting(refBDType);
            } else {
	            IDataEntityProperty masteridProp = refBDType.findProperty(refBDType.getMasteridPropName());
	            if ( !( masteridProp instanceof MasterBasedataProp ) ) {
	                setting = buildDefLookUpSetting(refBDType);
	            } else {
	              	// マスターデータ
	                setting = buildDefLookUpSetting(refBDType);
	                // The default columns already hold the master-path number and name, so
	                // configured "name" and "number" columns are skipped; "id" becomes the primary
	                // key column captioned "ID", and every other column is copied with its own
	                // caption, width and visibility.
	                for (ShowColumn column : billParam.getFuzzySearch().getComboListFields()){
	                	if ("name".equals(column.getId()) || "number".equals(column.getId())) {
		                	//名称と番号を置き換えた
		                	continue;
	                	}
	                	if ("id".equals(column.getId()) ) {
		                	//IDを置き換えた
	                		ParameterHelper.addItem(setting, refBDType.getPrimaryKey().getName(), 
	                			"ID", 0.0f, -1, 0,column.isVisible());
		                	continue;
	                	}
	                	ParameterHelper.addItem(setting, column.getId(), column.getCaption(), column.getWidth(), column.isVisible());
	                }
	            }
            }
            
            // A hidden primary-key column is appended, so the selected row's id can be read back,
            // unless the combo list's "id" column already gave one.
            if (setting.getComboListFields().stream().noneMatch(c -> refBDType.getPrimaryKey().getName().equals(c.getId()))) {
                ParameterHelper.addItem(setting, refBDType.getPrimaryKey().getName(), "ID", 0.0f, -1, 0, false);
            }
            // The setting is cached before page size, captions and sort are applied, which is why
            // those steps run on both the build path and the cache path.
            pageCache.put(cachedKey, SerializationUtils.toJsonString(setting));
        } else {
            setting = SerializationUtils.fromJsonString(search, FuzzySearch.class);
        }
        // Page size defaults to 10 when the bill parameter has no fuzzy settings; otherwise it is
        // taken from those settings on every call.
        if (fuzzySearch == null) {
            setting.setPageSize(10);
        }else
            setting.setPageSize(fuzzySearch.getPageSize());

        setComboFieldCaption(refBDType, setting);
        setting.setDefaultSort(false);

        return setting;
    }

	/**
	 * Builds number and name columns; for masterid type 2 with a master property "masterid" whose
	 * master number property is "number", the column becomes "masterid.number". A name equal to
	 * the number is added once only. Without fuzzy settings only master-type types get columns and
	 * any other type gets an empty setting.
	 */
	@Override
	protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType){
        FuzzySearch setting = new FuzzySearch();
		String number="";
		String name = "";
        // ファジー検索項目
        FuzzySearch fuzzySearch = ParameterHelper.getBillParam(refBDType.getName()).getFuzzySearch();
        if (fuzzySearch == null) {
            if ((StringUtils.isNotBlank(refBDType.getMasteridPropName())) && refBDType.getMasteridType() == 2){
	            IDataEntityProperty masteridProp = refBDType.findProperty(refBDType.getMasteridPropName());
	            number = refBDType.getNumberProperty();
	            name = refBDType.getNameProperty();

	    		if ( masteridProp instanceof MasterBasedataProp ) {
	    			RefEntityType masterType = ((RefEntityType)(((MasterBasedataProp)masteridProp).getComplexType()));
	    			
	    			if (StringUtils.isNotBlank(masterType.getNumberProperty())) {
	    				// Here, with no fuzzy settings, the path is prefixed whenever the master
	    				// type defines the property, since there are no configured columns to
	    				// check.
	    				number = String.format("%s.%s",refBDType.getMasteridPropName(),masterType.getNumberProperty());
	    			}
	    			if(StringUtils.isNotBlank(masterType.getNameProperty())) {
	    				name = String.format("%s.%s",refBDType.getMasteridPropName(),masterType.getNameProperty());
	    			}
	    		}
				if(StringUtils.isNotBlank(number) ) {
					ParameterHelper.addItem(setting, number, 
							ResManager.loadKDString("编码", "BizBasedataEdit_0", BOS_FORM_METADATA, new Object[0])
							, 156f, true);
				}
				if(StringUtils.isNotBlank(name) && !StringUtils.equals(number, name)) {
					ParameterHelper.addItem(setting, name, 
							ResManager.loadKDString("名称", "BizBasedataEdit_1", BOS_FORM_METADATA, new Object[0])
							, 156f, true);
				}
            }
           return setting;
        }

        // Ids of the configured combo columns decide both which master properties get the prefix
        // and which stored entries are used.
        List<String> fields = new ArrayList<>();
        List<ShowColumn> columns = fuzzySearch.getComboListFields();
        if (columns != null && columns.size() > 0) {
            for (ShowColumn scl : columns)
                fields.add(scl.getId());
        }
        if ((StringUtils.isNotBlank(refBDType.getMasteridPropName()))&&refBDType.getMasteridType() == 2)
        {
            IDataEntityProperty masteridProp = refBDType.findProperty(refBDType.getMasteridPropName());
            number = refBDType.getNumberProperty();
            name = refBDType.getNameProperty();

    		if ( masteridProp instanceof MasterBasedataProp ) {
    			RefEntityType masterType = ((RefEntityType)(((MasterBasedataProp)masteridProp).getComplexType()));
    			
    			// The prefix applies only when the configured columns contain the master
    			// property's own name; otherwise number stays the referenced type's number
    			// property.
    			if (StringUtils.isNotBlank(masterType.getNumberProperty()) && fields.contains(masterType.getNumberProperty() )) {
    				number = String.format("%s.%s",refBDType.getMasteridPropName(),masterType.getNumberProperty());
    			}
    			if(StringUtils.isNotBlank(masterType.getNameProperty()) && fields.contains(masterType.getNameProperty())) {
    				name = String.format("%s.%s",refBDType.getMasteridPropName(),masterType.getNameProperty());
    			}
    		}
        }       
        // One placeholder per form id, so the single id here yields the clause "in(?)".
        String[] params = { refBDType.getName() };
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
          stringBuilder.append("?,");
        }
        // Drops the trailing comma left by the loop.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);

        String sql = "select fdata from t_bas_billparameter where fformid in(" + stringBuilder + ")";
        String fdata = null;
        int index = 0;
        // Only the first row's fdata is read; the loop stops when it reaches a second row.
        try (DataSet ds = DB.queryDataSet("buildDefLookUpSetting", DBRoute.basedata, sql, params)) {
            for (Row row : ds) {
                if (index == 1) break;
                fdata = row.getString("fdata");
                index++;
            }
        }
        
        if (fdata != null)
        {
            JSONObject object = JSONObject.parseObject(fdata);
            if (object != null) {
                // Stored data is JSON whose "entryentity" array holds maps with fieldid,
                // fieldname, fieldwidth and iscombolistshow.
                JSONArray entryentitys = object.getJSONArray("entryentity");
                if ((entryentitys != null) && (entryentitys.size() > 0))
                {
                    Map<String, Object> entry = Collections.emptyMap();
                    boolean numberflag = false;
                    boolean nameflag = false;
                    for (Object o : entryentitys) {
                    entry = (Map)o;
                    // An entry yields the number column when its fieldid is a configured column
                    // and its fieldname equals the localized number caption; width is parsed from
                    // its fieldwidth text, which throws NumberFormatException if that text is not
                    // numeric, and visibility is true only for the text "true".
                    if ((fields.contains(entry.get("fieldid"))) && (entry.get("fieldname").equals(ResManager.loadKDString("编码", "BizBasedataEdit_0", "bos-form-metadata", new Object[0])))&&StringUtils.isNotBlank( number) ){
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "BizBasedataEdit_0", "bos-form-metadata", new Object[0]), Float.parseFloat(String.valueOf(entry.get("fieldwidth"))), Boolean.parseBoolean(String.valueOf(entry.get("iscombolistshow"))));
                        numberflag = true;
                    } else if ((fields.contains(entry.get("fieldid"))) && (entry.get("fieldname").equals(ResManager.loadKDString("名称", "BizBasedataEdit_1", "bos-form-metadata", new Object[0]))) && StringUtils.isNotBlank( name)&&!StringUtils.equals( number, name)){
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "BizBasedataEdit_1", "bos-form-metadata", new Object[0]), Float.parseFloat(String.valueOf(entry.get("fieldwidth"))), Boolean.parseBoolean(String.valueOf(entry.get("iscombolistshow"))));
                        nameflag = true;
                    } }
                    // 標準項目が既存ではない場合、追加させる
                    if(!numberflag||!nameflag) {
                    	if(!numberflag && StringUtils.isNotBlank( number)) {
                            ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "BizBasedataEdit_0", "bos-form-metadata", new Object[0]), Float.parseFloat(String.valueOf(entry.get("fieldwidth"))), Boolean.parseBoolean(String.valueOf(entry.get("iscombolistshow"))));
                    	}
                    	if(!nameflag && StringUtils.isNotBlank( name)&& !StringUtils.equals( number, name)) {
                            ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "BizBasedataEdit_1", "bos-form-metadata", new Object[0]), Float.parseFloat(String.valueOf(entry.get("fieldwidth"))), Boolean.parseBoolean(String.valueOf(entry.get("iscombolistshow"))));
                    	}
                    }
                    
                    // For master-type data, search fields are prefixed with the master property
                    // name, so "name" becomes "masterid.name".
                    List<String> searchFields = fuzzySearch.getSearchFields();
                    if((searchFields != null) && (searchFields.size() > 0) && StringUtils.isNotBlank(refBDType.getMasteridPropName()) && refBDType.getMasteridType() == 2) {
                    	List<String> newsearchFields = new ArrayList<>(searchFields.size());
                    	for (String field : searchFields) {
                    		newsearchFields.add(String.format("%s.%s", refBDType.getMasteridPropName(),field));
                    	}
                    	setting.setSearchFields(newsearchFields);
                    }
                    else{                     
                    	// Non-master types keep the configured search fields as they are, which
                    	// may be null.
                    	setting.setSearchFields(searchFields);
                    }
                    // Once stored entries exist this path returns, even when none matched and only
                    // the fallback columns were added.
                    return setting;
                }
            }
        }
      
        // This is used when no stored entries apply. A column id matches the whole path or its
        // last part, so column id "number" matches "masterid.number" and "id" matches neither.
        if ((columns != null) && (columns.size() > 0)) {
            for (ShowColumn scl : columns) {
            	if(StringUtils.isNotBlank( number)&& ("." + number).endsWith("." + scl.getId())) {
                    ParameterHelper.addItem(setting, number, 
                			ResManager.loadKDString("编码", "BizBasedataEdit_0", BOS_FORM_METADATA, new Object[0])
                			, scl.getWidth(), scl.isVisible());
            	}
            	if(StringUtils.isNotBlank( name) && !StringUtils.equals( number, name)&& ("." + name).endsWith("." + scl.getId())) {
                    ParameterHelper.addItem(setting, name, 
                			ResManager.loadKDString("名称", "BizBasedataEdit_1", BOS_FORM_METADATA, new Object[0])
                			, scl.getWidth(), scl.isVisible());
            	}
            }
        }
        // Reached when no stored entries apply; search fields are left unset here.
        return setting;
    }
    
	/**
	 * For master-type types with a MasterBasedataProp, fields ["id", "masterid.number",
	 * "masterid.name", "createtime"] map to id 0, number 1, name 2, and "createtime" gets no
	 * entry; such types return without the inherited ordering, which other types use.
	 */
	@Override
	protected void getFieldIndexMap(BasedataEntityType basedataEntityType, List<String> showFields,
			Map<String, Integer> fieldsIndexMap) {
		//IDを最初に、番号を2番目に、名称を3番目にする
		if (StringUtils.isNotBlank(basedataEntityType.getMasteridPropName())
				&& basedataEntityType.getMasteridType() == 2) {
			IDataEntityProperty masteridProp = basedataEntityType.findProperty(basedataEntityType.getMasteridPropName());
			if (masteridProp instanceof MasterBasedataProp) {
				RefEntityType masterType = ((RefEntityType) (((MasterBasedataProp) masteridProp).getComplexType()));
				for (String showField : showFields) {
					if(showField.equals(basedataEntityType.getPrimaryKey().getName())) {
						fieldsIndexMap.put(showField, 0);
						continue;
					}
					if (StringUtils.isNotBlank(masterType.getNumberProperty())
							&& showField.equals(String.format("%s.%s", basedataEntityType.getMasteridPropName(),
									masterType.getNumberProperty()))) {
						fieldsIndexMap.put(showField, 1);
						continue;
					}
					if (StringUtils.isNotBlank(masterType.getNameProperty()) && showField
							.equals(String.format("%s.%s", basedataEntityType.getMasteridPropName(), masterType.getNameProperty()))) {
						fieldsIndexMap.put(showField, 2);
					}
				}
				return;
			}
		}
		super.getFieldIndexMap(basedataEntityType,showFields,fieldsIndexMap);
	}

}
