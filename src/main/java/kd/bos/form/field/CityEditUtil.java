/*
 * Builds the data a city picker needs from the administrative-division and country entities:
 * country lists, cities grouped under an initial letter, the cities of one letter, keyword search
 * results with a highlighted span, and cities looked up by id. Most reads go through
 * loadFromCache, which caches the id list matched by a filter set and then loads rows by those
 * ids. A city's province is the prefix of its long number before "!" or ".", resolved to a name by
 * number. The default country is read by reflection from a system parameter, with CHINA_COUNTRY_ID
 * as fallback, and splits domestic from international cities. The request language chooses both
 * the grouping rule and whether names sort by pinyin.
 */
package kd.bos.form.field;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CityEditUtil {

    private static final Log logger = LogFactory.getLog(CityEditUtil.class);
    /**
     * Flag value compared against the iscity and enable fields in every city filter here.
     */
    private static final String YES = "1";
    private static final String ENTITY_BD_ADMINDIVISION = "bd_admindivision";
    private static final String ENTITY_BD_COUNTRY = "bd_country";
    /**
     * Full field list for city rows in requestCityList and buildNativeHotCities; the name, country
     * and spell fields feed the maps sent back.
     */
    private static final String SELECT_FILED_ADMINDIVISION = "id,name,country,simplespell,fullspell,number,longnumber";
    /**
     * Orders by id ascending, so list queries return rows in a stable order; hot cities collected
     * in a loop follow this order too.
     */
    private static final String ORDER_ASC_FILED = "id asc";
    /**
     * Fallback returned by getDefaultCountryId when the system parameter cannot be read.
     */
    private static final Long CHINA_COUNTRY_ID = 1000001L;
    /**
     * Together with the default country, these three ids are the country values for which
     * isChineseEnvironment can return true.
     */
    private static final Long HONGKONG_ID = 1000003L;
    private static final Long MACAO_ID = 1000004L;
    private static final Long TAIWAN_ID = 1000005L;
    private static final String COUNTRY = "country";
    private static final String LONGNUMBER = "longnumber";
    private static final String PARENT = "parent";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ISCITY = "iscity";
    private static final String SIMPLESPELL = "simplespell";
    private static final String FULLSPELL = "fullspell";
    private static final String ENABLE = "enable";
    private static final String DOMESTIC = "domestic";
    private static final String FOREIGN = "foreign";
    private static final String ID = "id";
    /**
     * Shared pinyin format, configured once in the static block below; getPinYinStr and
     * getHighLightText both read it, while getFirstAlphaFormStr builds its own with the same
     * settings.
     */
    private static HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
    /**
     * Maps a name to its pinyin string across all requests. It is a concurrent map because the
     * class is static and used by parallel requests. Nothing in this class removes entries, so it
     * grows by one entry per distinct name sorted.
     */
    private static ConcurrentHashMap<String, String> pinYinMapCache = new ConcurrentHashMap(16);

    static {
        // Lowercase, no tone marks, and ü written as v, so a syllable with ü comes out as plain
        // ASCII such as "lv" and compares as ordinary letters.
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Queries every country with no filter, ordered by id, and returns one map per row with "id"
     * as a Long and "name" as a String. The id goes through toString and Long.parseLong, so a
     * non-numeric id raises NumberFormatException.
     */
    public static List<Map<String, Object>> getAllCountrys() {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = orm.query(ENTITY_BD_COUNTRY, ID + "," + NAME, null, ORDER_ASC_FILED);
        List<Map<String, Object>> countrys = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>(16);
            map.put(ID, Long.parseLong(dynamicObject.get(ID).toString()));
            map.put(NAME, dynamicObject.get(NAME).toString());
            countrys.add(map);
        }
        return countrys;
    }

    /**
     * Same mapping as getAllCountrys, but the caller's filters select the rows.
     */
    public static List<Map<String, Object>> getCountrys(QFilter[] filters) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = orm.query(ENTITY_BD_COUNTRY, ID + "," + NAME, filters, ORDER_ASC_FILED);
        List<Map<String, Object>> countrys = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            map.put(ID, Long.parseLong(dynamicObject.get(ID).toString()));
            map.put(NAME, dynamicObject.get(NAME).toString());
            countrys.add(map);
        }
        return countrys;
    }

    /**
     * Returns raw rows with id, number, name and simplespell; no iscity or enable condition is
     * added, so the caller's filters alone decide which divisions appear.
     */
    public static DynamicObjectCollection getCityLists(QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.query(ENTITY_BD_ADMINDIVISION, "id,number,name,simplespell", filters, ORDER_ASC_FILED);
    }

    /**
     * Fills result[3] with the country name and result[4] with the province name of one division,
     * each "" when not shown. The caller's array needs at least five slots, and the other slots
     * are left untouched.
     */
    public static void setCountryAndProvince(Object cityID, Object[] result) {
        QFilter filter = new QFilter(ID, "=", cityID);
        DynamicObject[] entityArray = loadFromCache(ENTITY_BD_ADMINDIVISION, ID + ",country,longnumber,name", filter.toArray()).values().toArray(new DynamicObject[0]);
        // No division with that id: both slots are cleared before returning.
        if (entityArray == null || entityArray.length == 0) {
            result[3] = "";
            result[4] = "";
            return;
        }
        DynamicObject entity = entityArray[0];
        DynamicObject countryDy = (DynamicObject) entity.get("country");
        // A division without a country keeps "0", which goes down the non-default branch and looks
        // up country id 0; the name is used only if such a row exists, otherwise the slot gets "".
        String countryIdStr = "0";
        if (countryDy != null) {
            countryIdStr = countryDy.getPkValue().toString();
        }
        // The country name is only filled for foreign divisions; divisions of the default country
        // leave slot 3 empty.
        if (!getDefaultCountryId().toString().equals(countryIdStr)) {// 非默认国家
            QFilter countryFilter = new QFilter("id", "=", Long.valueOf(countryIdStr));
            DynamicObject[] countryArray = BusinessDataReader
                    .loadFromCache(ENTITY_BD_COUNTRY, countryFilter.toArray()).values().toArray(new DynamicObject[0]);
            result[3] = countryArray != null && countryArray.length != 0 ? countryArray[0].getString(NAME) : "";
        } else {
            result[3] = "";
        }
        // The province number is the long number up to the first "!", or up to the first "." when
        // there is no "!". For example "A!B!C" gives "A" and "A.B" gives "A", while a long number
        // with neither separator leaves it null and slot 4 empty.
        String longNumber = entity.getString(LONGNUMBER);
        String provinceNumber = null;
        if (longNumber.contains("!")) {
            provinceNumber = StringUtils.substringBefore(longNumber, "!");
        } else if (longNumber.contains(".")) {
            provinceNumber = StringUtils.substringBefore(longNumber, ".");
        }
        if (StringUtils.isEmpty(provinceNumber)) {
            result[4] = "";
            return;
        }
        QFilter provinceFilter = new QFilter(NUMBER, "=", provinceNumber);
        DynamicObject[] provinceArray = loadFromCache(ENTITY_BD_ADMINDIVISION, ID + "," + NAME, provinceFilter.toArray())
                .values().toArray(new DynamicObject[0]);
        // When the province found has the same name as the division itself, slot 4 stays empty so
        // the name is not shown twice.
        String cityName = entity.getString(NAME);
        if (null != provinceArray && provinceArray.length != 0
                && !cityName.equals(provinceArray[0].getString(NAME))) {
            result[4] = provinceArray[0].getString(NAME);
        } else {
            result[4] = "";
        }
    }

    /**
     * Reads every row with iscity = 1 (no enable condition) once and builds both the domestic and
     * the international structure from it, then returns only the one chosen by isIntl. The
     * domestic map holds "cl" letter groups and "hc" hot cities; the international map holds "il"
     * other countries and "curr" with its own "cl" and an empty "hc".
     */
    public static Map<String, Object> requestCityList(Long countryId, boolean isIntl) {
        ORM orm = ORM.create();
        QFilter cityFilter = new QFilter(ISCITY, "=", YES);
        DynamicObjectCollection dynamicObjects = orm.query(ENTITY_BD_ADMINDIVISION,
                SELECT_FILED_ADMINDIVISION,
                cityFilter.toArray(), ORDER_ASC_FILED);
        // No city rows at all gives an immutable empty map instead of the cl/hc structure, so
        // callers must handle missing keys.
        if (dynamicObjects.size() == 0) {
            return Collections.emptyMap();
        }
        // 中心国城市
        List<DynamicObject> currCityObjects = new ArrayList<>();
        // 热门城市
        List<Map<String, Object>> dCityArysCurHc = new ArrayList<>();
        // 非中心国城市
        List<DynamicObject> insCityObjects = new ArrayList<>();
        // Fills currCityObjects and insCityObjects as a side effect and returns city number to
        // province name, so it has to run before either buildCityGroupData call.
        Map<String, String> provinceNumberMap = getProvinceAndCity(countryId, dynamicObjects, currCityObjects, insCityObjects);

        List<Map<String, Object>> otherCountryList = new ArrayList<>();
        // Fills otherCountryList with every country except countryId, each id as a String.
        Map<Long, Object> allCountryMap = getCountryMap(countryId, otherCountryList);

        //国内
        List<Map<String, Object>> dataArysCur = buildCityGroupData(currCityObjects, allCountryMap, provinceNumberMap, Boolean.TRUE, dCityArysCurHc);
        // buildCityGroupData adds a city to the hot list only when it also belongs to the default
        // country, so if countryId is not the default country, "hc" stays empty.
        Map<String, Object> mapCurCl = new HashMap<>();
        mapCurCl.put("cl", dataArysCur);
        mapCurCl.put("hc", dCityArysCurHc);


        //国际
        List<Map<String, Object>> dataArysInsGroup = buildCityGroupData(insCityObjects, allCountryMap, provinceNumberMap, Boolean.FALSE, null);
        Map<String, Object> mapInsCurr = new HashMap<>();
        mapInsCurr.put("cl", dataArysInsGroup);
        // International lists carry no hot cities; the empty list keeps the same keys as the
        // domestic map.
        mapInsCurr.put("hc", Collections.EMPTY_LIST);
        Map<String, Object> mapIns = new HashMap<>();
        mapIns.put("il", otherCountryList);//国家
        mapIns.put("curr", mapInsCurr);
        if (isIntl) {
            return mapIns;
        } else {
            return mapCurCl;
        }
    }

    /**
     * 得到城市以及归属省份
     *
     * @param dynamicObjects
     * @param currCityObjects 所属国家为中心国的城市信息
     * @param insCityObjects  所属国家不为中心国的城市信息
     * @param countryId       中心国家id
     * @return
     */
    private static Map<String, String> getProvinceAndCity(Long countryId, DynamicObjectCollection dynamicObjects,
                                                          List<DynamicObject> currCityObjects, List<DynamicObject> insCityObjects) {
        // Splits rows by whether their country equals countryId. It maps each city number to a
        // province number taken from the long-number prefix, skipping rows whose own number is
        // that prefix. All province names are then fetched in one query and written over the
        // numbers. For example, a city "B" with long number "A!B" first maps B→A and ends as
        // B→name of A; if no division numbered A is found, the value becomes null.
        Map<String, String> provinceCityMap = new HashMap<>();

        for (DynamicObject object : dynamicObjects) {
            // 设置国内、国际城市信息
            Long country = object.getLong(COUNTRY);
            // A row whose country differs from countryId, including one with no country, goes into
            // the international list.
            if (countryId.equals(country)) {
                currCityObjects.add(object);
            } else {
                insCityObjects.add(object);
            }
            String number = object.getString(NUMBER);
            String longNumber = object.getString(LONGNUMBER);
            // A blank long number still leaves the row in its country list; it just gets no
            // province entry.
            if (StringUtils.isBlank(longNumber)) {
                continue;
            }

            String provinceNumber = "";
            if (longNumber.contains("!")) {
                provinceNumber = StringUtils.substringBefore(longNumber, "!");
            } else if (longNumber.contains(".")) {
                provinceNumber = StringUtils.substringBefore(longNumber, ".");
            }
            if (StringUtils.isNotEmpty(provinceNumber)
                    && !number.equals(provinceNumber)) {
                provinceCityMap.put(number, provinceNumber);
            }
        }

        //根据省份number查询省份名称
        QFilter filter = new QFilter(NUMBER, "in", provinceCityMap.values());
        ORM orm = ORM.create();
        // One "in" query over every distinct province number replaces one lookup per city.
        DynamicObjectCollection provinces = orm.query(ENTITY_BD_ADMINDIVISION, "id,number,name", filter.toArray());
        Map<String, String> map = new HashMap<>();
        for (DynamicObject province : provinces) {
            String number = province.getString(NUMBER);
            String name = province.getString(NAME);
            map.put(number, name);
        }
        // Values are replaced through Entry.setValue, which HashMap allows while iterating because
        // no key is added or removed.
        for (Map.Entry<String, String> entry : provinceCityMap.entrySet()) {
            String provinceNumber = entry.getValue();
            entry.setValue(map.get(provinceNumber));
        }
        return provinceCityMap;
    }

    //获取该国家码表里的所有国家
    private static Map<Long, Object> getCountryMap(Long countryId, List<Map<String, Object>> otherCountryList) {
        // Loads every country through the cached path with no filter and returns id to name for
        // all of them. Each country other than countryId is also appended to otherCountryList as
        // {id as String, name}; the map keeps the excluded country, the list does not.
        DynamicObject[] dynamicObjects = loadFromCache(ENTITY_BD_COUNTRY,
                String.join(",", ID, NAME), null).values().toArray(new DynamicObject[0]);
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = Long.parseLong(dynamicObject.get(ID).toString());
            String name = dynamicObject.get(NAME).toString();
            result.put(id, name);
            if (!id.equals(countryId)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put(ID, String.valueOf(id));
                map.put(NAME, name);
                otherCountryList.add(map);
            }

        }
        return result;
    }

    /**
     * 封装城市数据
     *
     * @param dynamicObjects 查询城市数据集合
     * @param allCountryMap
     * @param provinceNumberMap 城市以及归属省份信息
     * @param isCurrentCountry 是否是中心国家 true-是  false-否
     * @param hotCities 返回的热门城市集合
     * @return
     */
    private static List<Map<String, Object>> buildCityGroupData(List<DynamicObject> dynamicObjects,
                                                                Map<Long, Object> allCountryMap,
                                                                Map<String, String> provinceNumberMap,
                                                                Boolean isCurrentCountry,
                                                                List<Map<String, Object>> hotCities) {
        // 热门城市
        List<Long> hotCityIds = Arrays.asList(124L, 2676L, 383L, 407L, 2818L, 2216L, 2933L, 3534L);
        // 不显示省份名称的城市
        List<Long> noProvinceCityIds = Arrays.asList(124L, 2676L, 142L, 3135L);

        // 给前端的城市数据
        List<Map<String, Object>> cityGroups = new ArrayList<>(10);
        // 城市分组集合
        Map<String, List<Map<String, Object>>> map = new HashMap<>();

        // Builds one entry per initial letter, {"gr": letter, "clg": cities}, with letters sorted
        // ascending and the cities inside each group sorted by name. Each city map carries id,
        // name, "jp" simple spell, "qp" full spell, "p" province and "ilid" country id. The
        // default country is read once before the loop because each read goes through reflection.
        Long defaultCountryId = getDefaultCountryId();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Whitespace is removed from the simple spell; a city with none is left out of every
            // group and of the hot list.
            String simpleSpell = StringUtils.deleteWhitespace(dynamicObject.getString(SIMPLESPELL));
            if (StringUtils.isBlank(simpleSpell)) {
                continue;
            }
            // getGroupStr returns null when no letter can be derived; such cities are skipped too.
            String group = getGroupStr(simpleSpell, dynamicObject.getString(NAME));
            if (group == null) {
                continue;
            }
            List<Map<String, Object>> cities = map.get(group);
            if (CollectionUtils.isEmpty(cities)) {
                cities = new ArrayList<>();
                map.put(group, cities);
            }

            Map<String, Object> cityDetail = new HashMap<>();
            String cityId = dynamicObject.getString(ID);
            cityDetail.put(ID, cityId);
            cityDetail.put("name", dynamicObject.getString("name"));
            cityDetail.put("jp", simpleSpell);
            cityDetail.put("qp", dynamicObject.getString(FULLSPELL));

            String number = dynamicObject.getString(NUMBER);
            // Province name from the map, "" when the city has no entry or its value is null; the
            // ids listed in noProvinceCityIds always get "".
            String province = provinceNumberMap.get(number) == null ? "" : provinceNumberMap.get(number);
            if (noProvinceCityIds.contains(Long.valueOf(cityId))) {
                province = "";
            }
            cityDetail.put("p", province);

            String countryId = dynamicObject.getString(COUNTRY);
            cityDetail.put("ilid", countryId);

            //如果是非中心国，不判断热门城市
            Boolean needSetHotCity = isCurrentCountry && null != hotCities && defaultCountryId.toString().equals(countryId)
                    && hotCityIds.contains(Long.valueOf(cityId));
            // A city is hot only when hot cities are requested for the center country, its country
            // equals the default country, and its id is in hotCityIds. The same map object goes
            // into both lists, so the hot list keeps query order (id ascending) while the group
            // list is re-sorted below.
            if (needSetHotCity) {
                hotCities.add(cityDetail);
            }
            cities.add(cityDetail);
        }

        // Groups sort by String.compareTo, which compares UTF-16 code units, so a group such as
        // "3" sorts before "A", and any uppercase letter before any lowercase one.
        List<String> groups = new ArrayList<>(map.keySet());
        Collections.sort(groups, String::compareTo);
        for (String group : groups) {
            List<Map<String, Object>> cities = map.get(group);
            Map<String, Object> cityGroupMap = new HashMap<>();
            cityGroupMap.put("gr", group);
            // Chinese requests sort by each name's pinyin, so names read "beijing" and "shanghai"
            // order b before s whatever their character codes; other languages compare names as
            // raw, case-sensitive strings.
            Lang lang = RequestContext.get().getLang();
            if (lang.equals(Lang.zh_CN) || lang.equals(Lang.zh_TW)) {
                Collections.sort(cities, (o1, o2) -> {
                    String name1 = getPinYinStr((String) o1.get(NAME));
                    String name2 = getPinYinStr((String) o2.get(NAME));
                    return name1.compareTo(name2);
                });
            } else {
                Collections.sort(cities, (o1, o2) -> {
                    String name1 = (String) o1.get(NAME);
                    String name2 = (String) o2.get(NAME);
                    return name1.compareTo(name2);
                });
            }
            cityGroupMap.put("clg", cities);
            cityGroups.add(cityGroupMap);
        }
        return cityGroups;
    }

    /**
     * Transliterates each character to its first pinyin reading in the shared format and keeps any
     * other character as it is, so "A城" becomes "Acheng". The result is cached by input; null or
     * empty input gives "" and is not cached. Two threads on the same new name may both compute
     * it, which only writes the same value twice.
     */
    private static String getPinYinStr(String input) {
        if (input == null || "".equals(input)) {
            return "";
        }
        String pinYin = pinYinMapCache.get(input);
        if (pinYin != null) {
            return pinYin;
        }
        StringBuilder sb = new StringBuilder();
        char[] arr = input.toCharArray();
        for (char c : arr) {
            try {
                // pinyin4j returns null for a character without a Chinese reading, and that
                // character is copied instead; for a character with several readings only the
                // first counts.
                String[] temp = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
                if (temp != null && temp.length > 0) {
                    sb.append(temp[0]);
                } else {
                    sb.append(c);
                }
            } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                // On a format error the character is kept, so the sort key still covers every
                // input character.
                logger.error("Catch BadHanyuPinyinOutputFormatCombination:", badHanyuPinyinOutputFormatCombination);
                sb.append(c);
            }
        }
        pinYinMapCache.put(input, sb.toString());
        return sb.toString();
    }

    private static String getGroupStr(String simpleSpell, String name) {
        // English and Chinese requests derive the letter from the name; other languages take the
        // first character of the simple spell, uppercased, so "bj" gives "B". Every caller skips
        // blank simple spells before calling, so charAt(0) has a character to read.
        Lang lang = RequestContext.get().getLang();
        if (lang.equals(Lang.en_US) || lang.equals(Lang.zh_CN) || lang.equals(Lang.zh_TW)) {
            return getFirstAlphaFormStr(name, simpleSpell);
        } else {
            return Character.toString(simpleSpell.charAt(0)).toUpperCase();
        }
    }

    /**
     * 获取首字母
     *
     * @param input
     * @param simpleSpell 拼音
     * @return String
     */
    private static String getFirstAlphaFormStr(String input, String simpleSpell) {
        // An empty or null name yields null and the caller drops the city. A first character that
        // is an ASCII letter is uppercased, a Han character is converted through pinyin, and
        // anything else is returned as it is, so a name starting with "3" lands in group "3".
        if (input == null || input.toCharArray().length <= 0) {
            return null;
        }
        char firstChar = input.charAt(0);

        if (isAlpha(firstChar)) {
            return Character.toString(firstChar).toUpperCase();
        }

        if (isHan(firstChar)) {
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
            defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            try {
                String[] temp = PinyinHelper.toHanyuPinyinStringArray(firstChar, defaultFormat);
                // A character with several readings is ambiguous, so the first letter of the
                // stored simple spell decides. With one reading, such as "jing", the group is its
                // uppercased first letter "J". Any exception from the lookup returns null, so the
                // city is skipped.
                if (temp.length > 1) {
                    return Character.toString(simpleSpell.charAt(0)).toUpperCase();
                } else {
                    return temp[0].toUpperCase().substring(0, 1);
                }
            } catch (Exception e) {
                return null;
            }
        }

        return String.valueOf(firstChar);
    }

    private static boolean isHan(char c) {
        // Treats char codes 19968 through 40869 inclusive as Han; characters outside that range,
        // including halves of surrogate pairs, count as non-Han.
        if (c >= 19968 && c <= 40869) {
            return true;
        }

        return false;
    }

    private static boolean isAlpha(char c) {
        // True only for ASCII A–Z and a–z; accented and full-width letters return false and fall
        // through to the Han check.
        if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90)) {
            return true;
        }

        return false;
    }

    // 构造国内热门城市数据
    private static List<Map<String, Object>> buildNativeHotCities() {
        // 城市数据集合
        List<Map<String, Object>> dCityArysCurHc = new ArrayList<>();

        // Looks up a fixed set of ids with no iscity or enable condition and no ordering,
        // returning {id, name} maps in whatever order the query yields.
        Long[] ids = {124L, 2676L, 383L, 407L, 2818L, 2216L, 2933L, 3534L};

        QFilter filter = new QFilter(ID, "in", Arrays.asList(ids));
        ORM orm = ORM.create();
        DynamicObjectCollection hotCities = orm.query(ENTITY_BD_ADMINDIVISION, SELECT_FILED_ADMINDIVISION, filter.toArray());
        for (DynamicObject city : hotCities) {
            Map<String, Object> mapCurHc = new HashMap<>();
            mapCurHc.put(ID, city.getString(ID));
            mapCurHc.put(NAME, city.getString(NAME));

            dCityArysCurHc.add(mapCurHc);
        }
        return dCityArysCurHc;
    }

    // 构造国际非中心国的热门城市数据
    private static List<Map<String, Object>> buildInsHotCities(Long countryId) {
        //非中心国
        QFilter filterIn = new QFilter(COUNTRY, "<>", countryId);
        // Cities outside countryId; filterInHc is built from its own country condition combined
        // with this filter.
        filterIn.and(ISCITY, "=", YES);
        QFilter filterInHc = new QFilter(COUNTRY, "<>", countryId);
        filterInHc.and(filterIn);
        List<Long> inSpecial = new ArrayList<>();
        inSpecial.add(3958L);
        inSpecial.add(3975L);
        inSpecial.add(3633L);
        inSpecial.add(3783L);
        inSpecial.add(3980L);
        inSpecial.add(4310L);
        inSpecial.add(4150L);
        filterIn.and("id", "in", inSpecial);
        filterInHc.and(ISCITY, "=", YES);
        ORM orm = ORM.create();
        // Only filterInHc is passed to the query. Each row becomes {id, name, ilid} as strings,
        // with the name taken as the locale value of its locale string.
        DynamicObjectCollection dyInsHc = orm.query(ENTITY_BD_ADMINDIVISION, "id,name,country,simplespell", filterInHc.toArray(),
                ORDER_ASC_FILED);
        List<Map<String, Object>> dCityArysInsHc = new ArrayList<>();
        for (DynamicObject dyIn : dyInsHc) {
            Map<String, Object> mapInsHc = new HashMap<>();
            mapInsHc.put(ID, dyIn.get(ID).toString());
            mapInsHc.put(NAME, ((ILocaleString) dyIn.get(NAME)).getLocaleValue());
            mapInsHc.put("ilid", dyIn.get(COUNTRY).toString());
            dCityArysInsHc.add(mapInsHc);
        }
        return dCityArysInsHc;
    }

    /**
     * 查询所有城市的分组信息
     *
     * @param dynamicObjects 城市数据
     * @return List
     */
    public static List<List<String>> getCityGroup(DynamicObject[] dynamicObjects) {
        // Returns two sorted lists of distinct group letters: index 0 for the default country,
        // index 1 for all others. Rows without a simple spell, a derivable letter or a country are
        // left out; default-country cities grouped "S", "B", "B" give ["B", "S"]. The country
        // field must hold a loaded object whose primary key is a Long, as the cast requires.
        List<String> chinaGroup = new ArrayList<>();
        List<String> intlGroup = new ArrayList<>();
        // 0:中国 1:国际
        List<List<String>> groupList = new ArrayList<>();
        groupList.add(chinaGroup);
        groupList.add(intlGroup);
        // Empty input still returns the two empty lists, so indexes 0 and 1 always exist.
        if (dynamicObjects.length == 0) {
            return groupList;
        }
        Set<String> chinaGroupSet = new HashSet<>();
        Set<String> intlGroupSet = new HashSet<>();
        Long defaultCountryId = getDefaultCountryId();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String simpleSpell = StringUtils.deleteWhitespace(dynamicObject.getString(SIMPLESPELL));
            if (StringUtils.isBlank(simpleSpell)) {
                continue;
            }
            String group = getGroupStr(simpleSpell, dynamicObject.getString(NAME));
            if (group == null) {
                continue;
            }
            DynamicObject countryDy = (DynamicObject) dynamicObject.get(COUNTRY);
            if (countryDy == null) {
                continue;
            }
            Long countryId = (Long) countryDy.getPkValue();
            if (countryId.equals(defaultCountryId)) {
                chinaGroupSet.add(group);
            } else {
                intlGroupSet.add(group);
            }
        }
        chinaGroup.addAll(chinaGroupSet);
        intlGroup.addAll(intlGroupSet);
        Collections.sort(chinaGroup, String::compareTo);
        Collections.sort(intlGroup, String::compareTo);
        return groupList;
    }

    /**
     * Returns enabled cities of one letter: type 0 means the default country, any other value
     * every other country. All cities of that side are loaded with the same filters for every
     * letter, so the cached id list is shared between letters. The letter is matched in memory
     * ignoring case, so 'b' matches group "B". A space returns an empty list without querying.
     * type is unboxed, so it must not be null.
     */
    public static List<Map<String, Object>> getCityGroupList(Integer type, char group) {
        List<Map<String, Object>> cityList = new ArrayList<>();
        if (' ' == group) {
            return cityList;
        }
        QFilter filter = new QFilter(ISCITY, "=", YES);
        QFilter enableFilter = new QFilter(ENABLE, "=", YES);
        QFilter countryFilter = null;
        if (type == 0) {
            countryFilter = new QFilter(COUNTRY, "=", getDefaultCountryId());
        } else {
            countryFilter = new QFilter(COUNTRY, "!=", getDefaultCountryId());
        }
        String selectFields = String.join(",", ID, NUMBER, NAME, SIMPLESPELL, FULLSPELL, COUNTRY, PARENT);
        DynamicObject[] dynamicObjects = loadFromCache(ENTITY_BD_ADMINDIVISION, selectFields,
                new QFilter[]{filter, countryFilter, enableFilter}).values().toArray(new DynamicObject[0]);
        //获取中国省份城市对应表
        Map<String, String> chinaProvinceCityMap = getChinaProvinceAndCity();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String simpleSpell = StringUtils.deleteWhitespace(dynamicObject.getString(SIMPLESPELL));
            if (StringUtils.isBlank(simpleSpell)) {
                continue;
            }
            String cityGroup = getGroupStr(simpleSpell, dynamicObject.getString(NAME));
            if (cityGroup == null) {
                continue;
            }
            DynamicObject countryDy = (DynamicObject) dynamicObject.get(COUNTRY);
            if (countryDy == null || !String.valueOf(group).equalsIgnoreCase(cityGroup)) {
                continue;
            }
            Long countryId = (Long) countryDy.getPkValue();

            Map<String, Object> cityMap = new HashMap<>();
            String cityId = dynamicObject.getString(ID);
            cityMap.put(ID, cityId);
            cityMap.put(NAME, dynamicObject.getString(NAME));
            cityMap.put("jp", simpleSpell);
            cityMap.put("qp", dynamicObject.getString(FULLSPELL));
            // Domestic cities take the province from the long-number map; foreign ones use the
            // name of their parent division, or "" without one.
            if (type == 0) {//国内省份城市
                String province = chinaProvinceCityMap.get(dynamicObject.getString(NUMBER));
                cityMap.put("p", province != null ? province : "");
            } else {
                DynamicObject parent = (DynamicObject) dynamicObject.get(PARENT);
                cityMap.put("p", parent == null ? "" : parent.getString(NAME));
            }
            cityMap.put("c", countryDy.getString(NAME));
            cityMap.put("ilid", countryId.toString());
            cityList.add(cityMap);
        }

        // Same language rule as in buildCityGroupData: pinyin order for Chinese, raw string order
        // otherwise.
        Lang lang = RequestContext.get().getLang();
        if (lang.equals(Lang.zh_CN) || lang.equals(Lang.zh_TW)) {
            Collections.sort(cityList, (o1, o2) -> {
                String name1 = getPinYinStr((String) o1.get(NAME));
                String name2 = getPinYinStr((String) o2.get(NAME));
                return name1.compareTo(name2);
            });
        } else {
            Collections.sort(cityList, (o1, o2) -> {
                String name1 = (String) o1.get(NAME);
                String name2 = (String) o2.get(NAME);
                return name1.compareTo(name2);
            });
        }
        return cityList;
    }

    /**
     * Builds four filters: city, country side, enabled, and keyword. type 0 restricts to the
     * default country, 1 to all others, and any other value leaves null in the country slot. The
     * keyword is wrapped in % and matched as a substring of the simple spell, the full spell or
     * the name, joined with or. So "bj" finds a city whose simple spell contains "bj" even if its
     * name does not.
     */
    private static QFilter[] getSearchFilterListByType(Integer type, String keyWord) {
        QFilter filter = new QFilter(ISCITY, "=", YES);
        QFilter enableFilter = new QFilter(ENABLE, "=", YES);
        QFilter countryFilter = null;
        if (type == 0) {
            //国内
            countryFilter = new QFilter(COUNTRY, "=", getDefaultCountryId());
        } else if (type == 1) {//国际
            countryFilter = new QFilter(COUNTRY, "!=", getDefaultCountryId());
        }
        QFilter simpleSpellLikeFilter = new QFilter(SIMPLESPELL, getLike(), "%" + keyWord + "%");
        QFilter fullSpellLikeFilter = new QFilter(FULLSPELL, getLike(), "%" + keyWord + "%");
        QFilter nameLikeFilter = new QFilter(NAME, getLike(), "%" + keyWord + "%");
        QFilter propLikeFilter = simpleSpellLikeFilter.or(fullSpellLikeFilter).or(nameLikeFilter);
        return new QFilter[]{filter, countryFilter, enableFilter, propLikeFilter};
    }

    /**
     * Returns "ilike" only when the metadata database is PostgreSQL and the tenant property
     * orm.opt.pg.ignorecase is "true" in any letter case. Otherwise it returns plain "like", whose
     * case handling is then the database's. The property is read on every call.
     */
    private static String getLike() {
        String cp = "like";
        String tenantId = RequestContext.get().getTenantId();
        if (DB.getDBType(DBRoute.meta) == DBType.PostgreSQL
                && "TRUE".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId))) {
            cp = "ilike";
        }
        return cp;
    }

    /**
     * Turns every matching city into a map. Default-country cities also get a province from the
     * long-number map and a highlight from getHighLightText; others take their parent's name as
     * "p". The list is ordered by CitySortUtil with the keyword, then "highlightIndex" is dropped
     * so only "highlightText" leaves this method, and results past the first 500 are cut off.
     */
    public static List<Map<String, Object>> getCitySearchList(Integer type, String keyword) {
        List<Map<String, Object>> searchCityList = new ArrayList<>(10);
        QFilter[] qFilters = getSearchFilterListByType(type, keyword);
        String selectFields = String.join(",", COUNTRY, ID, NAME, SIMPLESPELL, FULLSPELL, NUMBER, PARENT);
        DynamicObject[] dynamicObjects = loadFromCache(ENTITY_BD_ADMINDIVISION, selectFields,
                qFilters).values().toArray(new DynamicObject[0]);
        if (dynamicObjects.length == 0) {
            return searchCityList;
        }
        Map<String, String> chinaProvinceCityMap = new HashMap<>();
        // The province map is only needed when default-country cities can match, which is type 0
        // or type 2; for any other type the empty map gives such cities "".
        if (type == 0 || type == 2) {
            //获取中国省份城市对应表
            chinaProvinceCityMap = getChinaProvinceAndCity();
        }
        for (DynamicObject dy : dynamicObjects) {
            DynamicObject countryDy = (DynamicObject) dy.get(COUNTRY);
            if (countryDy == null) {
                continue;
            }
            Long countryId = (Long) countryDy.getPkValue();
            Map<String, Object> cityMap = new HashMap<>(16);
            cityMap.put(ID, dy.getString(ID));
            String name = dy.getString(NAME);
            String simpleSpell = StringUtils.deleteWhitespace(dy.getString(SIMPLESPELL));
            cityMap.put(NAME, name);
            cityMap.put("jp", simpleSpell);
            cityMap.put("qp", dy.getString(FULLSPELL));
            if (Objects.equals(countryId, getDefaultCountryId())) {
                String province = chinaProvinceCityMap.get(dy.getString(NUMBER));
                cityMap.put("p", province != null ? province : "");
                Map<String, Object> highLightMap = getHighLightText(name, keyword, simpleSpell);
                cityMap.put("highlightText", highLightMap.get("highlightText") != null ? highLightMap.get("highlightText") : "");
                // Without a highlight the text becomes "" and the index Integer.MAX_VALUE, so both
                // keys are present on every default-country row when sorting.
                cityMap.put("highlightIndex", highLightMap.get("highlightIndex") != null ? Integer.parseInt(String.valueOf(highLightMap.get("highlightIndex"))) : Integer.MAX_VALUE);
            } else {
                DynamicObject parent = (DynamicObject) dy.get(PARENT);
                cityMap.put("p", parent == null ? "" : parent.getString(NAME));
            }
            cityMap.put("c", countryDy.getString(NAME));
            cityMap.put("ilid", countryId.toString());
            searchCityList.add(cityMap);
        }
        searchCityList = sortSearchCityList(searchCityList, keyword);
        searchCityList.forEach(city -> {
            city.remove("highlightIndex");
        });
        // subList returns a view of the sorted list limited to its first 500 entries.
        if (searchCityList.size() > 500) {
            return searchCityList.subList(0, 500);
        }
        return searchCityList;
    }

    /**
     * Null or empty input gets a new empty list without calling CitySortUtil.
     */
    private static List<Map<String, Object>> sortSearchCityList(List<Map<String, Object>> searchCityList, String keyword) {
        if (searchCityList == null || searchCityList.size() == 0) {
            return new ArrayList<>();
        }
        return CitySortUtil.sortCityList(searchCityList, keyword);
    }

    /**
     * Same as the two-list overload with an empty foreign list.
     */
    public static Map<String, Object> getCityInfo(List<Long> commonDomesticCityList) {
        return getCityInfo(commonDomesticCityList, new ArrayList<>(16));
    }

    /**
     * "type" is 0 in a Chinese environment and 1 otherwise. "common" holds the maps of the given
     * domestic ids found as enabled cities, or "" when none of them was found.
     */
    public static Map<String, Object> getCityInfo(List<Long> commonDomesticCityList, List<Long> commonForeignCityList) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("type", isChineseEnvironment() ? 0 : 1);
        Map<String, Object> commonCityMap = getCommonCity(commonDomesticCityList, null);
        resultMap.put("common", commonCityMap.get("domestic") == null ? "" : commonCityMap.get("domestic"));
        return resultMap;
    }

    /**
     * Every country except the default one, each as {id as String, name}.
     */
    private static List<Map<String, Object>> getIntnList() {
        List<Map<String, Object>> otherCountryList = new ArrayList<>();
        getCountryMap(getDefaultCountryId(), otherCountryList);
        return otherCountryList;
    }

    /**
     * 获取常用城市数据
     *
     * @param dynamicObjects
     * @return
     */
    public static Map<String, List<Map<String, Object>>> getCommonCity(DynamicObject[] dynamicObjects, Map<String, String> chinaProvinceCityMap) {
        // Keeps only rows whose country is the default country, whose id is in hotCityIds and
        // whose simple spell is not blank; "foreign" is returned but stays empty.
        // chinaProvinceCityMap must not be null, and a city missing from it gets null as "p",
        // unlike the other builders, which use "". Ids are stored as Long here.
        List<Long> hotCityIds = Arrays.asList(124L, 2676L, 383L, 407L, 2818L, 2216L, 2933L, 3534L);
        // 不显示省份名称的城市
        List<Long> noProvinceCityIds = Arrays.asList(124L, 2676L, 142L, 3135L);

        // 给前端的城市数据国内、国外
        List<Map<String, Object>> domesticCommonCityList = new ArrayList<>(10);
        List<Map<String, Object>> foreignCommonCityList = new ArrayList<>(10);
        Map<String, List<Map<String, Object>>> commonCityMap = new HashMap<>();
        commonCityMap.put(DOMESTIC, domesticCommonCityList);
        commonCityMap.put(FOREIGN, foreignCommonCityList);

        Long defaultCountryId = getDefaultCountryId();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.get(COUNTRY) == null) {
                continue;
            }
            Long countryId = (Long) ((DynamicObject) dynamicObject.get(COUNTRY)).getPkValue();
            Long cityId = dynamicObject.getLong(ID);
            // A row is skipped when its country has no key, is another country, or its id is
            // outside the hot set.
            if (countryId == null || !countryId.equals(defaultCountryId) || !hotCityIds.contains(cityId)) {
                continue;
            }
            String simpleSpell = StringUtils.deleteWhitespace(dynamicObject.getString(SIMPLESPELL));
            if (StringUtils.isBlank(simpleSpell)) {
                continue;
            }

            Map<String, Object> cityDetail = new HashMap<>();
            cityDetail.put(ID, cityId);
            cityDetail.put(NAME, dynamicObject.getString(NAME));
            cityDetail.put("jp", simpleSpell);
            cityDetail.put("qp", dynamicObject.getString(FULLSPELL));

            String province = chinaProvinceCityMap.get(dynamicObject.getString(NUMBER));
            if (noProvinceCityIds.contains(cityId)) {
                province = "";
            }
            cityDetail.put("p", province);
            cityDetail.put("ilid", countryId.toString());
            domesticCommonCityList.add(cityDetail);

        }
        return commonCityMap;
    }

    /**
     * 获取中国城市对应省份，{key:city,value:province}
     *
     * @return
     */
    private static Map<String, String> getChinaProvinceAndCity() {
        // Same prefix rule as getProvinceAndCity, limited to enabled cities of the default country
        // and read through loadFromCache, giving city number → province name, or null when no
        // division has the province number. The province lookup has no iscity or enable condition,
        // so a province not itself flagged as a city is still found.
        QFilter filter = new QFilter(ISCITY, "=", YES).and(ENABLE, "=", YES);
        QFilter countryFilter = new QFilter(COUNTRY, "=", getDefaultCountryId());
        DynamicObject[] dynamicObjects = loadFromCache(ENTITY_BD_ADMINDIVISION, String.join(",", NUMBER, LONGNUMBER), new QFilter[]{filter, countryFilter})
                .values().toArray(new DynamicObject[0]);
        Map<String, String> provinceCityMap = new HashMap<>();
        for (DynamicObject object : dynamicObjects) {
            String number = object.getString(NUMBER);
            String longNumber = object.getString(LONGNUMBER);
            if (StringUtils.isBlank(longNumber)) {
                continue;
            }

            String provinceNumber = "";
            if (longNumber.contains("!")) {
                provinceNumber = StringUtils.substringBefore(longNumber, "!");
            } else if (longNumber.contains(".")) {
                provinceNumber = StringUtils.substringBefore(longNumber, ".");
            }
            if (StringUtils.isNotEmpty(provinceNumber)
                    && !number.equals(provinceNumber)) {
                provinceCityMap.put(number, provinceNumber);
            }
        }
        //根据省份number查询省份名称
        QFilter provincesFilter = new QFilter(NUMBER, "in", provinceCityMap.values());
        DynamicObject[] provinces = loadFromCache(ENTITY_BD_ADMINDIVISION, String.join(",", NUMBER, NAME), provincesFilter.toArray())
                .values().toArray(new DynamicObject[0]);
        Map<String, String> map = new HashMap<>(16);
        for (DynamicObject province : provinces) {
            String number = province.getString(NUMBER);
            String name = province.getString(NAME);
            map.put(number, name);
        }
        for (Map.Entry<String, String> entry : provinceCityMap.entrySet()) {
            String provinceNumber = entry.getValue();
            entry.setValue(map.get(provinceNumber));
        }
        return provinceCityMap;
    }

    public static List<Map<String, Object>> getCityByIds(List<Long> idList, Map<String, String> chinaProvinceCityMap) {
        // Delegates with type 0.
        return getCityByIds(0, idList, chinaProvinceCityMap);
    }

    public static List<Map<String, Object>> getCityByIds(Integer type, List<Long> idList, Map<String, String> chinaProvinceCityMap) {
        // Reads full rows (no field list) of enabled cities with the given ids; ids that are not
        // enabled cities are absent from the result. Each row with a country becomes id, name, jp,
        // qp, p, c and ilid. For the default country, p comes from the province map; otherwise it
        // comes from the parent.
        List<Map<String, Object>> cityList = new ArrayList<>(10);
        QFilter filter = new QFilter(ISCITY, "=", YES).and(ENABLE, "=", YES);
        QFilter idsfilter = new QFilter(ID, "in", idList);
        DynamicObject[] dynamicObjects = BusinessDataReader.loadFromCache(ENTITY_BD_ADMINDIVISION, new QFilter[]{filter, idsfilter}).values().toArray(new DynamicObject[0]);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject countryDy = (DynamicObject) dynamicObject.get(COUNTRY);
            // 国家选项为空或者迭代数据源查不到，则跳过，不加入列表
            if (countryDy == null) {
                continue;
            }
            String cityId = dynamicObject.getString(ID);
            String simpleSpell = StringUtils.deleteWhitespace(dynamicObject.getString(SIMPLESPELL));
            Long countryId = (Long) countryDy.getPkValue();

            Map<String, Object> cityMap = new HashMap<>(16);
            cityMap.put(ID, cityId);
            cityMap.put(NAME, dynamicObject.getString(NAME));
            cityMap.put("jp", simpleSpell);
            cityMap.put("qp", dynamicObject.getString(FULLSPELL));
            if (Objects.equals(countryId, getDefaultCountryId())) {
                String province = chinaProvinceCityMap.get(dynamicObject.getString(NUMBER));
                cityMap.put("p", province != null ? province : "");
            } else {
                DynamicObject parent = (DynamicObject) dynamicObject.get(PARENT);
                cityMap.put("p", parent == null ? "" : parent.getString(NAME));
            }
            cityMap.put("c", countryDy.getString(NAME));
            cityMap.put("ilid", countryId.toString());
            cityList.add(cityMap);
        }
        return cityList;
    }

    public static DynamicObject[] getAllCityList() {
        QFilter filter = new QFilter(ISCITY, "=", YES);
        QFilter enableFilter = new QFilter(ENABLE, "=", YES);
        // All enabled cities with the fields the grouping and common-city code reads.
        String selectFields = String.join(",", NAME, NUMBER, COUNTRY, ID, SIMPLESPELL, FULLSPELL);
        return loadFromCache(ENTITY_BD_ADMINDIVISION, selectFields,
                new QFilter[]{filter, enableFilter}).values().toArray(new DynamicObject[0]);
    }

    private static Map<String, Object> getCommonCity(List<Long> commonDomesticCityList, DynamicObject[] dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>();
        // Builds the province map first because getCityByIds needs it; "domestic" is only put when
        // at least one city was found, which getCityInfo turns into "".
        Map<String, String> provinceCityMap = getChinaProvinceAndCity();
        List<Map<String, Object>> domestic = getCityByIds(commonDomesticCityList, provinceCityMap);
        if (domestic != null && domestic.size() > 0) {
            resultMap.put("domestic", domestic);
        }
        return resultMap;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        // Works in two steps. First, the id list matching the filters is taken from the
        // DataEntityCacheManager of the sub-entity type; on a miss it is read with a DataSet query
        // of ids only and stored. Then the rows are loaded by those ids through
        // BusinessDataReader's cache and returned keyed by primary key. An empty match is stored
        // as an empty array rather than null, so it is cached like any other result.
        DynamicObjectType type = getSubEntityType(entityName, selectProperties);
        List<Object> idList = new ArrayList<>();
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        // 根据查询条件获取所有的 id
        Object[] pks = cacheManager.getCachePks(filters);
        if (pks == null) {
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters,
                    null, -1, WithEntityEntryDistinctable.get())) {
                ds.forEach(row -> idList.add(row.get(0)));
            }
            pks = idList.toArray();
            cacheManager.putCachePks(filters, pks);
        }
        return BusinessDataReader.loadFromCache(pks, type);
    }

    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Splits the comma list and trims each name, so "id, name" and "id,name" give the same set
        // and duplicates collapse, then asks the metadata cache for the entity type limited to
        // those properties.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * 获取默认国家或地区id，取不到时返回中国的id
     *
     * @return
     */
    private static Long getDefaultCountryId() {
        // Reflectively calls the system-parameter helper for "defaultcountry" and reads "id" from
        // the returned map; if the call fails or returns null, the result is CHINA_COUNTRY_ID.
        // Nothing here caches the answer, so each call repeats the reflective lookup.
        Object defaultcountry = callStaticMethod("kd.bos.servicehelper.parameter.SystemParamServiceHelper",
                "loadPublicParameterFromCache", new Object[]{"defaultcountry"}, String.class);
        if (defaultcountry != null) {
            Map<String, Object> defaultCountryMap = (Map<String, Object>) defaultcountry;
            return Long.valueOf(defaultCountryMap.get(ID).toString());
        }
        return CHINA_COUNTRY_ID;
    }

    public static Object callStaticMethod(String className, String methodName, Object[] param,
                                          Class<?>... parameterTypes) {
        // Finds a method declared on the named class itself, with exactly these parameter types,
        // and invokes it with a null receiver, so it only works for static methods. Any exception
        // is logged and null returned.
        try {
            Class clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            return method.invoke(null, param);
        } catch (Exception e) {
            logger.error("获取默认国家或地区失败", e);
        }
        return null;
    }

    /**
     * 中文环境判断：语言为中文，且用户国家为空、默认国家或港澳台
     *
     * @return
     */
    private static boolean isChineseEnvironment() {

        // True only when the request language is simplified or traditional Chinese and
        // ORMUtil.getUserCountry returns a row for the current user. That row's country must also
        // be empty, the default country, or one of HONGKONG_ID, MACAO_ID and TAIWAN_ID. Without
        // such a row the result is false.
        Lang lang = RequestContext.get().getLang();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = ORMUtil.getUserCountry(userId);
        if (dynamicObject != null) {
            DynamicObject country = dynamicObject.getDynamicObject(COUNTRY);
            return (lang.equals(Lang.zh_CN) || lang.equals(Lang.zh_TW)) &&
                    (country == null || country.getPkValue().equals(getDefaultCountryId()) || country.getPkValue().equals(HONGKONG_ID) || country.getPkValue().equals(MACAO_ID) || country.getPkValue().equals(TAIWAN_ID));
        }

        return false;
    }

    private static Map<String, Object> getHighLightText(String name, String keyword, String simpleSpell) {
        // Returns an empty map, or "highlightIndex" and "highlightText" describing which part of
        // the name matches the keyword. The keyword is lowercased with the English locale and the
        // simple spell with the default locale. A blank keyword, or one found literally in the
        // name, gives the empty map.
        HashMap<String, Object> map = new HashMap<>();
        keyword = keyword.toLowerCase(Locale.ENGLISH);
        simpleSpell = simpleSpell.toLowerCase();
        if (keyword.trim().equals("") || name.contains(keyword)) {
            return map;
        }
        // When the simple spell contains the keyword, its position is used as a character index
        // into the name, one spell letter per character. Simple spell "bjs" and keyword "js" give
        // index 1 and the second and third characters, provided the name has at least three
        // characters.
        if (simpleSpell.contains(keyword)) {
            int index = simpleSpell.indexOf(keyword);
            if (name.length() >= keyword.length() + index) {
                map.put("highlightIndex", index);
                map.put("highlightText", name.substring(index, keyword.length() + index));
                return map;
            }
        }
        //list记录拼音顺序，hashMap记录拼音对应的汉字
        List<String> list = new ArrayList<>(16);
        // Collects each distinct pinyin reading of the name in order of first appearance, mapped
        // to the first character that produced it. Characters without a reading are skipped, and a
        // character with several readings adds all of them, so list positions match character
        // positions only when each character has exactly one reading.
        Map<String, Character> hashMap = new HashMap<>(16);
        char[] chars = name.toCharArray();
        for (char c : chars) {
            try {
                String[] pinYinArr = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
                if (pinYinArr == null) {
                    continue;
                }
                for (String s : pinYinArr) {
                    if (!list.contains(s)) {
                        list.add(s);
                    }
                    if (!hashMap.containsKey(s)) {
                        hashMap.put(s, c);
                    }
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                logger.error("getHighLightText failed:", e);
            }
        }
        //找到第一个拼音匹配的部分
        List<String> finalList = new ArrayList<>(16);
        // Tries every start i with a growing end j and stops at the first run of readings whose
        // concatenation starts with the keyword. Readings ["bei","jing"] with keyword "beij" fail
        // at "bei" and succeed at "beijing", giving index 0 and both characters. With no match
        // only "highlightText" is set, to "".
        int i = 0;
        outer:
        while (i < list.size()) {
            for (int j = i + 1; j <= list.size(); j++) {
                List<String> subList = list.subList(i, j);
                //全等或者以什么开头
                String subStr = String.join("", subList);
                if (subStr.startsWith(keyword)) {
                    finalList = subList;
                    map.put("highlightIndex", i);
                    break outer;
                }
            }
            i++;
        }
        StringBuilder builder = new StringBuilder();
        for (String str : finalList) {
            // Each reading maps back to its character, so the highlight is built from the
            // characters whose readings matched.
            builder.append(hashMap.get(str));
        }
        map.put("highlightText", builder.toString());
        return map;
    }

}
