/*
 * A city-picker field control built on BasedataEdit. It turns the bound city record into a
 * five-slot array for the client. On an F7 click it opens a floating mobile city list or pushes a
 * city list to the client. It also answers client requests for city lists, paged city groups,
 * search results and city details, fetching data through CityEditUtil or CityCacheUtil and sending
 * it back with IClientViewProxy.invokeControlMethod. When the field's parent is an entry, the
 * payload is wrapped with the field key "k", the current row "r" and "data", and sent to the entry
 * grid instead of the control itself.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.CityProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * The edit control used to select city information.
 *
 */
@KSObject
@SdkPublic
public class CityEdit extends BasedataEdit {
	private static final Log logger = LogFactory.getLog(kd.bos.form.field.CityEditUtil.class);
	private static final String SPAN_TYPE_PLUGIN = "plugin";
	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	/**
	 * Builds the floating mobile list form "bos_mobilecitylist" in lookup mode, passing the
	 * property's base entity id as "entityId" so the list loads cities of that entity.
	 */
	private FormShowParameter createShowMobileListForm(CityProp prop) {
		MobileFormShowParameter para = new MobileFormShowParameter();
		para.setFormId("bos_mobilecitylist");
		para.getOpenStyle().setShowType(ShowType.Floating);
		para.setLocate(true);
		para.setCustomParam("islookup", Boolean.TRUE);
		para.setCustomParam("entityId", prop.getBaseEntityId());
		return para;
	}

	/**
	 * Returns null when the field is empty. Otherwise it copies the first two elements of the
	 * basedata binding array and puts the primary key as a string in slot 2. The whole array then
	 * goes to CityEditUtil.setCountryAndProvince, which gets the remaining slots. The binding
	 * array must hold at least two elements, or arraycopy throws.
	 */
	public Object getBindingValue(BindingContext bctx) {
		Object value = getFieldValue(bctx);
		if (value == null)
			return null;
		Object[] valueJson = new Object[5];
		Object[] val = (Object[]) getBindingBasedataValue(value);
		System.arraycopy(val, 0, valueJson, 0, 2);
		Object id = ((DynamicObject) value).getPkValue();
		valueJson[2] = id.toString();
		CityEditUtil.setCountryAndProvince(id, valueJson);
		return valueJson;
	}

	/**
	 * Occurs when you click the F7 button.
	 * 
	 * @see BasedataEdit#click()
	 */
	public void click() {
		// The row is the current row of the property's parent entity; it is passed to listeners
		// with the event.
		int row = this.getView().getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row,
				this.getModel().getValue(isFlatField() ? getFieldKey() : key));
		if (beforeF7SelectListeners != null) {
			for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
				// Each listener runs inside its own trace span named "<listener
				// class>.beforeF7Select"; try-with-resources closes the span even if the listener
				// throws.
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + "." + "beforeF7Select")) {
					listener.beforeF7Select(evt);
				}
			}
			// Cancellation is checked only after every listener has run, so any one listener can
			// stop the picker, but later listeners are still called.
			if (evt.isCancel()) {
				return;
			}
		}
		CityProp prop = (CityProp) getProperty();
		// With no property nothing is opened.
		if (prop != null) {
			if (getView() instanceof IMobileView) {
				FormShowParameter para = createShowMobileListForm(prop);
				// The close callback carries this control's key so the returned selection is
				// routed back to this field.
				CloseCallBack closeCallBack = new CloseCallBack();
				closeCallBack.setControlKey(getKey());
				para.setCloseCallBack(closeCallBack);

				view.showForm(para);
			} else {
				// 0 makes requestCityList fall back to its default country id.
				requestCityList(0);
			}
		}
	}

	/**
	 * Set the position information of city type F7 control.
	 * 
	 * @param location
	 */
	public void setLocation(Map<String, String> location) {

		// The location is applied only when the view was opened with a BillShowParameter in ADDNEW
		// status; any other show parameter or status returns early.
		boolean isLocate = false;
		FormShowParameter parameter = view.getFormShowParameter();
		if ((parameter instanceof BillShowParameter)) {
			BillShowParameter billShowParameter = (BillShowParameter) this.view.getFormShowParameter();
			if (OperationStatus.ADDNEW != billShowParameter.getStatus()) {
				isLocate = false;
			} else {
				isLocate = true;
			}
		}
		if (!isLocate) {
			return;
		}
		// The map must contain "city", otherwise endsWith fails on null. When the name ends with
		// the localized suffix loaded under "CityEdit_0", exactly one trailing character is
		// removed before matching.
		String city = location.get("city");
		if (city.endsWith(ResManager.loadKDString("市", "CityEdit_0", BOS_FORM_METADATA, new Object[0]))) {
			city = city.substring(0, city.length() - 1);
		}
		QFilter[] qFilters = new QFilter[2];
		// Cities are matched with a "like" filter on name and limited to enabled records.
		qFilters[0] = new QFilter("name", "like", city);
		qFilters[1] = new QFilter("enable", "=", "1");
		DynamicObjectCollection cities = CityEditUtil.getCityLists(qFilters);
		// With no match an error notification is shown; the loop below then does nothing and no
		// value is set.
		if (cities.size() == 0) {
			getView().showErrorNotification(String.format("city %s not find", new Object[] { city }));
		}
		// The first match with a non-null "simplespell" wins. Its number becomes the property's
		// default value, and the record is set into the field at the current entry row; the rest
		// are ignored.
		for (DynamicObject dynamicObject : cities) {
			Object simplespell = dynamicObject.get("simplespell");
			if (simplespell == null) {
				continue;
			}
			String number = dynamicObject.get("number").toString();

			((CityProp) this.getProperty()).setDefValue(number);
			int rowIndex = this.getView().getModel()
					.getEntryCurrentRowIndex(this.getProperty().getParent().getName());
			this.getView().getModel().setValue(key, dynamicObject, rowIndex);
			break;
		}
	}

	public void requestCityList(Integer countryId) {
		// A non-null id is required. 0 is replaced by the fixed default id 1000001, and the list
		// is requested with the flag false.
		if (countryId.intValue() == 0) {
			countryId = Integer.valueOf(1000001);
		}
		Map<String, Object> citys = CityEditUtil.requestCityList(countryId.longValue(), false);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataEntityType parentType = this.getProperty().getParent();
		if ((parentType instanceof EntryType)) {
			Map<String, Object> map = new HashMap();
			map.put("k", key);
			map.put("r", this.getModel().getEntryCurrentRowIndex(parentType.getName()));
			map.put("data", citys);

			proxy.invokeControlMethod(getEntryGrid().getKey(), "responseCityList", map);
		} else {
			proxy.invokeControlMethod(this.getKey(), "responseCityList", citys);
		}
	}

	public void requestIntnVerCityList(Integer countryId) {
		// Same flow as requestCityList, but the utility is called with true and the client method
		// is "responseIntnVerCityList".
		if (countryId.intValue() == 0) {
			countryId = Integer.valueOf(1000001);
		}
		Map<String, Object> citys = CityEditUtil.requestCityList(countryId.longValue(), true);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataEntityType parentType = this.getProperty().getParent();
		if ((parentType instanceof EntryType)) {
			Map<String, Object> map = new HashMap();
			map.put("k", key);
			map.put("r", this.getModel().getEntryCurrentRowIndex(parentType.getName()));
			map.put("data", citys);

			proxy.invokeControlMethod(getEntryGrid().getKey(), "responseIntnVerCityList", map);
		} else {
			proxy.invokeControlMethod(this.getKey(), "responseIntnVerCityList", citys);
		}
	}

	/**
	 * Pass in the type, group characters and page size as parameters to get the
	 * city list of the first page of each group.
	 * 
	 * @param type
	 * @param groupStr
	 * @param pageSize
	 */
	public void getCityGroupList(Integer type, String groupStr, Integer pageSize) {

		// "-1" as the last city id asks for the first page of each group.
		getCityGroupList(type, groupStr, pageSize, "-1");
	}

	/**
	 * Pass in the type, group characters, page size and the last loaded city id
	 * as parameters to get the next page of the city list of each group.
	 * 
	 * @param type
	 * @param groupStr
	 * @param pageSize
	 * @param lastCityId
	 */
	public void getCityGroupList(Integer type, String groupStr, Integer pageSize, String lastCityId) {
		long start = System.currentTimeMillis();
		// Each character of groupStr is one group, fetched by a separate CityCacheUtil call. For
		// example, "ABC" makes three calls keyed 'A', 'B' and 'C'. A repeated character overwrites
		// its earlier entry, and lastCityId must parse as a long or a NumberFormatException is
		// thrown.
		char[] groupArray = groupStr.toCharArray();
		Map<Character, List<Map<String, Object>>> groupMap = new HashMap(16);
		Map<Character, Map<String, Object>> groupExtraMsgMap = new HashMap(16);
		for (char group : groupArray) {
			Map<String, Object> cityGroupMap = CityCacheUtil.getCityGroupList(type, group, pageSize,
					Long.valueOf(Long.parseLong(lastCityId)));
			// Each group's page list and its extra message map are stored under the same
			// character, so groupList and extraMsgList line up by key.
			groupMap.put(Character.valueOf(group), (List) cityGroupMap.get("curentPageCityList"));
			groupExtraMsgMap.put(Character.valueOf(group), (Map) cityGroupMap.get("extraMsgMap"));
		}
		long end = System.currentTimeMillis();
		logger.info(String.format("CityEdit getCityGroupList method handle %s:%s time is %sms",
				new Object[] { type, groupStr, Long.valueOf(end - start) }));

		// "menu" echoes the type so the client can tell which tab the data belongs to.
		Map<String, Object> resultMap = new HashMap();
		resultMap.put("menu", type);
		resultMap.put("groupList", groupMap);
		resultMap.put("extraMsgList", groupExtraMsgMap);

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataEntityType parentType = this.getProperty().getParent();
		if ((parentType instanceof EntryType)) {
			Map<String, Object> map = new HashMap();
			map.put("k", key);
			map.put("r", this.getModel().getEntryCurrentRowIndex(parentType.getName()));
			map.put("data", resultMap);

			proxy.invokeControlMethod(getEntryGrid().getKey(), "setCityGroupList", map);
		} else {
			proxy.invokeControlMethod(this.getKey(), "setCityGroupList", resultMap);
		}
	}

	/**
	 * Pass in the type and search keyword as parameters to get the search result
	 * list.
	 * 
	 * @param type
	 * @param keyword
	 */
	public void getCitySearchList(Integer type, String keyword) {
		// The search is timed and logged with its keyword; the result is sent back with the type
		// and keyword so the client can match replies to queries.
		Long start = Long.valueOf(System.currentTimeMillis());
		List<Map<String, Object>> searchCityList = CityEditUtil.getCitySearchList(type, keyword);
		Long end = Long.valueOf(System.currentTimeMillis());
		logger.info(String.format("CityEdit getCitySearchList method handle %s time is %sms", new Object[] { keyword,
				Long.valueOf(end.longValue() - start.longValue()) }));

		Map<String, Object> resultMap = new HashMap();
		resultMap.put("menu", type);
		resultMap.put("keyword", keyword);
		resultMap.put("searchList", searchCityList);

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataEntityType parentType = this.getProperty().getParent();
		if ((parentType instanceof EntryType)) {
			Map<String, Object> map = new HashMap();
			map.put("k", key);
			map.put("r", this.getModel().getEntryCurrentRowIndex(parentType.getName()));
			map.put("data", resultMap);

			proxy.invokeControlMethod(getEntryGrid().getKey(), "setCitySearchList", map);
		} else {
			proxy.invokeControlMethod(this.getKey(), "setCitySearchList", resultMap);
		}
	}

	/**
	 * Pass in the city id list as parameters to get the city data list.
	 * 
	 * @param commonDomesticCityList
	 */
	public void getCityInfo(List<String> commonDomesticCityList) {
		// Delegates with an empty second list.
		getCityInfo(commonDomesticCityList, new ArrayList(16));
	}

	/**
	 * Pass in the city id list as parameters to get the city data list.
	 * 
	 * @param commonDomesticCityList
	 * @param commonForeignCityList
	 */
	public void getCityInfo(List<String> commonDomesticCityList, List<String> commonForeignCityList) {
		long start = System.currentTimeMillis();
		List<Long> domesticList = new ArrayList();
		// Ids that fail to parse are logged and dropped, so ["101", "x"] becomes [101]. The lookup
		// uses only this parsed domestic list.
		commonDomesticCityList.forEach(val -> {
			try {
				domesticList.add(Long.valueOf(Long.parseLong(val)));
			} catch (NumberFormatException e) {
				logger.error(e);
			}
		});
		// The elapsed time logged covers parsing and the CityEditUtil.getCityInfo call.
		Map<String, Object> resultMap = CityEditUtil.getCityInfo(domesticList);
		long end = System.currentTimeMillis();
		logger.info(String.format("CityEdit getCityInfo method handle time is %sms",
				new Object[] { Long.valueOf(end - start) }));

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataEntityType parentType = this.getProperty().getParent();
		if ((parentType instanceof EntryType)) {
			Map<String, Object> map = new HashMap();
			map.put("k", key);
			map.put("r", this.getModel().getEntryCurrentRowIndex(parentType.getName()));
			map.put("data", resultMap);

			proxy.invokeControlMethod(getEntryGrid().getKey(), "setCityInfo", map);
		} else {
			proxy.invokeControlMethod(this.getKey(), "setCityInfo", resultMap);
		}
	}
}
