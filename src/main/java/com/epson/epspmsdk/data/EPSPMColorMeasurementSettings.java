/*
 * Gathers every input of EpspmSdk.EPSPM_SetColorMeasurementMode, which passes each field to native
 * code in a fixed order; all numbers start at zero.
 */
package com.epson.epspmsdk.data;

public class EPSPMColorMeasurementSettings {
    public int measurementMethod;
    public int saveResult;

    public int   mFactor;
    public int   lightSource;
    public int   viewingAngle;

    public int  colorDiffFormula;
    public double colorDiffThreshold;

    public int   groupNo;

    public int patchNum;
    public int startPatchNo;
    public int patchBorder;

    public double labs[];

    public int lineNo;

    public EPSPMColorMeasurementSettings(){
        measurementMethod = 0;
        saveResult = 0;

        mFactor = 0;
        lightSource = 0;
        viewingAngle = 0;

        colorDiffFormula = 0;

        colorDiffThreshold = 0.0;

        groupNo = 0;

        patchNum = 0;
        startPatchNo = 0;
        patchBorder = 0;

        // Holds 72 entries unless it is replaced; the native call receives this array reference
        // itself.
        labs = new double[72];
        for (int i = 0 ; i < labs.length ; i++ ) {
           labs[i] = 0.0;
        }

        lineNo = 0;

    }
};
