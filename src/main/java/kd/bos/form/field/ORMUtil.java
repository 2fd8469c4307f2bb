/*
 * Reads country, telephone-format, administrative-division, bill-type and user data, and turns the
 * rows into plain maps and lists for callers. getCountryAndAreaCode chains load with one SQL
 * lookup of telephone rules, then groups the countries by the first pinyin letter of their name.
 * load works in two steps: it collects the distinct ids that match the filters, then reads rows
 * whose type is cut down to the requested properties. The province queries either sort level-1
 * divisions into four fixed letter ranges or return a flat list. The remaining methods follow
 * parent links, split a full name into levels, or resolve a form number from a bill type; all
 * methods are static and share only the logger and the string constants.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

@SuppressWarnings("unused")
public class ORMUtil {

    private static final String ID_NAME = "id,name";

    private static final String ID_ASC = "id asc";

    private static final String COUNTRY = "country";

    /**
     * GROUP_TITLE and ITEMS are the two keys of each group map that getProvincesByCountryId
     * returns.
     */
    private static final String GROUP_TITLE = "groupTitle";

    private static final String ITEMS = "items";

    /**
     * 行政区划实体标识
     */
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private static Log logger = LogFactory.getLog(ORMUtil.class);

    /**
     * 查询国家
     *
     * @return
     */
    public static List<Map<String, String>> getCountrys() {

        // Reads every bd_country row in id order with no filter, so disabled countries are
        // included too; toString is called on id and name, so both must be non-null.
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = orm.query("bd_country", ID_NAME, null, ID_ASC);

        List<Map<String, String>> countrys = new ArrayList<Map<String, String>>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dynamicObject.get("id").toString());
            map.put("name", dynamicObject.get("name").toString());
            countrys.add(map);
        }

        return countrys;
    }

    /**
     * 根据国家查找其编码规则
     *
     * @param countryIds 国家id
     * @return 编码规则
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> getTelephoneFormatByCountryId(Set<Long> countryIds) {
        // Builds the IN list, e.g. ids {1, 2} give "1,2," before the trailing comma is cut. The
        // set must not be empty: an empty builder makes the substring end -1 and it throws, so the
        // only caller returns early when there are no countries.
        StringBuilder countryId = new StringBuilder();
        for (Long id : countryIds) {
            countryId.append(id).append(',');
        }
        // 移除最后一个,号
        String substring = countryId.substring(0, countryId.length() - 1);

        // The list holds only Long values, so it contains digits and commas alone. Rows whose
        // fischeck is '0' are left out.
        String sql = "select fcountryid, fdigit, fsegment, fischeck from t_cts_telephoneformat where fcountryid in (" + substring + ") and fischeck != '0'";
        final Map<String, Map<String, Object>> rules = new HashMap<>(16);
        // The handler fills the map keyed by fcountryid as a string, which matches
        // country.getString("id") in the caller. A later row for the same country replaces an
        // earlier one.
        return DB.query(DBRoute.base, sql, null, rs -> {
            while (rs.next()) {
                HashMap<String, Object> map = new HashMap<>(64);
                map.put("digit", rs.getString(2));
                map.put("segment", splitSegment(rs.getString(3)));
                map.put("isCheck", rs.getString(4));
                rules.put(rs.getString(1), map);
            }
            return rules;
        });
    }

    /**
     * Expands a comma-separated segment list in which each item is either one value or an
     * inclusive range, e.g. "130-132,150" gives {"130","131","132","150"}. Range ends must parse
     * as int and lose leading zeros ("010-011" gives "10","11"), while single items are kept
     * verbatim. A null segment throws.
     */
    private static Set<String> splitSegment(String segment) {
        Set<String> set = new HashSet<>(16);

        String[] split = segment.split(",");
        for (String s : split) {
            if (s.contains("-")) {
                String[] strings = s.split("-");
                String s1 = strings[0];
                String s2 = strings[1];
                // When the start of a range is greater than its end, nothing is added for that
                // item.
                for (int i = Integer.parseInt(s1); i <= Integer.parseInt(s2); i++) {
                    set.add(Integer.toString(i));
                }
            } else {
                set.add(s);
            }
        }
        return set;

    }

    /**
     * 查询国家区号
     */
    public static Map<String, List<Map<String, Object>>> getCountryAndAreaCode() {
        // Natural string order means the letter keys come out in order, "A" before "B" and so on.
        Map<String, List<Map<String, Object>>> countryAreaCode = new TreeMap<String, List<Map<String, Object>>>(new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                return arg0.compareTo(arg1);
            }
        });
        // 查询所有国家的区号
        DynamicObject[] countries = load("bd_country", "id, number, name, areacode, simplespell, description, twocountrycode",
                new QFilter[]{new QFilter("enable", "=", '1')});
        // With no enabled countries, this returns an empty map and also keeps the telephone-rule
        // query from getting an empty id list.
        if (countries == null || countries.length == 0) {
            return countryAreaCode;
        }
        // Gathers all ids so the rules for every country come from a single query.
        Set<Long> countryIds = Arrays.stream(countries).map(e -> {
            return e.getLong("id");
        }).collect(Collectors.toSet());

        Map<String, Map<String, Object>> rules = getTelephoneFormatByCountryId(countryIds);

        Map<String, Object> countryMap = null;
        for (DynamicObject country : countries) {
            String id = country.getString("id");
            String name = country.getString("name");
            String number = country.getString("number");
            String areaCode = country.getString("areacode");
            String simpleSpell = country.getString("simplespell");
            String fullSpell = country.getString("description");
            String twoCountryCode = country.getString("twocountrycode");
            // Countries with a blank area code are skipped entirely and appear in no letter group.
            if (null == areaCode || "".equals(areaCode.trim())) {
                continue;
            }
            // Under the key "id" this map stores the area code, not the country id. The value for
            // "qp" comes from the description column.
            countryMap = new HashMap<String, Object>();
            countryMap.put("name", name);
            countryMap.put("id", areaCode);
            countryMap.put("jp", simpleSpell);
            countryMap.put("qp", fullSpell);
            countryMap.put("code2", twoCountryCode);
            countryMap.put("number", number);
            // Countries that have no checked telephone rule get no digit, segment or isCheck keys.
            Map<String, Object> map = rules.get(id);
            if (map != null && map.size() > 0) {
                countryMap.put("digit", map.get("digit"));
                countryMap.put("segment", map.get("segment"));
                countryMap.put("isCheck", map.get("isCheck"));
            }
            // A country with an empty name is built but added to no group. If pinyin conversion
            // fails, the error is logged and only that country is dropped.
            if (!StringUtils.isEmpty(name)) {
                try {
                    String firstSpell = PinYinBaseUtil.converterToFirstSpell(name);
                    char firstLetter = firstSpell.toUpperCase().charAt(0);
                    // Each first letter gets its own list the first time it is seen, and later
                    // countries with that letter are appended to it.
                    countryAreaCode.computeIfAbsent(String.valueOf(firstLetter),
                                    k -> new ArrayList<Map<String, Object>>())
                            .add(countryMap);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    logger.error(name + "转换拼音首字母异常", e);
                }
            }
        }
        return countryAreaCode;
    }

    /**
     * First queries only the ids that match the filters, then reads full rows for those ids
     * through BusinessDataReader. The rows use a type limited to selectProperties, so other
     * properties are not loaded.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = getSubEntityType(entityName, selectProperties);
        DataSet ds = null;
        // IDSet drops duplicate ids and keeps the order in which they were first seen, so each row
        // is read once.
        IDSet idSet = new IDSet();
        try {
            ds = ORM.create().queryDataSet("BusinessDataServiceHelper.load", entityName, "id", filters);
            ds.forEach(r -> idSet.add(r.get(0)));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return BusinessDataReader.load(idSet.toArray(), type, true);

    }

    /**
     * Each property name is trimmed, so a list written with spaces, such as "id, number", still
     * matches the property names.
     */
    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * 查询行政区域等级
     *
     * @param countryId
     * @return
     */
    public static List<Map<String, String>> getAdmindivisionLevelsByCountryId(String countryId) {

        ORM orm = ORM.create();

        // countryId must parse as a long; a null or non-numeric value throws
        // NumberFormatException.
        QFilter filter = new QFilter(COUNTRY, QCP.equals, Long.parseLong(countryId));

        QFilter[] filters = { filter };

        List<DynamicObject> dynamicObjects = orm.query("bd_admindivisionlevel", ID_NAME, filters, "id asc");

        List<Map<String, String>> admindivisionLevels = new ArrayList<Map<String, String>>();

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dynamicObject.get("id").toString());
            map.put("name", dynamicObject.get("name").toString());
            admindivisionLevels.add(map);
        }

        return admindivisionLevels;
    }

    /**
     * 查询国家下的省
     *
     * @param countryId
     * @return
     */
    public static List<Map<String, Object>> getProvincesByCountryId(String countryId) {

        ORM orm = ORM.create();

        QFilter filter = new QFilter(COUNTRY, QCP.equals, Long.parseLong(countryId));

        QFilter filter1 = new QFilter("level", QCP.equals, 1);

        QFilter[] filters = { filter, filter1 };

        DynamicObjectCollection dynamicObjects = orm.query(BD_ADMINDIVISION, "id,name,simplespell", filters, "id asc");

        // With no level-1 rows, this returns an empty immutable list. When rows exist, all four
        // groups are returned, even if some of their item lists are empty.
        if (dynamicObjects.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        List<Map<String, String>> provinces1 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> provinces2 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> provinces3 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> provinces4 = new ArrayList<Map<String, String>>();

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dynamicObject.get("id").toString());
            map.put("name", dynamicObject.get("name").toString());
            Object spell = dynamicObject.get("simplespell");
            String simplespell = spell == null ? null : spell.toString();
            if (simplespell != null && !simplespell.isEmpty()) {
                // Uses the character code of the upper-cased first letter of the simple spell,
                // e.g. "gd" becomes 'G' = 71, which falls in A-G. The ranges do not overlap, so a
                // division lands in at most one group. Divisions whose spell is empty or starts
                // with a digit or a non-Latin letter are left out of every group.
                int i = simplespell.toUpperCase().charAt(0);
                if (i >= 65 && i <= 71) {// A-G
                    provinces1.add(map);
                }
                if (i >= 72 && i <= 75) {// H-K
                    provinces2.add(map);
                }
                if (i >= 76 && i <= 83) {// L-S
                    provinces3.add(map);
                }
                if (i >= 84 && i <= 90) {// T-Z
                    provinces4.add(map);
                }
            }
        }

        // The groups are always added in the order A-G, H-K, L-S, T-Z.
        List<Map<String, Object>> provinces = new ArrayList<Map<String, Object>>();

        Map<String, Object> map1 = new HashMap<>();
        map1.put(GROUP_TITLE, "A-G");
        map1.put(ITEMS, provinces1);
        provinces.add(map1);

        Map<String, Object> map2 = new HashMap<>();
        map2.put(GROUP_TITLE, "H-K");
        map2.put(ITEMS, provinces2);
        provinces.add(map2);

        Map<String, Object> map3 = new HashMap<>();
        map3.put(GROUP_TITLE, "L-S");
        map3.put(ITEMS, provinces3);
        provinces.add(map3);

        Map<String, Object> map4 = new HashMap<>();
        map4.put(GROUP_TITLE, "T-Z");
        map4.put(ITEMS, provinces4);

        provinces.add(map4);

        return provinces;
    }

    /**
     * 查询国家下的省(移动端专用)
     *
     * @param countryId
     * @return
     */
    public static List<Map<String, String>> getProvincesByCountryIdForMobile(String countryId) {
        List<Map<String, String>> provinces = new ArrayList<Map<String, String>>();
        ORM orm = ORM.create();

        QFilter filter = new QFilter(COUNTRY, QCP.equals, Long.parseLong(countryId));

        QFilter filter1 = new QFilter("level", QCP.equals, 1);

        QFilter[] filters = { filter, filter1 };

        // Unlike the grouped version, this reads no simplespell and does no grouping: it returns
        // every level-1 division in id order.
        DynamicObjectCollection dynamicObjects = orm.query(BD_ADMINDIVISION, ID_NAME, filters, "id asc");

        if (dynamicObjects.size() == 0) {
            return Collections.EMPTY_LIST;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dynamicObject.get("id").toString());
            map.put("name", dynamicObject.get("name").toString());
            provinces.add(map);
        }

        return provinces;
    }

    /**
     * 通过上级找到下级
     *
     * @param parentId
     * @return
     */
    public static List<Map<String, String>> getAdminDivisionsByParentId(String parentId) {

        ORM orm = ORM.create();

        // Matches only the direct children of parentId, not deeper levels.
        QFilter filter = new QFilter("parent", QCP.equals, Long.parseLong(parentId));

        QFilter[] filters = { filter };

        List<DynamicObject> dynamicObjects = orm.query(BD_ADMINDIVISION, ID_NAME, filters, "id asc");

        List<Map<String, String>> provinces = new ArrayList<Map<String, String>>();

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dynamicObject.get("id").toString());
            map.put("name", dynamicObject.get("name").toString());
            provinces.add(map);
        }

        return provinces;
    }

    /**
     * 查询行政区域所属国家及全称各级名称
     *
     * @param adminId
     * @return
     */
    public static Map<String, Object> getAdminDivisionInfo(String adminId) {
        Map<String, Object> adminDivisionInfo = new HashMap<String, Object>();

        ORM orm = ORM.create();

        QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(adminId));

        QFilter[] filters = { filter };

        // id,name,fullname,country.id,country.name
        List<DynamicObject> dynamicObjects = orm.query(BD_ADMINDIVISION, "id,name,fullname,country.id,country.name",
                filters, "id asc");

        // An unknown id yields an empty map. Otherwise only the first row returned is read.
        if (dynamicObjects.size() > 0) {
            adminDivisionInfo.put("countryId", dynamicObjects.get(0).getLong("country.id"));
            adminDivisionInfo.put("countryName", dynamicObjects.get(0).getString("country.name"));
            String fullname = dynamicObjects.get(0).getString("fullname");
            String[] fullNameArr = {};
            if (!StringUtils.isEmpty(fullname)) {
                // The full name holds the level names joined by "_", e.g. "A_B_C" gives
                // ["A","B","C"]; an empty full name leaves an empty array.
                fullNameArr = fullname.split("_");
            }
            adminDivisionInfo.put("adminvisionAry", fullNameArr);
        }
        return adminDivisionInfo;
    }

    /**
     * Loads the bill type from cache. If it names a layout solution, returns that form meta's
     * number; otherwise returns the bill type's billformid_id. The bill type must exist, because
     * the cache lookup result is dereferenced without a null check.
     */
    public static String getFormIdByBillTypeId(long billTypeId) {

        ORM.create();

        DynamicObjectType dt_billType = EntityMetadataCache.getSubDataEntityType("bos_billtype",
                Arrays.asList("id", "number", "billformid", "layoutsolution"));

        Map<Object, DynamicObject> billTypeObjs = BusinessDataReader.loadFromCache(new Object[] { billTypeId },
                dt_billType, false);

        DynamicObject billTypeObj = billTypeObjs.get(billTypeId);

        String layoutId = billTypeObj.getString("layoutsolution");
        // 布局方案不为空
        if ((StringUtils.isBlank(layoutId) || "null".equals(layoutId)) == false) {
            DynamicObjectType dt_formmeta = EntityMetadataCache.getSubDataEntityType("bos_formmeta",
                    Arrays.asList("id", "number"));
            Map<Object, DynamicObject> formmetaObjs = BusinessDataReader.loadFromCache(new Object[] { layoutId },
                    dt_formmeta, false);

            // The map returned by the cache is keyed by the same string id that was passed in, so
            // the lookup uses layoutId and not a converted number.
            DynamicObject formmetaObj = formmetaObjs.get(layoutId);

            return formmetaObj.getString("number");

        }
        // Without a layout solution, the referenced form's id is read through the billformid_id
        // property.
        return billTypeObj.getString("billformid_id");
    }

    /**
     * The user with the id and his country ("country"), or null when there is no such user.
     */
    public static DynamicObject getUserCountry(long userId) {
        // Goes through load, so the returned object's type has only the id and country properties.
        DynamicObject[] users = load("bos_user", "id,country", new QFilter[]{new QFilter("id", QCP.equals, userId)});
        return users.length == 0 ? null : users[0];
    }

    /**
     * An insertion-ordered set of ids: seenIds rejects duplicates in constant time, while idList
     * keeps the first-seen order for toArray.
     */
    private static class IDSet {
        private final Set<Object> seenIds = new HashSet<>();

        private final List<Object> idList = new ArrayList<>();

        void add(Object obj) {
            if (seenIds.add(obj)) {
                idList.add(obj);
            }
        }

        Object[] toArray() {
            return idList.toArray();
        }

    }
}
