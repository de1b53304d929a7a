/*
 * Describes one measurement group with its name, Lab values and measurement conditions. The
 * constructor sets every number to zero and groupName to an empty string.
 */
package com.epson.epspmsdk.data;

public class EPSPMMeasurementGroup {
        public int   groupId;
        public int   hardwareId;
        public String   groupName;
        public int   labsNum;
        public double[]   labs;
        public int   slotNo;
        public int   groupNameLength;
        public int   patchBorder;
        public int   mFactor;
        public int   lightSource;
        public int   viewingAngle;
        public int   colorDiffFormula;
        public double colorDiffThreshold;
        public int   groupControl;

    public EPSPMMeasurementGroup() {
        groupId = 0;
        hardwareId = 0;
        groupName = "";
        // labsNum starts at 0 and is not tied to labs.length, which is 240 after construction; the
        // two can differ.
        labsNum = 0;
        labs = new double[240];

        slotNo = 0;
        groupNameLength = 0;
        patchBorder = 0;
        mFactor = 0;
        lightSource = 0;
        viewingAngle = 0;
        colorDiffFormula = 0;
        colorDiffThreshold = 0.0;
        groupControl = 0;
    }
}
