// Stand-in for the host platform's serialization annotation: marks a getter as a simple property
// (optionally the primary key) of a serialized data class.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
    boolean isPrimaryKey() default false;
}
