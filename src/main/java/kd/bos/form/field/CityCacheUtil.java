/*
 * Serves region city lists from a shared distributed cache, loading from CityEditUtil on a miss
 * and storing the JSON with a one-hour timeout. One group's cities are paged either from the start
 * or after a given city id, with the count still left reported alongside the page. The full list
 * is kept under one key, wrapped in a map under "allCityList". Entries are put under the cache
 * type "city", which the clearing method removes in one step.
 */
package kd.bos.form.field;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CityCacheUtil {
    private static final Log logger = LogFactory.getLog(CityCacheUtil.class);
    
	private static final String ALL_CITY_LIST = "AllCityList";
	private static final int ONE_HOUR_SEC = 60*60;
	private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * One cache instance is shared by every caller and thread; keys are built per type and group,
     * plus one key for the full list.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("inte_region", new DistributeCacheHAPolicy());
	/**
	 * 获取城市分页
	 */
	public static Map<String, Object> getCityGroupList(Integer type, char group, Integer pageSize, Long lastCityId) {
		// The result holds "curentPageCityList" and "extraMsgMap" with "remainCount"; a lastCityId
		// of -1 asks for the first page.
		List<Map<String, Object>> curentPageCityList = new ArrayList<>();
		Map<String, Object> extraMsgMap = new HashMap<>();
		int remainCount = 0;
		// Type 1 and group 'A' give the key "1&A".
		String key = type+"&"+group;
		
		List<Map<String, Object>> groupCityList = new ArrayList<>();
        String groupCityListStr = (String)redisCache.get(key);
        if (groupCityListStr == null) {
            //缓存没有重新获取
            groupCityList = CityEditUtil.getCityGroupList(type,group);          
            try {
                // If serializing fails, nothing is cached, but the freshly loaded list is still
                // paged.
                redisCache.put("city", key, objectMapper.writeValueAsString(groupCityList), ONE_HOUR_SEC);
            } catch (JsonProcessingException e) {
                CityCacheUtil.logger.error(e);
            }
        } else {
            try {
                // Cached JSON comes back as plain maps, so each city id is read below as a String.
                groupCityList = (List<Map<String, Object>>)objectMapper.readValue(groupCityListStr,List.class);
            } catch (JsonProcessingException e) {
                //打印日志
                logger.error(e);
            }
        }
		
		
		if(lastCityId != -1L){
			//加载更多操作
			int lastCityIndex = -1;	
			int hasLoadCount = -1;
			for(int i=0;i<groupCityList.size();i++){
				Map<String, Object> cityMap = groupCityList.get(i);
				// Each city's "id" must be a numeric String, or the cast or parse throws.
				if(lastCityId.equals(Long.valueOf((String)cityMap.get("id")))){
					hasLoadCount = (i+1);
					break;
				}
			}
			
			// An id not found in the group yields an empty page with remainCount 0.
			if(hasLoadCount != -1){
				// With 25 cities, the last id at index 9 and pageSize 10: hasLoadCount is 10, 25 >
				// 20, so the page is indexes 10 to 19 and remainCount is 5; with exactly 20 cities
				// the page runs to the end and remainCount stays 0.
				if(groupCityList.size()>(hasLoadCount+pageSize)){
					//加载更多操作能匹配到
					curentPageCityList = groupCityList.subList(hasLoadCount, hasLoadCount+pageSize);
					remainCount = groupCityList.size()-hasLoadCount-pageSize;
				}else{
					curentPageCityList = groupCityList.subList(hasLoadCount, groupCityList.size());
				}
				extraMsgMap.put("remainCount", remainCount);
			}else{
				//加载更多操作不能匹配到
				extraMsgMap.put("remainCount", 0);
			}
			
		}else{
			//城市分组列表重新进行渲染操作
			if(groupCityList.size()>pageSize){
				// With 15 cities and pageSize 10 the first 10 are returned and remainCount is 5.
				curentPageCityList = groupCityList.subList(0, pageSize);
				remainCount = groupCityList.size()-pageSize;
			}else{
				curentPageCityList = groupCityList.subList(0, groupCityList.size());
			}
			extraMsgMap.put("remainCount", remainCount);
		}
		
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("curentPageCityList", curentPageCityList);
		resultMap.put("extraMsgMap", extraMsgMap);
		return resultMap;
	}
	
	/**
	 * 获取所有城市数据还有分组
	 */
    public static Map<String, Object> getAllCityListAndGroup() {
    	String resultStr = null;
    	Map<String, Object> result = new HashMap<String, Object>();
    	resultStr = (String) redisCache.get(ALL_CITY_LIST);
    	if(resultStr == null){
    		//缓存没有
    		DynamicObject[] allCityList = CityEditUtil.getAllCityList();
    		result = new HashMap<>();
    		result.put("allCityList", allCityList);
    		
    		try {
                redisCache.put("city", ALL_CITY_LIST, objectMapper.writeValueAsString(result), ONE_HOUR_SEC);
            } catch (JsonProcessingException e) {
                CityCacheUtil.logger.error(e);
            }
    	}else{
    		//缓存有
    		try {
				// On a hit, "allCityList" comes back as a list of plain JSON values, not
				// DynamicObjects; a read error leaves the empty map.
				result = objectMapper.readValue(resultStr,Map.class);
			} catch (JsonProcessingException e) {
			    logger.error(e);
			}
    	}
        return result;
	}
    
    /**
     * 清除城市缓存
     */
    public static void clearCityCache() {
        // Drops every entry put under the "city" type, including the group pages and the full
        // list.
        redisCache.removeType("city");
    }
}
