// Stand-in for the vendor thread-pool SDK (com.transsion.core.pool): a_2.b() hands out the shared pool.
package com.transsion.core.pool;

public class a_2 {
    private static final b_2 POOL = new b_2();

    public static b_2 b() {
        return POOL;
    }
}
