package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a collection property of a metadata object, whose items are of the given type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {
	/**
	 * Kept at run time so that metadata can be read by reflection.
	 */
	String name() default "";

	/**
	 * Object.class when no item type is given.
	 */
	Class<?> collectionItemPropertyType() default Object.class;
}
