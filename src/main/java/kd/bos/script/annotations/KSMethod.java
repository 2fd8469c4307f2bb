package kd.bos.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that script plugins may call.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KSMethod {
}
