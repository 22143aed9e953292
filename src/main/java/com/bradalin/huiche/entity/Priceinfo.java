package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

/**
 * 报价信息
 */
public class Priceinfo extends Response {
    public int iid;
    public String inslogo;
    public String insname;
    public int mprice;
    public int userprice;
    public String createtime;
    public int aqid;


}
