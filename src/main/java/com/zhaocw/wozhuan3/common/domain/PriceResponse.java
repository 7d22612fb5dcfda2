package com.zhaocw.wozhuan3.common.domain;

import java.util.Map;

/**
 * Prices by product key, and the order number to pay.
 */
public class PriceResponse {

    private Map<String, String> priceMap;
    private String orderNo;

    public Map<String, String> getPriceMap() {
        return priceMap;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
