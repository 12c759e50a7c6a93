/*
 * Reorders character-code arrays for Constants2.
 */
package com.zaltarix.takara;

public class Demix {
    // Reverses the array in place
    public static final int[] demix1(int[] theInt)
    {
        // Looping to half the length swaps each pair once; with an odd length the middle element
        // stays put.
        for(int k = 0; k < theInt.length/2; k++)
        {
            int temp = theInt[k];
            theInt[k] = theInt[theInt.length - (k+1)];
            theInt[theInt.length - (k+1)] = temp;

        }
        return theInt;
    }
}
