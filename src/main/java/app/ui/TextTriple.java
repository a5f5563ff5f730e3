/*
 * Serializable holder for three strings that each default to empty; the three-argument constructor
 * stores its values as given, including nulls.
 */
package app.ui;

import java.io.Serializable;

public class TextTriple implements Serializable
{
    public String first = "";
    public String second = "";
    public String third = "";

    public TextTriple() { }

    public TextTriple(String firstValue, String secondValue, String thirdValue){
        first = firstValue;
        second = secondValue;
        third = thirdValue;
    }
}
