/*
 * Source-only annotation that gives a command class a name, a numeric id and an optional list of
 * parameter declarations.
 */
package com.dortarix.staging_command_annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Command annotation
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface CommandType {
    String name();

    int id();

    ParameterType[] parameter() default {};
}
