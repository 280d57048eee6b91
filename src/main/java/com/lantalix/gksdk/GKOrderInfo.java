/*
 * A plain data holder for one order: public string fields and a subscription flag, with no
 * behavior.
 */
package com.lantalix.gksdk;

/**
 * A game order, handed to GKPayHandleActivity as JSON.
 */
public class GKOrderInfo {
    public String product_id;
    public String product_order_no;
    public String total;
    public String subject;
    public String game_area;
    public String game_level;
    public String game_role_id;
    public String game_role_name;
    public String quantity;
    public String desc;
    public String price;
    public String extras_params;
    public boolean is_subs;
}
