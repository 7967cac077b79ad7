// Stand-in for xUtils 2 DbUtils annotations (not served by any registry): marks the primary key
// field; a long or int key is INTEGER PRIMARY KEY AUTOINCREMENT. The field is stored even if it is
// transient.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
