/*
 * Marks the enum field whose int is sent over the wire. The constant holding value() is the
 * fallback when no constant matches.
 */
package com.privonix.touch.android.api.anotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiIntValue
{
	int value() default Integer.MAX_VALUE;
}
