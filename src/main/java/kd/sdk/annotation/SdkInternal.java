package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that is for the platform itself, not for the SDK.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
