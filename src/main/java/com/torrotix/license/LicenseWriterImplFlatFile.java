package com.torrotix.license;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * LicenseWriterImplFlatFile is a class that writes out the <code>License</code> to a simple properties format and signature format. 
 * In the simple properties format, each line contains the name=value pair, in the order that LicenseMaker.addProperty was called.  
 * At the end of the name=value pairs section, is the following signature section containing the BASE 64 encoded signature.  
 * Each signature line is limited to 50 characters in length. 
 */
public class LicenseWriterImplFlatFile implements LicenseWriter {

	public static final int WIDTH = 50;
	
	private License license = null;
	
	public LicenseWriterImplFlatFile(License license) {
		if (license == null) {
			throw new IllegalArgumentException("License required for LicenseWriterImplFlatFile");
		}
		this.license = license;
	}
	
	/**
	 * Writes the <code>License</code> to an OutputStream.
	 */
	public void writeLicense(OutputStream os)
	throws IOException {
		// The PrintWriter is flushed but not closed, so the caller still owns and closes the
		// stream.
		writeLicense(new PrintWriter(os));
	}
	
	/**
	 * Writes the <code>License</code> to a PrintWriter.
	 */
	public void writeLicense(PrintWriter writer)
	throws IOException {
		LicenseProperty[] propertyArray = license.getAllProperties();
		for (int i = 0; i < propertyArray.length; i++) {
			// Only name=value is written. The length suffix exists only in the signed bytes and is
			// recomputed on reading.
			writer.println(LicenseUtils.getInstance().makePropertyNameValueString(propertyArray[i].name, propertyArray[i].value));
		}
		
		writer.println("--signature--");
		String signatureString = LicenseUtils.getInstance().bytes2hexString(license.getSignature());
		int length = signatureString.length();
		while (length > 0) {
			// A 64-character signature string prints as lines of 50 and 14 characters. An empty
			// one writes just the marker.
			int count = WIDTH > length ? length : WIDTH;
			writer.println(signatureString.substring(0,count));
			signatureString = signatureString.substring(count);
			length = signatureString.length();
		}
		
		// PrintWriter buffers its output, so without this flush nothing may reach the stream
		// before the caller closes it.
		writer.flush();
	}
	
}
