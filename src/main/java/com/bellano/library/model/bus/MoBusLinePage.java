/*
 * One page of MoBusLineInfo results with its PageParam; both fields are exposed through getters
 * only.
 */
package com.bellano.library.model.bus;

import com.bellano.library.model.PageParam;

import java.util.List;

public class MoBusLinePage {

    private PageParam pageParam;

    private List<MoBusLineInfo> result;

    public PageParam getPageParam() {
        return pageParam;
    }

    public List<MoBusLineInfo> getResult() {
        return result;
    }
}
