/*
 * Response for one insurer's price quote; isExpired measures the quote's age from createtime.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;
import com.bradalin.huiche.util.TimeUtil;

/**
 * 报价信息
 */
public class Priceinfo extends Response {
    public int iid;
    public String inslogo;
    public String insname;
    public int mprice;
    public int userprice;
    /**
     * Parsed with the pattern yyyy-MM-dd HH:mm:ss in isExpired.
     */
    public String createtime;
    public int aqid;

    /** A quote older than 48 hours (172800000 ms = 48 × 3600 × 1000) can no longer be paid. */
    public boolean isExpired() {
        return System.currentTimeMillis() - TimeUtil.getTimeMilles(createtime, "yyyy-MM-dd HH:mm:ss") > 172800000;
    }
}
