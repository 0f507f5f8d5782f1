/*
 * One page of MoBicycle results with its PageParam; both fields are exposed through getters only.
 */
package com.bellano.library.model.bicycle;

import com.bellano.library.model.PageParam;

import java.util.List;

public class MoBicyclePage {

    private PageParam pageParam;

    private List<MoBicycle> result;

    public PageParam getPageParam() {
        return pageParam;
    }

    public List<MoBicycle> getResult() {
        return result;
    }
}
