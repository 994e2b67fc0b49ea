/*
 * Tags a class as a command with an id, a name and optional parameters, kept at runtime for
 * reflection.
 */
package com.dortarix.staging.data.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CommandType {
    int id();

    String name();

    // define parameters of command
    ParameterType[] parameter() default {};
}
