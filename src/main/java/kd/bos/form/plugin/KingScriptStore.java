/*
 * Looks up plugin scripts stored in t_meta_pluginscript on the meta database route, keyed by class
 * name. It answers existence checks, fetches script text with a version string, and lists the
 * class names of engine type 1. Each query runs through DB.query with a handler that turns the
 * result set into the return value. exists and load give -1 or null when there is no request
 * context or it has no user id, while listModuleTypes checks only for a request context.
 */
package kd.bos.form.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.store.ScriptStore;

public class KingScriptStore implements ScriptStore {

    /**
     * One SimpleDateFormat per thread, since it is not thread-safe and loads may run concurrently.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    @Override
    public int exists(String... classNames) {
        RequestContext rc=RequestContext.get();
        if(rc==null || rc.getUserId()==null)
            return -1;
        if(classNames==null || classNames.length<=0)
            return -1;
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fclassname from t_meta_pluginscript where ")
                .appendIn("fclassname", classNames);

        // Collects the fclassname of each matching row.
        List<String> scriptList = DB.query(DBRoute.meta,sql,(rs)->{
            List<String> list=new ArrayList<>(10);
            while (rs.next() ){
                String className=rs.getString("fclassname");
                list.add(className);
            }
            return list;
        });
        // The answer follows argument order, not row order: for classNames a, b, c with rows only
        // for b and c, the loop returns 1. A duplicated argument matches at its first index.
        for(int i = 0;i<classNames.length ;i++){
            String path=classNames[i];
            if(scriptList.contains(path))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ScriptInfo load(String className) {
        RequestContext rc=RequestContext.get();
        if(rc==null || rc.getUserId()==null)
            return null;
        if(StringUtils.isBlank(className)) {
            return null;
        }
        String sql = "select fid,fscriptcontext_tag,fclassname,fmodifydate from t_meta_pluginscript where fclassname = ? ";
        SqlParameter[] params=new SqlParameter[1];
        params[0]=new SqlParameter(":fclassname", Types.VARCHAR, className);
        return DB.query(DBRoute.meta,sql,params, new ResultSetHandler<ScriptInfo>() {
            @Override
            public ScriptInfo handle(ResultSet rs) throws SQLException {
                // Only the first row is read if several share the class name; no row gives null.
                if(rs.next()){
                    String script = rs.getString("fscriptcontext_tag");
                    Date modifyDate=rs.getTimestamp("fmodifydate");
                    // Without a modification date the current time becomes the version, so two
                    // loads of the same script yield different version strings.
                    long version = System.currentTimeMillis();
                    if(modifyDate!=null) {
                        try {
                            // The date is formatted and reparsed with the per-thread millisecond
                            // pattern, which gives epoch milliseconds in the JVM default time
                            // zone; a ParseException is rethrown unchecked.
                            version = dateFormat.get().parse(dateFormat.get().format(modifyDate)).getTime();
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return new ScriptInfo(script, String.valueOf(version));
                }
                return null;
            }
        });

    }

    /**
     * 列出引擎类型为1的脚本类名，有修改时间时附加"&v=版本"后缀。
     */
    @Override
    public List<String> listModuleTypes(String... moduleTypes) {
        if (RequestContext.get() == null) {
            return Collections.emptyList();
        }
        String sql = "select fid,fscriptcontext_tag,fclassname,fmodifydate from t_meta_pluginscript where fenginetype = ? ";
        SqlParameter[] params=new SqlParameter[1];
        // The engine type is bound as the character '1' under a VARCHAR type.
        params[0]=new SqlParameter(":fenginetype", Types.VARCHAR, '1');
        return DB.query(DBRoute.meta,sql,params, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException, ParseException {
                List<String> list=new ArrayList<>(10);
                while(rs.next()){
                    String className=rs.getString("fclassname");
                    Timestamp modifyDate = rs.getTimestamp("fmodifydate");
                    if (modifyDate != null) {
                        // Unlike load, the version is the timestamp's epoch milliseconds taken
                        // directly: a row for a.B modified at 1700000000000 ms gives
                        // a.B&v=1700000000000, and a row without a date gives a.B alone.
                        long version=modifyDate.getTime();
                        className = String.format("%s&v=%s",className,version);
                    }
                    list.add(className);
                }
                return list;
            }
        });
    }
}
