package com.valdaria.weme.util;

import java.util.Random;

public class NumberUtil {
    /**
     * 런타임 중에 생성된 Random 값을 넘겨준다.
     * 
     * @return long 값
     */
    public static long getTransactionId() {
        // Left unseeded, each Random gets its own seed, so two calls in the same millisecond
        // still differ.
        Random random = new Random();
        return random.nextLong();
    }
}
