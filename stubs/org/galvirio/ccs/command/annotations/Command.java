// Stand-in for the framework's command annotation: marks a method the shell can run.
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        ACTION, QUERY
    }

    String name() default "";

    String description();

    CommandType type() default CommandType.ACTION;

    int timeout() default 0;

    boolean autoAck() default true;
}
