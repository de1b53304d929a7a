/*
 * Plain holder that EpspmSdk.EPSPM_GetStatus passes to native GetStatus; only errorStatus is a
 * long.
 */
package com.epson.epspmsdk.data;

public class EPSPMStatus {

        public int   shutterStatus;
        public int    calibrationStatus;
        public long errorStatus;
        public int   buttery;
        public int   deviceStatus;
        public int   chargingStatus;

    public EPSPMStatus(){}

}
