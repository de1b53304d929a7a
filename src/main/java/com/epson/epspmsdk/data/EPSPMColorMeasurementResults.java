/*
 * Wraps an array of result records that stays null until init, which builds nums fresh
 * pre-allocated records and replaces any earlier array.
 */
package com.epson.epspmsdk.data;

public class EPSPMColorMeasurementResults {
    public EPSPMColorMeasurementResult [] results;

    public void init(int nums) {
        results = new EPSPMColorMeasurementResult[nums];
        for (int i = 0 ; i < results.length ; i++ ) {
            results[i] = new EPSPMColorMeasurementResult();
        }
    }
}
