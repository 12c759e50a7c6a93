/*
 * Turns int arrays of character codes into the second key fragments that Constants3 appends; the
 * first fragment is reversed through Demix before conversion.
 */
package com.zaltarix.takara;

public class Constants2 {

    public static String returnStringNoEnc(int[] theArray)
    {
        String returnString = "";
        for (int i=0;i<theArray.length;i++)
        {
            // Each int becomes one char, in array order.
            returnString += (char)theArray[i];
        }
        return returnString;
    }
    public static final String getKey1part2()
    {

        return returnStringNoEnc(Demix.demix1(new int[]{'P','L','A','C','E','H','O','L','D','E','R','_','1'}));


    }
    public static final String getKey2part2()
    {
        return returnStringNoEnc(new int[]{'P','L','A','C','E','H','O','L','D','E','R','_','2'});
    }
}
