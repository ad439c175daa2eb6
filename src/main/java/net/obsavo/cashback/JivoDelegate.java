/*
 * Callback contract for receiving a named event with its string data.
 */
package net.obsavo.cashback;

public interface JivoDelegate {
    public void onEvent(String name, String data) ;
}
