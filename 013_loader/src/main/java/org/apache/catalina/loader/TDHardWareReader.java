/*
 * Reads disk and CPU serial numbers through native methods; the machine code is just the given
 * disk's serial, and main prints both values.
 */
package org.apache.catalina.loader;

public class TDHardWareReader {
	static {
		// Class initialization fails if this native library cannot be found.
		System.loadLibrary("TDHardWareReader");
	}

	public native static String getHardDiskSerialNumber(String letter);

	public native static String getCpuSerialNumber();

	public static String getMachineCode(String partInfo) {
        return getHardDiskSerialNumber(partInfo);
	}

	public static void main(String[] args) {

		String hardDiskSerial = TDHardWareReader.getHardDiskSerialNumber("D:\\");
		String cpuSerial = TDHardWareReader.getCpuSerialNumber();

		System.out.println("serialID = " + hardDiskSerial);
		System.out.println("CpuID = " + cpuSerial);
	}
}
