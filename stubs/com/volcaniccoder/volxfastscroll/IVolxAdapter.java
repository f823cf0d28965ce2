// Stand-in for the VolxFastScroll library (com.volcaniccoder.volxfastscroll.IVolxAdapter): the interface an
// adapter implements so a fast scroller can read one model object per row; only what the app uses.
package com.volcaniccoder.volxfastscroll;

import java.util.List;

public interface IVolxAdapter {
    /** One model per adapter row; the field marked with {@link ValueArea} names the row's section. */
    List<Object> getList();
}
