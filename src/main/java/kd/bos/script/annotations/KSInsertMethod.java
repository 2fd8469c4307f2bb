package kd.bos.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a plugin event method that a script plugin may implement in place of the Java one.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KSInsertMethod {
}
