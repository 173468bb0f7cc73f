package com.quanovio.base.mq.bo;

import com.quanovio.base.common.bo.ReqInfoBO;

/**
 * Request base of interface projects; its operator is logged as provinceCode_staffId.
 */
public class ReqInfceBaseBO extends ReqInfoBO {

    /**
     * Its own fixed uid keeps this subclass's serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
