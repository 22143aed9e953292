/*
 * Response for one income or payout record, whose getTypeName turns the numeric type code into a
 * label.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

/**
 * 收支信息
 */
public class Income extends Response {

    public static final int TYPE_TYT = 2;//余额提现
    public static final int TYPE_EARNEST = 1;//佣金返还
    public static final int TYPE_CANCELANDBACK = 11;//退款
    public static final int TYPE_WITHDRAWFAIL = 21;//提现失败

    public int type;
    /**
     * Kept apart from getTypeName, which builds its label from type alone.
     */
    public String typename;
    public Integer income;
    public int cash;
    public String createtime;


    /**
     * 获取type 所对应的 收支类型的名称
     */
    public String getTypeName() {
        // Any type other than the four constants, e.g. 3, gives an empty string.
        String name = "";
        switch (type) {
            case TYPE_TYT:
                name = "余额提现";
                break;
            case TYPE_EARNEST:
                name = "佣金返还";
                break;
            case TYPE_CANCELANDBACK:
                name = "退款";
                break;
            case TYPE_WITHDRAWFAIL:
                name = "提现失败";
                break;
        }
        return name;
    }

}
