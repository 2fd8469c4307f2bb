/*
 * Extends FormViewPluginProxy to send mobile-only events (upload, locate, time-zone locate,
 * refresh) to registered plugins that implement IMobFormPlugin and pass isNotOverride for the
 * matching method name and signature. Plugins are visited in list order. Each call runs inside an
 * EntityTraceSpan of type plugin, named after the plugin and the method, which try-with-resources
 * closes even when the handler throws.
 */
package kd.bos.form.plugin;

import java.util.function.Consumer;

import kd.bos.bill.events.LocateEvent;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.TimeZoneLocationEvent;

/**
 * 移动端表单插件代理，在FormViewPluginProxy的基础上向IMobFormPlugin插件分发移动端事件。
 */
public class MobFormViewPluginProxy extends FormViewPluginProxy {
    private static final String SPAN_TYPE_PLUGIN = "plugin";

    /**
     * 对满足isNotOverride检查且为IMobFormPlugin的插件调用处理器。
     * @param consumer 处理器
     * @param methodName 方法名
     * @param parameterTypes 参数类型
     */
    private void invokeMobFormMethod(Consumer<IFormPlugin> consumer, String methodName, Class<?>... parameterTypes) {
        for (IFormPlugin plugin : plugIns) {
            // A plugin failing either check is skipped; the instanceof test is what lets the fire
            // methods cast to IMobFormPlugin.
            if (isNotOverride(plugin.getClass(), methodName, parameterTypes)
                    && (plugin instanceof IMobFormPlugin)) {
                consumer.accept(plugin);
            }
        }
    }

    /**
     * 触发附件文件上传事件。
     * @param e 上传事件
     */
    public void fireMobileUpload(UploadEvent e) {
        // Repeats the filtering of invokeMobFormMethod inline, but iterates getPlugIns() rather
        // than the plugIns field.
        for (IFormPlugin plugin : getPlugIns()) {
            if (isNotOverride(plugin.getClass(), "uploadFile", UploadEvent.class)
                    && (plugin instanceof IMobFormPlugin) ) {
                try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, (plugin.getPluginName() + ".uploadFile"))){
                    ((IMobFormPlugin) plugin)
                            .uploadFile(e);
                }
            }
        }
    }

    /**
     * 触发定位事件。
     * @param e 定位事件
     */
    public void fireLocate(LocateEvent e) {
        invokeMobFormMethod(plugin -> {
            // The span name is getPluginName plus .locate; a plugin named demo gives demo.locate.
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, (plugin.getPluginName() + ".locate"))) {
                ((IMobFormPlugin) plugin).locate(e);
            }
        }, "locate", LocateEvent.class);
    }

    /**
     * 触发时区定位事件。
     * @param e 时区定位事件类。
     */
    public void fireTimeZoneLocate(TimeZoneLocationEvent e) {
        invokeMobFormMethod(plugin -> {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, (plugin.getPluginName() + ".timeZoneLocate"))) {
                ((IMobFormPlugin) plugin).timeZoneLocate(e);
            }
        },"timeZoneLocate", TimeZoneLocationEvent.class);
    }

    /**
     * 触发页面数据刷新事件。
     */
    public void fireRefreshData() {
        // No parameter types are passed, so the check looks for refreshData with an empty
        // signature.
        invokeMobFormMethod(plugin -> {
            try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, (plugin.getPluginName() + ".refreshData"))) {
                ((IMobFormPlugin) plugin).refreshData();
            }
        },"refreshData");
    }
}
