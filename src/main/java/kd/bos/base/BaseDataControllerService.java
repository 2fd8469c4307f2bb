package kd.bos.base;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.events.AddFuzzySearchEvent;

/**
 * The service a basedata's app offers to fields of other apps, called by name through
 * DispatchService.
 */
public class BaseDataControllerService {

	/**
	 * The extra fuzzy-search columns of the basedata, as added by its controllers.
	 */
	public AddFuzzySearchEvent addFuzzySearchField(String entityNumber) {
		// The entity must be a basedata type, or the cast throws.
		BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
		AddFuzzySearchEvent event = new AddFuzzySearchEvent(entityNumber);
		// Controllers run in their listed order and all add to one event. With no controllers, the
		// event comes back unchanged.
		for (IBasedataController controller : BasedataHelper.createPlugin(type.getBasedataControllersProp())) {
			controller.addFuzzySearchField(event);
		}
		return event;
	}
}
