/*
 * Stand-in for RongCloud IM's MessageTag (the IM SDK ships as AAR + native libraries, no jar that
 * runs on the JVM): the annotation that names a message type and says whether it is stored/counted.
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** 不存储、不计数 */
    int NONE = 0;
    /** 存入会话历史 */
    int ISPERSISTED = 1;
    /** 计入未读数 */
    int ISCOUNTED = 2;

    int flag() default NONE;

    String value();
}
