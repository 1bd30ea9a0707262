// Stand-in for Realm Java's @PrimaryKey (io.realm.annotations.PrimaryKey), whose library loads
// only on devices: it marks the field; the in-memory Realm stand-in does not index by it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
