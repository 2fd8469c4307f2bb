package kd.bos.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that script plugins may use; name is the name scripts know it by (blank: the class name).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KSObject {
	/**
	 * Blank by default, meaning scripts use the class name.
	 */
	String name() default "";
}
