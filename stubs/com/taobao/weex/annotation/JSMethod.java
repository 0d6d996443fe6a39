// Stand-in: Weex's mark of a script method.
package com.taobao.weex.annotation;

public @interface JSMethod {
    boolean uiThread() default true;
}
