package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Handed to the basedata controllers of a basedata type when a field looks that basedata up; the
 * controllers add the filters that restrict what may be chosen.
 */
public class BaseDataCustomControllerEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Final, as is the source kind. A controller may still change the parameter itself, but not
	 * swap it.
	 */
	private final ListShowParameter listShowParameter;
	private final BasedataControllerSourceEnum sourceEnum;
	/**
	 * Created empty with the event and never replaced, so the filters of every controller add up.
	 */
	private final List<QFilter> qfilters = new ArrayList<>();

	public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter,
			BasedataControllerSourceEnum sourceEnum) {
		super(source);
		this.listShowParameter = listShowParameter;
		this.sourceEnum = sourceEnum;
	}

	/**
	 * The list parameter of the lookup.
	 */
	public ListShowParameter getListShowParameter() {
		return listShowParameter;
	}

	public BasedataControllerSourceEnum getSourceEnum() {
		return sourceEnum;
	}

	/**
	 * The filters to add; never null, controllers add to it.
	 */
	public List<QFilter> getQfilters() {
		return qfilters;
	}
}
