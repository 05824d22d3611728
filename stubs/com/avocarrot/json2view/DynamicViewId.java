// Stand-in for the JSON-to-view library's holder annotation (the library is not served by any
// registry). A holder field marked with it receives the view whose JSON "id" equals id().
package com.avocarrot.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicViewId {
    /** The "id" string of a view in the JSON tree. */
    String id();
}
