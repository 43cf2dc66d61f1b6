/*
 * Parses a license written as flat text. Each name=value line goes, in order, to a
 * LicenseValidator. A "--signature--" line ends that section, and every line after it is joined
 * and Base64-decoded into the signature. Validation then rebuilds the signed text from the
 * collected properties, so their order and exact text decide whether the check passes.
 */
package com.torrotix.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.PublicKey;

/**
 * LicenseReaderImplFlatFile reads a License from a properties file and validates its signature.
 */
public class LicenseReaderImplFlatFile implements LicenseReader {

	private PublicKey publicKey = null;
	private String encryptionType; 
	
	/**
	 * Creates a LicenseReaderImplFlatFile with the default encryption algorithm. 
	 */
	public LicenseReaderImplFlatFile(PublicKey publicKey) {
		this(publicKey, LicenseUtils.getInstance().getDefaultEncryptionType());
	}
	
	/**
	 * Creates a LicenseReaderImplFlatFile with the specified PublicKey and encryption algorithm.
	 */
	public LicenseReaderImplFlatFile(PublicKey publicKey, String encryptionType) {
		if (publicKey == null) {
			throw new IllegalArgumentException("Public Key required for LicenseReaderImplFlatFile");
		}
		if (encryptionType == null) {
			throw new IllegalArgumentException("Encryption Type required for LicenseReaderImplFlatFile");
		}
		this.publicKey = publicKey;
		this.encryptionType = encryptionType;
	}
	
	/**
	 * Reads in a License from an InputStream.
	 */
	public License readLicense(InputStream in) 
	throws LicenseValidationException, IOException {
		return readLicense(new LineNumberReader(new InputStreamReader(in)));   
	}
	
	/**
	 * Reads in a License from a LineNumberReader.
	 */
	public License readLicense(LineNumberReader reader) 
	throws LicenseValidationException, IOException {
		String signatureString = null;
		
		LicenseValidator validator = new LicenseValidator(this.publicKey, this.encryptionType);
		String line = null;
		String name = null;
		String value = null;
		while ((line = reader.readLine()) != null) {
			// The test is > 0, so lines without "=" and lines starting with "=" are skipped. Only
			// the first "=" splits the line, so "a=b=c" gives name "a" and value "b=c". Nothing is
			// trimmed, so spaces become part of the signed text.
			if (line.indexOf("=") > 0) {
				int index = line.indexOf("=");
				name = line.substring(0, index);
				value = line.substring(index + 1);
				
				validator.addProperty(name, value);
			} else if (line.startsWith("--signature--")) {
				signatureString = readSignature(reader);
				validator.setSignature(LicenseUtils.getInstance().hexString2bytes(signatureString));
				// readSignature has already used up the rest of the stream, so the loop ends here.
				break;
			}
		}
		
		// Throws LicenseValidationException if the signature does not match the collected
		// properties.
		return validator.validateLicense();
	}
	
	/**
	 * Joins the lines with no separator between them, which undoes the writer's 50-character line
	 * wrapping before decoding.
	 */
	protected String readSignature(LineNumberReader reader) 
	throws IOException {
		StringBuffer result = new StringBuffer();
		
		String line = null;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		
		return result.toString();
	}

}
