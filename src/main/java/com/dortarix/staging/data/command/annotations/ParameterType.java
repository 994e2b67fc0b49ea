/*
 * Describes one command parameter by its name, default value and flags; the compiler discards it
 * after source processing.
 */
package com.dortarix.staging.data.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface ParameterType {
    String name();

    String defaultValue();

    int flags() default 0;
}
