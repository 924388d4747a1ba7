package com.valdaria.weme.util;

import java.util.Random;

public class NumberUtil {
    /**
     * 런타임 중에 생성된 Random 값을 넘겨준다.
     * 
     * @return long 값
     */
    public static long getTransactionId() {
        // Seeding from the clock means two calls in the same millisecond return the same value.
        Random random = new Random(System.currentTimeMillis());
        return random.nextLong();
    }
}
