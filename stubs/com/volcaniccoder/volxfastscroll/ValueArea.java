// Stand-in for the VolxFastScroll library (com.volcaniccoder.volxfastscroll.ValueArea): marks the field of a
// row model whose value a fast scroller shows as the row's section; only what the app uses.
package com.volcaniccoder.volxfastscroll;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValueArea {
}
