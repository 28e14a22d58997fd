// Stand-in for the framework's configuration parameter annotation: a field that `change` sets.
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParameter {

    String name() default "";

    String category() default "";

    boolean isFinal() default false;

    String description() default "";

    int maxLength() default 0;
}
