/*
 * Single-method callback that hands a true or false outcome back to its caller.
 */
package kr.co.tordetor.hellolms.common;

public interface BooleanCallback {
    public void callback(boolean result);
}
