/*
 * A mutable pair of strings for the two lines of a list row; the no-argument constructor leaves
 * both null.
 */
package de.jalrebex.contatto.ui;

public class MyTwoLineItemData {
    public String text1;
    public String text2;

    public MyTwoLineItemData(String t1, String t2) {
        text1 = t1;
        text2 = t2;
    }

    public MyTwoLineItemData() { }
}
