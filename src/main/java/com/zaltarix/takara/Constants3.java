/*
 * Joins each first key fragment from Constants with the matching second fragment from Constants2.
 */
package com.zaltarix.takara;

public class Constants3 {
    public static final String getKey1()
    {
        return (Constants.getKey1()+Constants2.getKey1part2());
    }
    public static final String getKey2()
    {
        return (Constants.getKey2()+Constants2.getKey2part2());
    }
}
