// Stand-in for React Native 0.32's ReactProp: see README.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    /**
     * React Native's defaults to its __default_type__ marker.
     */
    String customType() default "";

    int defaultInt() default 0;

    boolean defaultBoolean() default false;
}
