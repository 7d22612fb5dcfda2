/*
 * Picks a random int in the half-open range from minInclusive to maxExclusive.
 */
package com.brirodor.smslater.utils;

import java.util.Random;

public class RandomUtils {
    private final static Random random = new Random();
    public static int randomInRange(int minInclusive, int maxExclusive) {
        // For example, (5, 8) gives 5, 6 or 7. Equal bounds return that bound, and a max below min
        // makes nextInt throw.
        if (minInclusive == maxExclusive) {
            return minInclusive;
        }
        int ran = random.nextInt(maxExclusive - minInclusive);  // 随机后下界依然从 0 开始，所以这里需要把 minInclusive 加回来
        ran = minInclusive + ran;
        return ran;
    }

}
