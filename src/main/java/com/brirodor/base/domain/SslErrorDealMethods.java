package com.brirodor.base.domain;

/**
 * How an SSL error is handled; the chosen value selects the behaviour.
 */
public enum SslErrorDealMethods {
    /**
     * 啥都不干
     */
    NoOp,
    /**
     * 信任所有证书
     */
    TrustAll,
    /**
     * 使用本地 CA 证书处理错误。
     */
    UseLocalCa
}
