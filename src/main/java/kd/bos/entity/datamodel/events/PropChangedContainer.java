package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds back the property-changed events of a model while suspended, and raises them on resume, one event per
 * property carrying all its changes, in the order the properties first changed. The model gets it from its
 * services and passes each event through raise.
 */
public class PropChangedContainer {
	private final Consumer<PropertyChangedArgs> fire;
	private final List<PropertyChangedArgs> held = new ArrayList<>();
	private boolean suspended;

	/**
	 * @param fire raises one event to the model's listeners
	 */
	public PropChangedContainer(Consumer<PropertyChangedArgs> fire) {
		this.fire = fire;
	}

	/** Raises the event now, or keeps it for resume while suspended. */
	public void raise(PropertyChangedArgs e) {
		if (suspended) {
			// Each held event keeps its own change set until resume merges them.
			held.add(e);
		} else {
			fire.accept(e);
		}
	}

	/**
	 * Calls do not nest: one resume ends any number of suspends.
	 */
	public void suspend() {
		suspended = true;
	}

	/** Ends the suspension and raises the events held meanwhile, merged by property. */
	public void resume() {
		// Cleared first, so an event a listener raises while the merged ones fire goes out at once
		// and is not held.
		suspended = false;
		// Insertion order keeps the order of first change: held A1, B1, A2 fire as A[A1, A2] and
		// then B[B1].
		Map<IDataEntityProperty, List<ChangeData>> changes = new LinkedHashMap<>();
		for (PropertyChangedArgs e : held) {
			changes.computeIfAbsent(e.getProperty(), p -> new ArrayList<>()).addAll(Arrays.asList(e.getChangeSet()));
		}
		// Emptied before firing, so the next suspension starts with nothing held.
		held.clear();
		changes.forEach((prop, set) -> fire.accept(new PropertyChangedArgs(prop, set.toArray(new ChangeData[0]))));
	}
}
