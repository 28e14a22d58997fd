// Stand-in for the framework's lookup annotation: a field the host fills from the component tree.
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    enum Strategy {
        TREE, TOP
    }

    Strategy strategy();
}
