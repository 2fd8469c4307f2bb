/*
 * Provides a tree-shaped sub-entry grid that is never paged and drives node expand, collapse and
 * selection by sending named method calls to the client control. Registered TreeNodeQueryListener
 * instances share one list, and both queryTreeNodeChildren and loadChildrenData pass a
 * TreeNodeEvent to each of them in registration order. getDataIndex maps each row field to its
 * position in a row's data array. resetSelectRowIndexs replaces selected child rows with the rows
 * of their top-level ancestors, removes duplicates and selects the result again.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.script.annotations.KSMethod;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

public class TreeSubEntryGrid extends SubEntryGrid {
    /**
     * Trace span type used for every listener call, so each listener's time is recorded under its
     * class name plus ".queryTreeNodeChildren".
     */
    private static final String SPAN_TYPE_PLUGIN = "plugin";
    public TreeSubEntryGrid() {

    }

    /**
     * Created on the first registration; while it is null, node queries notify nobody. Duplicate
     * registrations are kept, so one listener can be called twice.
     */
    protected List<TreeNodeQueryListener> treeNodeQueryListeners;

    @KSMethod
    public void addCellClickListener(TreeNodeQueryListener listener){
        if(treeNodeQueryListeners == null) {
            treeNodeQueryListeners = new ArrayList<>();
        }
        treeNodeQueryListeners.add(listener);
    }

    /**
     * 触发节点展开事件，关联树形分录成员集合构造子节点数据（展开后获取子节点数据）
     */
    @KSMethod
    public void queryTreeNodeChildren() {
        TreeNodeEvent evt = new TreeNodeEvent(this);
        if (treeNodeQueryListeners != null) {
           for (TreeNodeQueryListener listener : treeNodeQueryListeners){
               // try-with-resources closes the span even when a listener throws; the exception
               // still propagates, and later listeners are not called.
               try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() + ".queryTreeNodeChildren")) {
                   listener.queryTreeNodeChildren(evt);
               }
           }
        }
    }

    //数据-集合每项元素中各个参数所在的索引
    @Override
    public Map<String, Integer> getDataIndex() {
        // Built once and cached; controls added after the first call get no index until the map is
        // reset.
        if (dataIndex == null) {
            dataIndex = new HashMap<>();
            dataIndex.put("rk", 0); // 节点的rowkey
            dataIndex.put("seq", 1); //排序号
            dataIndex.put("id", 2); // 节点的id
            dataIndex.put("pid", 3); // 节点的父节点id
            dataIndex.put("isgroupnode", 4); //是否是组节点
            // Positions 0 to 4 are fixed; each FieldEdit or OperationColumn then takes the next
            // slot in control order, and other controls take none. With two such columns they get
            // 5 and 6, then l=7, s=8, vi=9, cprop=10.
            int idx = 5;
            for (Control control : this.getControls()) {
                if (control instanceof FieldEdit) {
                    FieldEdit col = (FieldEdit) control;
                    dataIndex.put(col.getKey(), idx++);
                } else if (control instanceof OperationColumn) {
                    dataIndex.put(control.getKey(), idx++);
                }
            }
            dataIndex.put("l", idx);// 节点的层级
            dataIndex.put("s", ++idx);// 排序号
            dataIndex.put("vi", ++idx);// 不合法内容标识
            dataIndex.put("cprop", ++idx);// 控件属性
        }
        return dataIndex;
    }


    /**
     * 折叠或展开全部节点
     *
     * @param iscollapse 是否折叠
     */
    @Override
    @KSMethod
    public void setCollapse(boolean iscollapse) {
        if (iscollapse) {
            // Sends an empty row array rather than specific rows, unlike collapse(int[]) and
            // expand(int[]), which send the rows they are given.
            clientViewProxy.invokeControlMethod(getKey(), "collapseAllNode", new Object[]{new int[0]});
        } else {
            clientViewProxy.invokeControlMethod(getKey(), "expandAllNode", new Object[]{new int[0]});
        }
    }
    /**
     * 折叠某条所有节点
     * @param rowIndexs  行下标-数组
     */
    @KSMethod
    public void collapse(int[] rowIndexs) {
        // collapseAllNode also folds descendants; collapseOne uses collapseNode to fold only the
        // given rows.
        clientViewProxy.invokeControlMethod(this.getKey(), "collapseAllNode", new Object[]{rowIndexs});
    }

    /**
     * 折叠某条节点
     * @param rowIndex 行下标
     */
    @KSMethod
    public void collapseOne(int rowIndex) {
        collapseOne(new int[]{rowIndex});
    }

    /**
     * 只折叠当前节点，不折叠下级节点
     * @param rowIndexs  行下标-数组
     */
    @KSMethod
    public void collapseOne(int[] rowIndexs) {
        clientViewProxy.invokeControlMethod(this.getKey(), "collapseNode", new Object[]{rowIndexs});
    }
    /**
     * 折叠某条所有节点
     * @param rowIndex  行下标
     */
    @KSMethod
    public void collapse(int rowIndex) {
        collapse(new int[]{rowIndex});

    }

    /**
     * 展开当前行及所有下级节点
     * @param rowIndexs  行下标-数组
     */
    @KSMethod
    public void expand(int[] rowIndexs) {
        clientViewProxy.invokeControlMethod(this.getKey(), "expandAllNode", new Object[]{rowIndexs});
    }

    /**
     * 展开当前行及所有下级节点
     * @param rowIndex 行下标
     */
    @KSMethod
    public void expand(int rowIndex) {
        expand(new int[]{rowIndex});
    }

    /**
     * 展开当前行，但不展开下级节点
     * @param rowIndex 行下标
     */
    @KSMethod
    public void expandOne(int rowIndex) {
        expandOne(new int[]{rowIndex});
    }
    /**
     * 展开当前行，但不展开下级节点
     * @param rowIndexs 行下标-数组
     */
    @KSMethod
    public void expandOne(int[] rowIndexs) {
        clientViewProxy.invokeControlMethod(this.getKey(), "expandNode", new Object[]{rowIndexs});
    }
    /**
     * 展开父节点并聚焦指定行
     * @param pRowIndex 父节点的行下标
     * @param rowIndex 聚焦节点行下标
     */
    @KSMethod
    public void focus(int pRowIndex ,int rowIndex){
        // 先展开父节点
        this.expand(pRowIndex);
        // 聚焦行
        clientViewProxy.invokeControlMethod(this.getKey(), "selectRows", rowIndex);
    }
    /**
     * 拉取节点的子节点数据
     * @param value 包含节点id与rowkey的参数
     */
    public void loadChildrenData(Object value) {
        //触发事件
        TreeNodeEvent evt = new TreeNodeEvent(this);
        // value must be a Map with "id" and "rowkey" entries; the unchecked cast gives a
        // ClassCastException for any other type, and a missing key yields null.
        Map<String,Integer> node = (Map)value;
        evt.setNodeId(node.get("id"));
        evt.setRowKey(node.get("rowkey"));
        if (treeNodeQueryListeners != null) {
            for (TreeNodeQueryListener listener : treeNodeQueryListeners){
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() + ".queryTreeNodeChildren")) {
                    listener.queryTreeNodeChildren(evt);
                }
            }
        }
    }

    @SdkInternal
    public void postExpandNodes(Object expandNodes) {
        // Uses the same "expandNodes" key that getExpandNodes reads from view state.
        clientViewProxy.postBack("expandNodes", expandNodes);
    }

    @SdkInternal
    public Object getExpandNodes() {
        return clientViewProxy.getViewState("expandNodes");
    }

    @Override
    public boolean isNeedPaged() {
        // Tree rows are delivered without paging.
        return false;
    }

    /**
     * 将选中的子节点行索引替换为其最上层节点的行索引并去重，随后重新选中
     * @param entryEntity
     * @param rowIndexs
     */
    public int[] resetSelectRowIndexs(DynamicObjectCollection entryEntity,int[] rowIndexs){
        // Rewrites rowIndexs in place, so the caller's array changes even when no duplicates are
        // later removed.
        boolean hasNotRootNode = hasNotRootNode(entryEntity,rowIndexs);
        if (hasNotRootNode){
            rowIndexs = removalRepeatIndex(rowIndexs);
            // Runs only when at least one row was replaced, so the array is non-empty and its
            // first entry becomes the focused row.
            selectRows(rowIndexs, rowIndexs[0]);
        }
        return rowIndexs;
    }

    /**
     * Returns false for a null or empty collection, which leaves the selection untouched.
     */
    private boolean hasNotRootNode(DynamicObjectCollection entryEntity,int[] rowIndexs){
        if (entryEntity == null || entryEntity.size() <= 0)
            return false;
        // Maps each row id to its (pid, seq) pair; rows with the same id overwrite one another.
        Map<Object, Tuple<Object,Object>> entryMap = new HashMap<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity)
            entryMap.put(dynamicObject.get("id"),new Tuple(dynamicObject.get("pid"),dynamicObject.get("seq")));
        boolean hasNotRootNode = false;
        DynamicObject dynamicObject;
        for(int i=0; i < rowIndexs.length; ++i) {
            dynamicObject = entryEntity.get(rowIndexs[i]);
            Object pid = dynamicObject.get("pid");
            // A parent id that matches no row counts as a root-level row, so that row keeps its
            // index.
            if (entryMap.get(pid) == null)
                continue;
            Object originateSeq = getOriginateSeq(entryMap,pid);
            if (originateSeq == null)
                continue;
            // Treats seq as a 1-based row position, so seq 1 becomes row 0; seq must be an Integer
            // for this cast.
            rowIndexs[i] = (int)originateSeq - 1;
            hasNotRootNode = true;
        }
        return hasNotRootNode;
    }

    /**
     * id is the parent of a selected row, and each recursion climbs two levels. For the chain
     * A(pid 0) <- B <- C <- D, selecting D calls this with C; B is nonzero, so it recurses with A;
     * A's parent id is not in the map, so A's seq is returned.
     */
    private Object getOriginateSeq(Map<Object,Tuple<Object,Object>> entryMap,Object id){
        Tuple<Object,Object> nodeTuple = entryMap.get(id);
        if(nodeTuple != null){
            Tuple<Object,Object> parentTuple = entryMap.get(nodeTuple.item1);
            if(parentTuple != null){
                Object pid = parentTuple.item1;
                // A pid of null, "" or "0" marks the node above as top level, so its seq is
                // returned.
                if((!"".equals(String.valueOf(pid)) && !"0".equals(String.valueOf(pid))) && pid!=null){
                    return getOriginateSeq(entryMap,parentTuple.item1);
                }else{
                    return parentTuple.item2;
                }
            }else{
                // The node's own parent is not in the map, so this node is treated as the
                // top-level ancestor.
                return nodeTuple.item2;
            }
        }else{
            return null;
        }
    }

    /**
     * Keeps the first occurrence of each index in order, so [0, 0, 3] becomes [0, 3].
     */
    private int[] removalRepeatIndex(int[] rowIndexs){
        List<Integer> resultList = new ArrayList<>();
        for (int i=0 ; i<rowIndexs.length; i++){
            if(!resultList.contains(rowIndexs[i]))
                resultList.add(rowIndexs[i]);
        }
        // A new array is built only when duplicates were found; otherwise the input array itself
        // is returned.
        if(CollectionUtils.isNotEmpty(resultList) && resultList.size() != rowIndexs.length){
            rowIndexs = new int[resultList.size()];
            for (int i=0; i<resultList.size(); i++){
                rowIndexs[i] = resultList.get(i);
            }
            return rowIndexs;
        }
        return rowIndexs;
    }
}
