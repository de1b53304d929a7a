/*
 * Holds one measurement result record: its time, patch and group numbers, conditions and values.
 * The constructor pre-allocates the nested time object and fixed arrays so that every field can be
 * filled in place.
 */
package com.epson.epspmsdk.data;

public class EPSPMColorMeasurementResult {

            public EPSPMDateTimeInfo dateTime;

        public int patchNo;

        public int gettingResult;
        public int inspectionNo;

        public int groupId;
        public int mFactor;
        public int lightSource;
        public int viewAngle;

                public double[] result;

                public byte[] identifier;

                public int colorDiffFormula;

                    public int upperValue;
                    public int lowerValue;

    public EPSPMColorMeasurementResult(){
            dateTime = new EPSPMDateTimeInfo();
            // Always 31 entries after construction.
            result = new double[31];
            identifier = new byte[4];
    }
}
