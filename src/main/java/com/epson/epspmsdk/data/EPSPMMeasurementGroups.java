/*
 * Wraps an array of groups that stays null until init builds num fresh, fully initialized groups.
 */
package com.epson.epspmsdk.data;

public class EPSPMMeasurementGroups {
    public EPSPMMeasurementGroup[] groups;

    public void init(int num) {
        groups = new EPSPMMeasurementGroup[num];
        for(int i = 0 ; i < groups.length ; ++i) {
            groups[i] = new EPSPMMeasurementGroup();
        }
    };

}
