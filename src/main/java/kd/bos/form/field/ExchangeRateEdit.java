package kd.bos.form.field;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * An exchange-rate field control. With the precision control on (ExRateConfigUtil), each row of a
 * grid shows its rates with the scale of that row ("ssc" in the cell properties).
 */
public class ExchangeRateEdit extends DecimalEdit {

	/**
	 * With the precision control on, gives the view (once) the plugin that sends a row's rate
	 * scales again when a value of the row changes.
	 */
	public static void autoRegisterExchangeRatePlugin(IDataModel model, IFormView view) {
		// With the setting off nothing is registered, so no per-row scales are sent.
		if (!ExRateConfigUtil.isEnableExRatePrecisionControl()) {
			return;
		}
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		// One plugin per view; without this check, a second call would make each change send its
		// scales twice.
		for (IFormPlugin plugin : proxy.getPlugIns()) {
			if (plugin instanceof ExchangeRatePlugin) {
				return;
			}
		}
		ExchangeRatePlugin plugin = new ExchangeRatePlugin(model);
		plugin.setView(view);
		proxy.registerPlugin(plugin);
	}

	/**
	 * Sends the rate scales of the changed rows of a grid with exchange-rate columns.
	 */
	static class ExchangeRatePlugin extends AbstractFormPlugin {
		private final IDataModel model;

		ExchangeRatePlugin(IDataModel model) {
			this.model = model;
		}

		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			// The changed property's entity names the grid; header fields and entries that are not
			// grids return here.
			Control control = getView().getControl(e.getProperty().getParent().getName());
			if (!(control instanceof EntryGrid)) {
				return;
			}
			EntryGrid grid = (EntryGrid) control;
			for (ChangeData change : e.getChangeSet()) {
				Map<String, Object> props = new HashMap<>();
				for (Control ctl : grid.getControls()) {
					if (ctl instanceof ExchangeRateEdit) {
						int scale = ((ExchangeRateProp) ((ExchangeRateEdit) ctl).getProperty()).getEnsureScale(model,
								change.getDataEntity());
						props.put(ctl.getKey(), Collections.singletonMap("ssc", scale));
					}
				}
				// No exchange-rate column in the grid. That holds for every change, so the loop
				// ends here.
				if (props.isEmpty()) {
					return;
				}
				int rowIndex = change.getRowIndex();
				// With 20 rows a page on page 3, model row 45 becomes client row 45 - 20*2 = 5.
				if (grid.isNeedPaged()) {
					// the client counts the rows of the page it shows
					rowIndex -= grid.getEntryState().getPageRows() * (grid.getEntryState().getCurrentPageIndex() - 1);
				}
				grid.setCustomProperties(grid.getKey(), rowIndex, props);
			}
		}
	}
}
