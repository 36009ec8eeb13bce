/*
 * Marker annotation for methods, kept at runtime so reflection can find it; it has no members.
 */
package com.privonix.touch.android.adapters.viewHolders;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ViewHolderInstanceCreator {
}
