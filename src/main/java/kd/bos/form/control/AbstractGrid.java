/*
 * Server-side base for grid controls: it keeps each grid's client state in a GridState wrapper
 * fetched from the view's IClientViewProxy, and turns client gestures (row, cell, header, toolbar
 * item, hyperlink and pager clicks) into listener callbacks. postBack merges posted-back client
 * values into that state, then raises focusedRowChanged and, when the selected row indexes differ
 * as a multiset, the selection listeners. selectRows and the style and property methods push
 * commands to the client through clientViewProxy. Listener lists are created on first add, except
 * the toolbar item list, and every dispatch wraps each listener call in a tracing span.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.HeaderCellClickEvent;
import kd.bos.form.control.events.HeaderCellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * This class represents a grid control. <br>
 * 
 * 本类表示表格控件。
 * 
 */
@SdkPublic
@KSObject
public abstract class AbstractGrid extends Container {
    /** 插件类型，用于应用性能监控跟踪 */
    private static final String SPAN_TYPE_PLUGIN = "plugin";
    /**
     * Exposed as the "SplitPage" metadata property; it is only stored and returned here.
     */
    private boolean splitPage;
    /**
     * Fallback page size: getEntryState seeds it into the grid state when the state has no page
     * size, and getPageRow returns it when there is no view or the state value reads as 0.
     */
    protected int pageRow = 20;
    /**
     * Raw toolbar location value, defaulting to "-1" as the metadata default on its getter also
     * declares.
     */
    private String toolbarLocation = "-1";
    public final static String VIRTUAL_GRID = "VIRTUALVIEWGRID";
    /**
     * Created on the first addPagerClickListener call; firePagerClick skips dispatch while it is
     * still null.
     */
    private java.util.List<PagerClickListener> pagerClickListeners;

    /**
     * Shared state-map key for the selected row indexes. postBack, entryRowClick and the GridState
     * selection and move methods all read or write the list stored under it.
     */
    private static final String SELROWS = "selRows";

    /**
     * Freeze settings as a list of string maps, exposed as a simple metadata property; they are
     * held as given and not interpreted in this class.
     */
    @SimplePropertyAttribute
    public java.util.List<Map<String, String>> getFreezeList() {
        return freezeList;
    }

    public void setFreezeList(java.util.List<Map<String, String>> freezeList) {
        this.freezeList = freezeList;
    }

    protected java.util.List<HyperLinkClickListener> hyperLinkClickListeners;
    protected java.util.List<RowClickEventListener> rowClickEventListeners;
    protected java.util.List<CellClickListener> cellClickListeners;
    protected java.util.List<HeaderCellClickListener> headerCellClickListeners;
    /**
     * Unlike the other listener lists, this one starts as an empty list, so fireBeforeItemClick
     * and fireItemClick can iterate it without a null check.
     */
    protected java.util.List<ItemClickListener> barItemClickListeners = new ArrayList<ItemClickListener>();
    /**
     * Stays null until addSelectRowsListener; selectRowsChanged then skips dispatch.
     */
    protected java.util.List<SelectRowsEventListener> selectRowsListeners;

    private java.util.List<Map<String, String>> freezeList;

    /**
     * Constructor of AbstractGrid.<br>
     *
     */
    public AbstractGrid() {
    }

    /**
     * Merges a client post-back map into the grid state. The old selection list is read before the
     * merge loop overwrites the selRows key, so the later comparison sees the previous and the new
     * selections. Every key except "row" is copied as is. "row" is stored only when it changes the
     * focus: a null value keeps the old focus and is not written. focusedRowChanged runs after the
     * whole map is merged, so the hook reads the complete new state. Selection listeners fire
     * last, and only when isEqualsRow reports a difference.
     */
    @Override
    @SdkInternal
    public void postBack(Object value) {

        Map<String, Object> state = (Map<String, Object>) value;
        AbstractGrid.GridState gridState = getEntryState();
        boolean isFocusRowChanged = false;
        int oldFocusRow = 0;
        int newFocusRow = 0;

        java.util.List<Integer> newRows = (java.util.List<Integer>) state.get(SELROWS);
        java.util.List<Integer> oldRows = (java.util.List<Integer>) gridState.get(SELROWS);
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            if ("row".equals(entry.getKey())) {
                int oldRow = gridState.getFocusRow();
                // A null row value counts as "no change". For example, with an old focus of 4,
                // {row: null} leaves the focus at 4 and raises no event.
                int newRow = entry.getValue() == null ? oldRow : (int) entry.getValue();
                if (oldRow != newRow) { // grid FocusRow changed
                    oldFocusRow = oldRow;
                    newFocusRow = newRow;
                    isFocusRowChanged = true;
                    gridState.put(entry.getKey(), entry.getValue());
                }
            } else {
                gridState.put(entry.getKey(), entry.getValue());
            }
        }
        if (isFocusRowChanged) {
            focusedRowChanged(newFocusRow, oldFocusRow);
        }

        // The comparison uses the lists captured before the merge loop, so the old state's list
        // object is compared even though the state now holds the new one.
        if (!isEqualsRow(newRows, oldRows)) {
            selectRowsChanged(newRows, oldRows);
        }
    }

    /**
     * Compares two selections as multisets, so order is ignored but repeat counts matter. A null
     * list and an empty list count as equal. It counts each index of newRows under its string
     * form, subtracts each index of oldRows, and requires every count to end at zero. Trace: new
     * [1,1,2] and old [1,2,2] have equal sizes and give counts {1:2, 2:1}; subtracting old leaves
     * {1:1, 2:-1}, so the result is false. New [3,1] and old [1,3] end at all zeros, so the result
     * is true.
     */
    @KSMethod
    @SdkInternal
    public boolean isEqualsRow(java.util.List<Integer> newRows, java.util.List<Integer> oldRows) {

        if (newRows == null && oldRows == null) {
            return true;
        }

        if (newRows == null && oldRows != null && oldRows.size() == 0) {
            return true;
        }

        if (oldRows == null && newRows != null && newRows.size() == 0) {
            return true;
        }

        if (newRows == null || oldRows == null) {
            return false; // 如果一个空，一个不为空，表示已改变。
        }

        if (newRows.size() != oldRows.size()) { // 前面newRows,oldRows 都为非null
            return false; // 如果新旧数组长度不一致，表示选中的行已改变。
        }

        // The keys are String.valueOf of each element, so a null element is counted under "null"
        // and can match a null element in the other list.
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < newRows.size(); i++) {
            String key = String.valueOf(newRows.get(i));
            if (map.containsKey(key)) {
                Integer value = map.get(key);
                map.put(key, ++value);
            } else {
                map.put(key, 1);
            }
        }

        for (int i = 0; i < oldRows.size(); i++) {
            String key = String.valueOf(oldRows.get(i));
            if (map.containsKey(key)) {
                Integer value = map.get(key);
                map.put(key, --value);
            } else {
                return false; // map里没有oldRows中的key,表示已改变。
            }
        }

        // 循环检查新旧选中行号出现的次数是否一样
        for (int i = 0; i < newRows.size(); i++) {
            Integer value = map.get(String.valueOf(newRows.get(i)));
            if (value != 0) { // 新旧次数不一样
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one SelectRowsEvent carrying both lists and hands it to each registered listener in
     * registration order. A listener that throws stops the remaining ones, but its tracing span is
     * still closed by try-with-resources.
     */
    @KSMethod
    public void selectRowsChanged(java.util.List<Integer> newRows, java.util.List<Integer> oldRows) {
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        if (selectRowsListeners != null) {
            for (SelectRowsEventListener l : selectRowsListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".selectRowsChange")) {
                    l.selectRowsChange(evt);
                }
            }
        }
    }

    /**
     * Empty hook for subclasses. postBack calls it when the client moves the focus, and selectRows
     * calls it when the focus differs or a refocus is forced, always with the new row first.
     */
    protected void focusedRowChanged(int newRow, int oldRow) {
    }

    /**
     * get SplitPage.<br>
     * 
     * 获取SplitPage。
     * 
     * @return true if splitPage is set,false otherwise.<br>
     *
     *
     */
    @KSMethod
    @SimplePropertyAttribute(name = "SplitPage")
    public boolean isSplitPage() {
        return splitPage;
    }

    /**
     * set SplitPage.<br>
     * 
     * 设置SplitPage。
     * 
     * @param splitPage - True to set,False to reset.<br>
     * 
     *                  True 设置，False 不设置。
     *
     */
    @KSMethod
    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    private String pageType = "";

    /**
     * get PageType.<br>
     * 
     * 获取pageType。
     *
     * @return the type of page.
     *
     */
    @SimplePropertyAttribute(name = "PageType")
    public String getPageType() {
        return pageType;
    }

    /**
     * set PageType.<br>
     * 
     * 设置PageType。
     *
     * @param type - the type of page.
     *
     */
    public void setPageType(String type) {
        pageType = type;
    }

    /**
     * get pageRow.<br>
     * 
     * 获取pageRow。
     * 
     * @return pageRow in entryState,if no value in entryState,return default value
     *         in this class.
     *
     */
    @KSMethod
    @SimplePropertyAttribute
    @DefaultValueAttribute("20")
    public int getPageRow() {
        // With a view attached, the state's page size wins. getEntryState has already seeded it
        // from pageRow or the default, and GridState.getPageRows caps it at maxPageSize or 1000.
        // Without a view there is no state to read, so the field is returned.
        if (null != view) {
            AbstractGrid.GridState entryState = getEntryState();
            int statePageRows = entryState.getPageRows();
            // Reads as 0 only when the state really yields 0, for example when a maxPageSize of 0
            // caps it; the field is used then.
            return statePageRows != 0 ? statePageRows : pageRow;
        }
        return pageRow;
    }

    /**
     * set pageRow.<br>
     * 
     * 设置pageRow。
     * 
     * @param pageRow - the new value of pageRow in this class.<br>
     * 
     *                the value will be used as default value。
     *
     */
    @KSMethod
    public void setPageRow(int pageRow) {
        // Changes only the fallback. A page size already stored in the grid state still takes
        // precedence in getPageRow.
        this.pageRow = pageRow;
    }

    /**
     * get ToolbarLocation.<br>
     * 
     * 获取ToolbarLocation。
     *
     * @return the location of toolbar.<br>
     * 
     *         ToolBar位置。
     */

    @SimplePropertyAttribute(name = "ToolbarLocation")
    @DefaultValueAttribute("-1")
    public String getToolbarLocation() {
        return toolbarLocation;
    }

    /**
     * set ToolbarLocation.<br>
     * 
     * 设置ToolbarLocation。
     * 
     * @see BarLocation
     * @param toolbarLocation - the location of toolbar.<br>
     * 
     *                        Toolbar位置。
     *
     */
    public void setToolbarLocation(String toolbarLocation) {
        this.toolbarLocation = toolbarLocation;
    }

    /**
     * Adds the listener to a lazily created list. Duplicates are not filtered, so adding the same
     * listener twice makes it run twice per selection change.
     */
    @KSMethod
    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (selectRowsListeners == null) {
            selectRowsListeners = new ArrayList<SelectRowsEventListener>();
        }
        selectRowsListeners.add(listener);
    }

    /**
     * Same lazy creation as the other listener lists. The listeners run from firePagerClick, which
     * setPageRows and setNextpageData use.
     */
    @KSMethod
    public void addPagerClickListener(PagerClickListener listener) {
        if (pagerClickListeners == null) {
            pagerClickListeners = new ArrayList<>();
        }
        pagerClickListeners.add(listener);
    }

    /**
     * 获取表格状态，未设置分页行数时用默认值补上。
     *
     * @return 表格状态
     */
    @KSMethod
    public GridState getEntryState() {
        // The proxy is looked up on every call and the state is keyed by getEntryKey, so
        // subclasses that change the entry key read a different state. This needs a non-null view.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        GridState entryState = proxy.getEntryState(getEntryKey());
        // Seeds a missing page size so that later readers always find one. For example, with
        // pageRow 50 and no "pageRows" entry, the state gets 50; with pageRow 0 it gets
        // DEFAULTPAGEROWS, that is 20. The check uses the capped getter, so a stored value that is
        // capped down to 0 is also rewritten.
        if (entryState.getPageRows() == 0) {
            if (pageRow != 0) {
                entryState.setPageRows(pageRow);
            } else {
                entryState.setPageRows(GridState.DEFAULTPAGEROWS);
            }
        }
        return entryState;
    }

    @KSMethod
    public void clearEntryState() {
        // Clearing the selection goes through selectRows first, which sends the empty selection to
        // the client and raises focusedRowChanged if the focus was not already -1. The direct
        // state resets follow.
        selectRows(new int[0], -1);
        GridState gridState = getEntryState();
        gridState.put("selDatas", null);
        gridState.put("fieldKey", null);
        gridState.setScrollStart(0);
        // The scroll window is reset to start at 0 with the forced page limit of 1000, the same
        // value getScrollLimit reports when the key is missing.
        gridState.setScrollLimit(GridState.FORCE_SPLIT_PAGE_ROWS);
        gridState.setSelectPageAllRows(false);
    }

    @KSMethod
    public String getEntryKey() {
        // By default the state key is the control key; getEntryState, selectRows and focusCell
        // address the client state through this method.
        return getKey();
    }

    /**
     * This class represents the information in the grid to be retrieved.<br>
     * 
     * 实体区域状态的状态类。
     *
     */
    @KSObject
    public static class GridState {
        /** 实体默认每页显示记录条数。 */
        public static final int DEFAULTPAGEROWS = 20;

        /** 实体的key。 */
        private String key;

        /** 状态集。 */
        private Map<String, Object> state;

        public final String getKey() {
            return this.key;
        }

        /**
         * Constructor of GridState.<br>
         * 
         * 构造函数。
         * 
         * @param key   - the key of grid.<br>
         * 
         *              实体的key。
         * @param state - state of grid.<br>
         * 
         *              实体状态。
         *
         */
        public GridState(String key, Map<String, Object> state) {
            this.key = key;
            this.state = state;
        }

        public Map<String, Object> getState() {
            return state;
        }

        /**
         * set state.<br>
         * 
         * 设置状态。
         * 
         * @return state in GridState.<br>
         * 
         *         实体状态。
         *
         */
        public Map<String, Object> setState(Map<String, Object> state) {
            // Replaces the backing map and returns the new one. Later get and put calls act on the
            // replacement, not on the map this instance previously wrapped.
            this.state = state;
            return this.state;
        }

        /**
         * get IsClientNewRow.<br>
         * 
         * 获取新行标志。
         * 
         * @return true if it is a new row.false otherwise.<br>
         * 
         *         True 新行，False 不是新行。
         *
         */
        @KSMethod
        public final boolean getIsClientNewRow() {
            // Only a real Boolean counts; a missing value or any other type, such as the string
            // "true", yields false.
            Object ret = state.get("isClientNewRow");
            if (ret instanceof Boolean) {
                return (Boolean) ret;
            }
            return false;
        }

        /**
         * get isKeepPageData.<br>
         * 
         * 获取isKeepPageData。
         * 
         * @return true if set isKeepPageData.<br>
         * 
         *         True：设置isKeepPageData.<br>
         *
         */
        public boolean isKeepPageData() {
            // Unlike the other flag getters this one defaults to true, so a missing or non-Boolean
            // value means page data is kept.
            Object ret = state.get("isKeepPageData");
            if (ret instanceof Boolean) {
                return (Boolean) ret;
            }
            return true;
        }

        /**
         * set isKeepPageData.<br>
         * 
         * 设置isKeepPageData。
         * 
         * @param isKeepPageData - the value of isKeepPageData to be set.<br>
         * 
         *                       要设置的isKeepPageData值。
         *
         */
        public void setKeepPageData(boolean isKeepPageData) {
            state.put("isKeepPageData", isKeepPageData);
        }

        /**
         * get isSelectAllRows.<br>
         * 
         * 获取isSelectAllRows。
         * 
         * @return true if all rows are selected,otherwise return false.
         *
         */
        public boolean isSelectAllRows() {
            Object ret = state.get("isSelectAllRows");
            if (ret instanceof Boolean) {
                return (Boolean) ret;
            }
            return false;
        }

        /**
         * set isSelectAllRows.<br>
         * 
         * 设置isSelectAllRows。
         * 
         * @param isSelectAllRows - the value of isSelectAllRows to be set.<br>
         * 
         *                        要设置的isSelectAllRows值。
         *
         */
        public void setSelectAllRows(boolean isSelectAllRows) {
            state.put("isSelectAllRows", isSelectAllRows);
        }

        public boolean isHasAllRows() {
            Object ret = state.get("isHasAllRows");
            if (ret instanceof Boolean) {
                return (Boolean) ret;
            }
            return false;
        }

        public void setHasAllRows(boolean isHasAllRows) {
            state.put("isHasAllRows", isHasAllRows);
        }

        /**
         * get IsScrollLoad.<br>
         * 
         * 获取IsScrollLoad。
         * 
         * @return value of "isScrollLoad" saved in state.
         *
         */
        @KSMethod
        public Boolean isScrollLoad() {
            // Three-valued: null when the key is absent, otherwise the value's string form parsed
            // as a boolean, so both Boolean.TRUE and the string "true" give true and any other
            // text gives false.
            Object v = state.get("isScrollLoad");
            if (null != v) {
                return Boolean.parseBoolean(v.toString());
            }
            return null;
        }

        /**
         * set Scrollload.<br>
         * 
         * 设置Scrollload。
         * 
         * @param isScrollLoad - the value of isScrollLoad to be set.
         *
         */
        public void setScrollLoad(Boolean isScrollLoad) {
            state.put("isScrollLoad", isScrollLoad);
        }

        @KSMethod
        public Integer getMaxPageSize() {
            // Parses the string form of the stored value, so both an Integer and a numeric string
            // work; non-numeric text throws NumberFormatException.
            Object v = state.get("maxPageSize");
            if (null != v) {
                return Integer.parseInt(v.toString());
            }
            return null;
        }

        public void setMaxPageSize(Integer maxPageSize) {
            state.put("maxPageSize", maxPageSize);
        }

        /**
         * get pageRows.<br>
         * 
         * 获取分页显示行数。
         * 
         * @return value of "pageRows" saved in state.
         *
         */
        @KSMethod
        public Integer getPageRows() {
            // Returns the stored page size clamped to a limit: maxPageSize when it is set,
            // otherwise FORCE_SPLIT_PAGE_ROWS. For example, 5000 with no maxPageSize gives 1000,
            // with maxPageSize 200 it gives 200, and 30 with maxPageSize 200 stays 30. A missing
            // value gives 0, which getEntryState treats as "not set".
            Object v = state.get("pageRows");
            if (null == v) {
                return 0;
            }
            // The stored value must be an Integer here; any other type throws ClassCastException.
            Integer pageRows = (Integer) v;

            Integer maxPageSize = getMaxPageSize();

            if (null != maxPageSize && pageRows.intValue() > maxPageSize.intValue()) {
                return maxPageSize;
            }

            if (null == maxPageSize && pageRows.intValue() > GridState.FORCE_SPLIT_PAGE_ROWS) {
                return GridState.FORCE_SPLIT_PAGE_ROWS;
            }

            return pageRows;
        }

        /**
         * set pageRows.<br>
         * 
         * 设置分页显示行数。
         * 
         * @param count - the value of count to be set.
         *
         */
        public void setPageRows(int count) {
            state.put("pageRows", count);
        }

        /**
         * get isSelectPageAllRows.<br>
         * 
         * 获取isSelectPageAllRows。
         * 
         * @return value of "isSelectPageAllRows" saved in state.
         *
         */
        @KSMethod
        public final boolean isSelectPageAllRows() {
            Object isSelectPageAllRows = state.get("isSelectPageAllRows");
            // A missing value means false; a present value must be a Boolean or the cast throws.
            return isSelectPageAllRows == null ? false : (Boolean) isSelectPageAllRows;
        }

        /**
         * set isSelectPageAllRows.<br>
         * 
         * 设置isSelectPageAllRows。
         * 
         * @param isSelectPageAllRows - the value of "isSelectPageAllRows" to be set.
         * 
         *                            要设置的"isSelectPageAllRows"的值。
         *
         */
        public final void setSelectPageAllRows(boolean isSelectPageAllRows) {
            state.put("isSelectPageAllRows", isSelectPageAllRows);
        }

        /**
         * get ScrollStart.<br>
         * 
         * 获取ScrollStart。
         * 
         * @return scrollStart saved in state<br>
         * 
         *         在状态中保存的滚动起始值。
         *
         */
        @KSMethod
        public final int getScrollStart() {
            Object scrollStart = state.get("scrollStart");
            // Scrolling starts at row 0 when nothing is stored.
            return scrollStart == null ? 0 : (Integer) scrollStart;
        }

        /**
         * set ScrollStart.<br>
         * 
         * 设置ScrollStart。
         * 
         * @param start - ScrollStart to be set<br>
         * 
         *              要设置的ScrollStart。
         *
         */
        public final void setScrollStart(int start) {
            state.put("scrollStart", start);
        }

        /**
         * get ScrollLimit.<br>
         * 
         * 获取最大显示行数。
         * 
         * @return scrollLimit saved in state.<br>
         * 
         *         状态里存的最大显示记录数。
         *
         */
        @KSMethod
        public final int getScrollLimit() {
            Object scrollLimit = state.get("scrollLimit");
            // A missing limit reports FORCE_SPLIT_PAGE_ROWS, matching what clearEntryState writes.
            return scrollLimit == null ? FORCE_SPLIT_PAGE_ROWS : (Integer) scrollLimit;
        }

        /**
         * This field used to forcibly split the number of pages displayed.
         */
        @SdkInternal
        public static final int FORCE_SPLIT_PAGE_ROWS = 1000;

        /**
         * set ScrollLimit.<br>
         * 
         * 设置最大显示行数。
         * 
         * @param limit - scrollLimit to be set.<br>
         * 
         *              要设置的最大显示行数。
         *
         */
        public final void setScrollLimit(int limit) {
            state.put("scrollLimit", limit);
        }

        /**
         * get the Focused row.<br>
         * 
         * 获取当前焦点行。
         * 
         * @return the focused row.<br>
         * 
         *         焦点行。
         *
         */
        @KSMethod
        public final int getFocusRow() {
            Object row = state.get("row");
            // -1 means no focused row. postBack and selectRows compare against this value to
            // decide whether focusedRowChanged must fire.
            return row == null ? -1 : (Integer) row;
        }

        /**
         * set FocusRow.<br>
         * 
         * 设置当前焦点行。
         * 
         * @param focusRow - focusRow to be set.<br>
         * 
         *                 要设置的当前焦点行。
         *
         */
        public final void setFocusRow(int focusRow) {
            state.put("row", focusRow);
        }

        /**
         * get the focused field.<br>
         * 
         * 获取当前焦点字段。
         * 
         * @return the focused field key.<br>
         * 
         *         焦点字段key。
         *
         */
        @KSMethod
        public final String getFocusField() {
            Object fieldKey = state.get("fieldKey");
            // A missing or non-string value gives an empty key. entryRowClick and
            // entryRowDoubleClick pass it on as the cell's field key.
            return (fieldKey instanceof String) ? (String) fieldKey : "";
        }

        /**
         * select the focused row.<br>
         * 
         * 选中当前焦点对应的某行。
         * 
         * @param focusRow - the focused row need to be selected.<br>
         * 
         *                 要选中的焦点行。
         *
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public final void selectRow(int focusRow) {
            // Replaces the whole selection with a one-element list; the focus row itself is not
            // changed.
            java.util.List<Integer> list = new ArrayList<Integer>();
            list.add(focusRow);
            state.put(SELROWS, list);
        }

        /**
         * select the focused row.<br>
         * 
         * 选中当前焦点对应的数组的某行。
         * 
         * @param selectRow - the array of rows to be selected.<br>
         * 
         *                  要选择的行的数组。
         *
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public final void selectRow(int[] selectRow) {
            // Copies the array into a fresh list, so later changes to the caller's array do not
            // reach the state. An empty array stores an empty selection.
            java.util.List<Integer> list = new ArrayList<Integer>(10);
            for (int i : selectRow) {
                list.add(i);
            }
            state.put(SELROWS, list);
        }

        /**
         * get the focused rows.<br>
         * 
         * 获取当前焦点数组。
         * 
         * @return a array containing information of focused rows,return 0 by default if
         *         empty.<br>
         * 
         *         包含当前焦点行信息的数组，空时默认返回0。
         *
         */
        @KSMethod
        public final int[] getFocusRows() {
            // Unlike getFocusRow, a missing focus here yields {0}, not -1; the array always has
            // exactly one element.
            Object row = state.get("row");
            return row == null ? new int[] { 0 } : new int[] { (Integer) row };
        }

        /**
         * move up the focused rows.<br>
         * 
         * 当前焦点上移。
         * 
         *
         */
        @SuppressWarnings("unchecked")
        public final void moveUp() {
            // Shifts every selected index and the focus row down by one in place; for example,
            // selection [3,5] with focus 5 becomes [2,4] with focus 4. The stored list must be an
            // ArrayList, and no lower bound is checked, so index 0 becomes -1.
            ArrayList<Integer> selRows = (ArrayList<Integer>) state.get(SELROWS);
            for (int i = 0; i < selRows.size(); i++) {
                selRows.set(i, selRows.get(i) - 1);
            }
            state.put(SELROWS, selRows);
            state.put("row", getFocusRow() - 1);
        }

        /**
         * move down the focused rows.<br>
         * 
         * 当前焦点下移。
         * 
         *
         */
        @SuppressWarnings("unchecked")
        public final void moveDown() {
            // Mirror of moveUp: each selected index and the focus row go up by one, for example
            // [3,5] to [4,6]. No upper bound against the row count is checked.
            ArrayList<Integer> selRows = (ArrayList<Integer>) state.get(SELROWS);
            for (int i = 0; i < selRows.size(); i++) {
                selRows.set(i, selRows.get(i) + 1);
            }
            state.put(SELROWS, selRows);
            state.put("row", getFocusRow() + 1);
        }

        /**
         * move the focused rows to the top.<br>
         * 
         * 焦点移动到最顶端。
         * 
         *
         */
        @SuppressWarnings("unchecked")
        public final void moveTop() {
            // Renumbers the selection to the first rows while keeping its size, so [4,7,9] becomes
            // [0,1,2]. The focus row is left unchanged.
            ArrayList<Integer> selRows = (ArrayList<Integer>) state.get(SELROWS);
            for (int i = 0; i < selRows.size(); i++) {
                selRows.set(i, i);
            }
            state.put(SELROWS, selRows);
        }

        /**
         * move the focused rows to the bottom.<br>
         * 
         * 焦点移动到最底端。
         * 
         *
         */
        @SuppressWarnings("unchecked")
        public final void moveBottom(int rowCount) {
            // Fills the selection from the last slot backwards with descending indexes below
            // rowCount. With rowCount 10 and three selected rows the result is [7,8,9]. The focus
            // row is not touched.
            ArrayList<Integer> selRows = (ArrayList<Integer>) state.get(SELROWS);
            for (int i = selRows.size() - 1; i >= 0; i--) {
                selRows.set(i, --rowCount);
            }
            state.put(SELROWS, selRows);
        }

        /**
         * get selected rows.<br>
         * 
         * 获取选中行。
         * 
         * @return the start row to end row to be selected.<br>
         * 
         *         当前选中的从开始行到结束行。
         *
         */
        @SuppressWarnings("unchecked")
        @KSMethod
        public final int[] getSelectedRows() {
            // An absent list gives an empty array. Each element is unboxed, so a null element
            // inside the list would throw NullPointerException.
            java.util.List<Integer> selRows = null;
            try {
                selRows = (java.util.List<Integer>) state.get(SELROWS);
            } catch (Exception e) {
                return new int[0];
            }
            if (selRows == null) {
                return new int[0];
            }
            int[] rows = new int[selRows.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = selRows.get(i);
            }
            return rows;
        }

        /**
         * get ClientNewRows.<br>
         * 
         * 获取客户端新增行。
         * 
         * @return the state added to the client.<br>
         * 
         *         返回客户端新增的状态。
         *
         */
        @KSMethod
        public final String[] getClientNewRows() {
            // Only a String value is split; any other stored type gives an empty array. Splitting
            // on commas with limit -1 keeps trailing empty pieces, so "3,4," gives three elements
            // rather than two.
            Object clientNewRows = "";
            ArrayList<String> ret = new ArrayList<String>();
            if ((clientNewRows = state.get("clientNewRows")) != null) {
                if (clientNewRows instanceof String) {
                    String[] sRows = ((String) clientNewRows).split("[,]", -1);
                    for (String s : sRows) {
                        ret.add(s);
                    }
                }
            }
            return ret.toArray(new String[0]);
        }

        /**
         * get the page-number of currently-page.
         * 
         * @return return the page-number of currently-page.<br>
         * 
         *         返回当前的页码。
         *
         */
        @KSMethod
        public Integer getCurrentPageIndex() {
            // Pages are numbered from 1, and a missing index reads as page 1; setNextpageData
            // builds on this value.
            Object v = state.get("pageIndex");
            if (v == null) {
                return 1;
            }
            return (Integer) v;
        }

        /**
         * set the currentPageIndex in client.<br>
         * 
         * 设置当前页码。
         * 
         * @param value - the page-index to be set.<br>
         * 
         *              要设置的页码。
         *
         */
        public void setCurrentPageIndex(Integer value) {
            state.put("pageIndex", value);
        }

        /**
         * get the object with certain propName in state.<br>
         * 
         * 获取状态中的某一属性对象。
         * 
         * @param propName - the Name of property.<br>
         * 
         *                 属性名称。
         * @return Object of certain property corresponding to the propName.<br>
         * 
         *         属性值。
         *
         */
        public Object get(String propName) {
            return state.get(propName);
        }

        /**
         * putValue in state.<br>
         * 
         * 状态Map添加Key和Value。
         * 
         * @param propName - the Name of property.<br>
         * 
         *                 属性名称。
         * @param value    - the value of property.<br>
         * 
         *                 属性值。
         *
         */
        public void put(String propName, Object value) {
            state.put(propName, value);
        }

        /**
         * Description:获取排序信息
         *
         * @return 返回排序信息
         *
         */
        @KSMethod
        public final String getSortInfo() {
            return (String) state.get("sortInfo");
        }

        /**
         * Description: 设置排序信息
         *
         * @param sortInfo 排序信息
         *
         */
        public final void setSortInfo(String sortInfo) {
            state.put("sortInfo", sortInfo);
        }

        /**
         * Description:获取列过滤信息
         *
         * @return 返回列过滤信息
         *
         */
        @KSMethod
        public final String getColumnQFilter() {
            return (String) state.get("columnQFilter");
        }

        /**
         * Description: 设置列过滤信息
         *
         * @param filters 列过滤信息
         *
         */
        public final void setColumnQFilter(String filters) {
            state.put("columnQFilter", filters);
        }

        /**
         * Description: 设置老条件
         *
         * @param oldCondition 老条件信息
         *
         */
        public final void setOldCondition(String oldCondition) {
            state.put("oldCondition", oldCondition);
        }

        /**
         * Description: 获取老条件
         *
         * @return 返回老条件
         *
         */
        @KSMethod
        public final String getOldCondition() {
            return (String) state.get("oldCondition");
        }

        /**
         * @return EntryViewType 返回值
         */
        @KSMethod
        public final EntryViewType getEntryViewType() {
            // Matches the stored raw value against each EntryViewType's getValue with equals. A
            // blank or unmatched value falls back to GridView, so an unknown type string never
            // throws.
            Object type = state.get("entryviewtype");
            if (StringUtils.isBlank(type)) {
                return EntryViewType.GridView;
            } else {
                for (EntryViewType viewType : EntryViewType.values()) {
                    if (viewType.getValue().equals(type)) {
                        return viewType;
                    }
                }
                return EntryViewType.GridView;
            }
        }

        /**
         * @param entryViewType 值
         */
        public final void setEntryViewType(EntryViewType entryViewType) {
            state.put("entryviewtype", entryViewType.getValue());
        }

        /**
         * @return 值
         */
        public final Map<String, Object> getEntryFilter() {
            // When nothing usable is stored, it returns a fresh default map with
            // entryFilterChanged false and an empty filterRowIndexs list. That default is not
            // written back, so changes made to it are lost unless they are passed to
            // setEntryFilter.
            Object entryFilter = state.get("entryFilter");
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("entryFilterChanged", false);
            map.put("filterRowIndexs", new ArrayList<Integer>());
            return entryFilter instanceof Map ? (Map<String, Object>) entryFilter : map;
        }

        /**
         * @param entryFilter 值
         */
        public final void setEntryFilter(Map<String, Object> entryFilter) {
            state.put("entryFilter", entryFilter);
        }

        /**
         * 获取entry的过滤状态，entryFilterStatus
         *
         * @return entry的过滤状态
         */
        public final Map<String, Object> getEntryFilterStatus() {
            // Same pattern as getEntryFilter, but the fallback is an empty map that is likewise
            // not stored back.
            Object entryFilter = state.get("entryFilterStatus");
            Map<String, Object> map = new LinkedHashMap<>();
            return entryFilter instanceof Map ? (Map<String, Object>) entryFilter : map;
        }

        /**
         * 设置entry的过滤状态，entryFilterStatus
         */
        public final void setEntryFilterStatus(Map<String, Object> entryFilter) {
            state.put("entryFilterStatus", entryFilter);
        }

    }

    /**
     * Listeners are stored in a lazily created list and run by hyperLinkClick in registration
     * order.
     */
    @KSMethod
    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (this.hyperLinkClickListeners == null) {
            this.hyperLinkClickListeners = new ArrayList<HyperLinkClickListener>();
        }
        this.hyperLinkClickListeners.add(listener);
    }

    @KSMethod
    public void addCellClickListener(CellClickListener listener) {
        if (this.cellClickListeners == null) {
            this.cellClickListeners = new ArrayList<CellClickListener>();
        }
        this.cellClickListeners.add(listener);
    }

    @KSMethod
    public void addHeaderCellClickListener(HeaderCellClickListener listener) {
        if (this.headerCellClickListeners == null) {
            this.headerCellClickListeners = new ArrayList<HeaderCellClickListener>();
        }
        this.headerCellClickListeners.add(listener);
    }

    /**
     * Uses a copy-on-write list, so iteration in entryRowClick and entryRowDoubleClick works on a
     * snapshot. A listener added during dispatch is not called in that pass and causes no
     * ConcurrentModificationException.
     */
    @KSMethod
    public void addRowClickListener(RowClickEventListener listener) {
        if (this.rowClickEventListeners == null) {
            this.rowClickEventListeners = new CopyOnWriteArrayList<RowClickEventListener>();
        }
        this.rowClickEventListeners.add(listener);
    }

    @KSMethod
    @SdkInternal
    public void clickHeaderCell(String fieldKey) {
        // Each header listener gets the same event object, so a value one listener sets on it is
        // seen by the listeners after it.
        HeaderCellClickEvent evt = new HeaderCellClickEvent(this, fieldKey);
        if (this.headerCellClickListeners != null) {
            for (HeaderCellClickListener l : this.headerCellClickListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".headerCellClick")) {
                    l.headerCellClick(evt);
                }
            }
        }
    }

    /**
     * Two-phase toolbar dispatch. All listeners first receive the before-event; if any of them
     * cancels it, neither the operation nor the item-click listeners run. Otherwise the named
     * operation is run through the view first, and only then are the item-click listeners
     * notified, so they see its effects.
     */
    @KSMethod
    @SdkInternal
    public void itemClick(String id, String operationKey) {

        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, id, operationKey);
        this.fireBeforeItemClick(evt);
        if (!evt.isCancel()) {
            // 如果有operationKey，调用对应的操作
            if (StringUtils.isNotBlank(operationKey)) {
                getView().invokeOperation(operationKey);
            }
            ItemClickEvent itemClickEvent = new ItemClickEvent(this, id, operationKey);
            this.fireItemClick(itemClickEvent);
        }
    }

    /**
     * Every listener receives the same event even after one has cancelled it. itemClick checks the
     * cancel flag only once all have run.
     */
    private void fireBeforeItemClick(BeforeItemClickEvent evt) {
        for (ItemClickListener l : barItemClickListeners) {
            try (final EntityTraceSpan span = EntityTracer
                    .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".beforeItemClick")) {
                l.beforeItemClick(evt);
            }
        }
    }

    private void fireItemClick(ItemClickEvent evt) {
        for (ItemClickListener l : barItemClickListeners) {
            try (final EntityTraceSpan span = EntityTracer
                    .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".itemClick")) {
                l.itemClick(evt);
            }
        }
    }

    @KSMethod
    public void clickCell(String fieldKey, int row) {
        // Row first, then field key, in the event constructor. With no listeners the event is
        // still created but goes nowhere.
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        if (this.cellClickListeners != null) {
            for (CellClickListener l : this.cellClickListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".cellClick")) {
                    l.cellClick(evt);
                }
            }
        }
    }

    @KSMethod
    public void doubleClickCell(String fieldKey, int row) {
        // Same event shape as clickCell but calls cellDoubleClick. entryRowDoubleClick calls this
        // method before the row listeners.
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        if (this.cellClickListeners != null) {
            for (CellClickListener l : this.cellClickListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".cellDoubleClick")) {
                    l.cellDoubleClick(evt);
                }
            }
        }
    }

    /**
     * 表格行双击事件。
     * 
     * @param row row
     */
    @KSMethod
    public void entryRowDoubleClick(Integer row) {
        // The field comes from the state's focused field, which postBack keeps current; the cell
        // listeners run before the row listeners. A null row argument throws on unboxing.
        String fieldKey = this.getEntryState().getFocusField();
        this.doubleClickCell(fieldKey, row.intValue());

        RowClickEvent evt = new RowClickEvent(this, row.intValue());
        if (this.rowClickEventListeners != null) {
            for (RowClickEventListener l : this.rowClickEventListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".entryRowDoubleClick")) {
                    l.entryRowDoubleClick(evt);
                }
            }
        }
    }

    /**
     * 表格行单击事件。
     * 
     * @param row row
     */
    @KSMethod
    public void entryRowClick(Integer row) {
        // Order: cell click with the focused field, then row-click listeners, then the
        // selected-row count is sent back to the client.
        String fieldKey = this.getEntryState().getFocusField();
        this.clickCell(fieldKey, row.intValue());

        RowClickEvent evt = new RowClickEvent(this, row.intValue());
        if (this.rowClickEventListeners != null) {
            for (RowClickEventListener l : this.rowClickEventListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, l.getClass().getName() + ".entryRowClick")) {
                    l.entryRowClick(evt);
                }
            }
        }

        GridState entryState = getEntryState();
        Map<String, Object> state = entryState.getState();
        // Only the list size is used, so the element type named in the cast does not matter; a
        // missing selection sends a count of 0.
        java.util.List<String> selectedList = (java.util.List<String>) state.get(SELROWS);
        int selectedRowsCount = 0;
        if (selectedList != null) {
            selectedRowsCount = selectedList.size();
        }
        Map<String, Object> selectedDataInfo = new HashMap<String, Object>();
        selectedDataInfo.put("selectedRowsCount", selectedRowsCount);
        clientViewProxy.invokeControlMethod(getKey(), "setSelectedDataInfo", selectedDataInfo);
    }

    @KSMethod
    public void selectRows(int[] rowIndex, int focusRowIndex) {
        selectRows(rowIndex, focusRowIndex, false);
    }

    /**
     * Hook for adjusting the count sent to the client. The base passes through the length of the
     * requested index array unchanged.
     */
    protected int getSelectedRowsCount(int selectedRowsCount) {
        return selectedRowsCount;
    }

    /**
     * Hook that lets subclasses veto selection: when it returns true, selectRows neither informs
     * the client nor fires focusedRowChanged.
     */
    @SdkInternal
    // 是否阻止选中行
    public boolean isStopSelectRow() {
        return false;
    }

    protected void selectRows(int[] rowIndex, int focusRowIndex, boolean forceRefocus) {

        if (isStopSelectRow()) {
            return;
        }
        // The old focus is read before the client proxy is told about the new selection, so the
        // comparison below uses the previous focus.
        int oldFocusRow = this.getEntryState().getFocusRow();
        clientViewProxy.selectRows(this.getEntryKey(), rowIndex, focusRowIndex);

        Map<String, Object> selectedDataInfo = new HashMap<String, Object>();
        // The client receives the (possibly adjusted) count of requested rows, not the number
        // actually stored, together with the "setSelectedDataInfo" control method.
        selectedDataInfo.put("selectedRowsCount", getSelectedRowsCount(rowIndex.length));
        clientViewProxy.invokeControlMethod(getKey(), "setSelectedDataInfo", selectedDataInfo);

        // forceRefocus lets callers re-raise the hook even when the focus row is unchanged;
        // otherwise an unchanged focus, such as -1 to -1, is silent.
        if (forceRefocus || oldFocusRow != focusRowIndex) {
            focusedRowChanged(focusRowIndex, oldFocusRow);
        }
    }

    @KSMethod
    public void selectRows(int rowIndex) {
        selectRows(rowIndex, false);
    }

    @KSMethod
    public void selectRows(int rowIndex, boolean forceRefocus) {

        // Normalises every negative index to -1. For example, -5 gives an empty selection with
        // focus -1, while 3 gives selection [3] with focus 3.
        int row = rowIndex < 0 ? -1 : rowIndex;

        int[] rows = null;
        if (row < 0) {
            rows = new int[0];
        } else {
            rows = new int[] { row };
        }
        selectRows(rows, row, forceRefocus);
    }

    @KSMethod
    public void focusCell(int rowIndex, String colKey) {
        clientViewProxy.focusCell(this.getEntryKey(), rowIndex, colKey);
    }

    @KSMethod
    public void setPageRows(int rows) {

        // Resets to page 1 and reports the pager change before storing the new size, so pager
        // listeners still read the old page size from state. Rebinding with null comes last so the
        // reload uses the new size.
        AbstractGrid.GridState entryState = getEntryState();
        entryState.setCurrentPageIndex(1);
        this.firePagerClick(entryState.getCurrentPageIndex(), rows);
        entryState.setPageRows(rows);
        this.bindData(null);
    }

    /**
     * 用于监听对分页的操作：设置每页条数或者下一页
     * 
     * @param currentPageIndex
     * @param pageRows
     */
    @SdkInternal
    protected void firePagerClick(int currentPageIndex, int pageRows) {

        // One event is built with the given page index and size and passed to each listener in
        // order; with no listeners registered nothing is sent.
        PagerClickEvent pagerClickEvent = new PagerClickEvent(this, currentPageIndex, pageRows);
        if (pagerClickListeners != null) {
            for (PagerClickListener pagerClickListener : pagerClickListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, pagerClickListener.getClass().getName() + ".pagerClick")) {
                    pagerClickListener.pagerClick(pagerClickEvent);
                }
            }
        }
    }

    @KSMethod
    public void hyperLinkClick(String fieldName, int rowIndex) {
        AbstractGrid.GridState gridState = getEntryState();
        // The row index is written into the grid state before dispatch, so listeners and later
        // code can read it back under "hyperLinkRowIndex".
        gridState.put("hyperLinkRowIndex", rowIndex);
        HyperLinkClickEvent hyperLinkClickEvent = createHyperLinkClickEvent(fieldName, rowIndex);
        if (hyperLinkClickListeners != null) {
            for (HyperLinkClickListener hyperLinkClickListener : hyperLinkClickListeners) {
                try (final EntityTraceSpan span = EntityTracer
                        .create(SPAN_TYPE_PLUGIN, hyperLinkClickListener.getClass().getName() + ".hyperLinkClick")) {
                    hyperLinkClickListener.hyperLinkClick(hyperLinkClickEvent);
                }
            }
        }
    }

    /**
     * Overridable factory, so subclasses can pass a richer event type to the same listeners.
     */
    @KSMethod
    protected HyperLinkClickEvent createHyperLinkClickEvent(String fieldName, int rowIndex) {
        return new HyperLinkClickEvent(this, fieldName, rowIndex);
    }

    @Deprecated
    public void setCellBackcolor(String fieldKey, String color, int[] rowIndexes) {
        // Wraps one style entry for the given field and rows in a single-element list and sends it
        // to the client's "setCellStyle" method.
        java.util.List<Map<String, Object>> rowStyle = new ArrayList<Map<String, Object>>();
        Map<String, Object> mapStyle = new HashMap<String, Object>();
        mapStyle.put("bc", color);
        Map<String, Object> val = new HashMap<String, Object>();
        val.put("r", rowIndexes);
        val.put("k", fieldKey);
        val.put("s", mapStyle);

        rowStyle.add(val);

        clientViewProxy.invokeControlMethod(key, "setCellStyle", rowStyle);
    }

    @KSMethod
    public void setCellStyle(java.util.List<CellStyle> cellStyles) {
        // All given styles are added to one client action and sent in a single call to the control
        // named by this grid's key.
        ClientActions.createCellStyle().addAll(cellStyles).invokeControlMethod(clientViewProxy, key);
    }

    @KSMethod
    public void setMustInput(String fieldKey, boolean value) {
        // Sends one "setColEditorProp" call with the property name "mi" and the flag for the given
        // column.
        clientViewProxy.invokeControlMethod(key, "setColEditorProp", fieldKey, "mi", value);
    }

    public void setColumnProperty(String fieldKey, String propertyName, Object value) {
        // Generic form of setMustInput: any column property name and value are forwarded to the
        // client's "setColProp" method without checks.
        clientViewProxy.invokeControlMethod(key, "setColProp", fieldKey, propertyName, value);
    }

    /**
     * Description: 客户端-设置行样式构造器
     *
     * @param color      - 十六进制码：#FFF000
     * @param rowIndexes - the array of row to be set.<br>
     *                   要设置背景填充的行的数组。
     */
    @KSMethod
    public void setRowBackcolor(String color, int[] rowIndexes) {
        // Builds a row style with the given rows and back color and sends it to this control. The
        // color string is passed to the client as given.
        ClientActions.createRowStyleBuilder().setRows(rowIndexes).setBackColor(color).buildStyle().build()
                .invokeControlMethod(clientViewProxy, key);
    }

    public void setCustomProperties(String key, int rowIndex, Map<String, Object> props) {
        // The call targets this control's own key; the key parameter is not passed to the client.
        clientViewProxy.invokeControlMethod(this.key, "setCustomProperties", rowIndex, props);
    }

    /**
     * Description: 客户端-隐藏行级别操作
     *
     * @param key           - 列Key
     *
     * @param rowIndex      - 行索引
     *
     * @param operationKeys - 要隐藏的行级别操作Key
     */
    @KSMethod
    public void hideOperateItems(String key, int rowIndex, java.util.List<String> operationKeys) {

        // The parameter key names the column, while this.key addresses the control; the parameter
        // shadows the field, which is why the control key is written with this.
        ClientActions.createHideOpItemBuilder().setColumn(key).setRowKey(rowIndex).setOperationKeys(operationKeys)
                .invokeControlMethod(clientViewProxy, this.key);
    }

    /**
     * 返回翻页时追加到表格的行数据，默认为空。
     */
    protected java.util.List<Object> getAppendRows() {
        // Default hook returns a new empty list each call, so the base grid appends no rows when
        // the next page is requested.
        return new ArrayList<Object>();
    }

    /**
     * 表格分页事件：当前表格点击【下一页】时，返回新加载数据
     *
     * @param rows -- 当前选中的分页条数
     *
     */
    @KSMethod
    public void setNextpageData(int rows) {
        // Advances the 1-based page index, reports it to pager listeners with the page size taken
        // from state, and then queues an "appendRows" call carrying getAppendRows. For example,
        // from page 2 the listeners see page 3.
        GridState entryState = this.getEntryState();
        int currentPageIndex = entryState.getCurrentPageIndex() + 1;
        entryState.setCurrentPageIndex(currentPageIndex);
        this.firePagerClick(currentPageIndex, entryState.getPageRows());
        clientViewProxy.preInvokeControlMethod(this.getKey(), "appendRows", this.getAppendRows());
    }
}
