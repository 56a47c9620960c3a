/*
 * Returns ids made of the current epoch milliseconds, an underscore and a per-process call
 * counter.
 */
package app.telribex;

/**
 * 流水号生成器
 * */
public abstract class IdGenerator {
    private static int counter = 0;

    public static String nextId() {
        counter ++;
        return System.currentTimeMillis() + "_" + counter;
    }
}
