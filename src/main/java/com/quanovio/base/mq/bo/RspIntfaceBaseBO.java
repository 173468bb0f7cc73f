package com.quanovio.base.mq.bo;

import com.quanovio.base.common.bo.RspInfoBO;

/**
 * Response base of interface projects.
 */
public class RspIntfaceBaseBO extends RspInfoBO {

    /**
     * Its own fixed uid keeps this subclass's serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
