package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a complex (nested object) property of a metadata object, under the given name
 * or else the getter's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ComplexPropertyAttribute {
	/**
	 * Kept at run time so that metadata can be read by reflection.
	 */
	String name() default "";
}
