/*
 * Sorts CallHist entries newest first by comparing the right date to the left date.
 */
package com.lorvinor;

import java.util.Comparator;

public class CallHistComparator implements Comparator <CallHist>{

    @Override
    public int compare(CallHist lhs, CallHist rhs) {
        return rhs.getDatum().compareTo(lhs.getDatum());
    }
    

}
