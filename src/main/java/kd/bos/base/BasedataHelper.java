/*
 * Turns basedata controller class names into new instances by reflection, keeping the given order.
 */
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Helpers of basedata types.
 */
public class BasedataHelper {

	/**
	 * New instances of the controller classes, in their order.
	 */
	public static List<IBasedataController> createPlugin(List<String> classNames) {
		List<IBasedataController> controllers = new ArrayList<>();
		// A null list gives an empty list rather than null.
		if (classNames == null) {
			return controllers;
		}
		for (String className : classNames) {
			try {
				controllers.add((IBasedataController) Class.forName(className).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | ClassCastException e) {
				// A missing class, an unusable no-argument constructor or a class that is not an
				// IBasedataController aborts the whole list with a KDException naming the class.
				throw new KDException(e, BosErrorCode.bOS, "cannot create basedata controller " + className + ": " + e);
			}
		}
		return controllers;
	}
}
