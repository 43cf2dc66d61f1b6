package com.torrotix.license;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

/** 
 * Class that handles validating licenses.
 */
public class LicenseValidator {

	/**
	 * The order of this list must equal the order the LicenseMaker signed in, because each entry
	 * feeds the verifier in turn.
	 */
	private List propertyList = new ArrayList();
	private PublicKey publicKey = null;
	private String encryptionType;
	private byte[] signatureBytes = null;
	
	/**
	 * 
	 * @param publicKey The PublicKey used to verify signature of subscription.
	 */
	public LicenseValidator(PublicKey publicKey) {
		this(publicKey, LicenseUtils.getInstance().getDefaultEncryptionType());
	}
	
	/**
	 * 
	 * @param publicKey The publicKey to be used to validate the signature of the subscription.
	 * @param encryptionType The encryptionType to be used to validate the signature of the subscription.
	 */
	public LicenseValidator(PublicKey publicKey, String encryptionType) {
		if (publicKey == null) {
			throw new IllegalArgumentException("Public Key required for LicenseValidator");
		}
		if (encryptionType == null) {
			throw new IllegalArgumentException("Encryption Type required for LicenseValidator");
		}
		this.publicKey = publicKey;
		this.encryptionType = encryptionType;
	}
	
	/**
	 * Sets the signature that will be used to do the validation. 
	 * @param signatureBytes The bytes of the signature to be validated
	 */
	public void setSignature(byte[] signatureBytes) {
		this.signatureBytes = signatureBytes;
	}
	
	/**
	 * Add a name=value pair to the properties to be validated.
	 * 
	 * @param name The name of the property to be added 
	 * @param value The value of the property to be added
	 */
	public void addProperty(String name, String value) {
		propertyList.add(new LicenseProperty(name,value));
	}
	
	/** 
	 * Add a name=value pair to the properties to be validated. 
	 * @param name The name of the property to be added
	 * @param value The values of the property to be added
	 */
	public void addProperty(String name, String[] value) {
		// Each array element becomes a separate property, in array order. An empty array adds
		// nothing.
		for (int i = 0; i < value.length; i++) {
			propertyList.add(new LicenseProperty(name, value[i]));
		}
	}
	
	/**
	 * Validates whether this subscription is valid or not
	 * 
	 * @return The validated License or throws a LicenseValidationException if the license is not valid.
	 * @throws LicenseValidationException 
	 */
	public License validateLicense() throws LicenseValidationException {
		License result = null;
		boolean isValid = false;
		Signature signature = null;
			
		try {
			// A fresh Signature per call means validateLicense can be repeated after more
			// properties or a new signature are set.
			signature = Signature.getInstance(encryptionType);
			signature.initVerify(publicKey);
			
			LicenseProperty property = null;
			for (int i = 0; i < propertyList.size(); i++) {
				property = (LicenseProperty) propertyList.get(i);
				// This must match LicenseMaker.makeLicense byte for byte: same name=value+length
				// string, same order, same platform charset.
				signature.update(LicenseUtils.getInstance().makePropertyNameValueString(property).getBytes());
			}
			
			// A mismatched or altered property, a changed order, or a different signature all make
			// this false.
			isValid = signature.verify(signatureBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseValidationException(e);
		} catch (InvalidKeyException e) {
			throw new LicenseValidationException(e);
		} catch (SignatureException e) {
			throw new LicenseValidationException(e);
		}
		
		// Invalid licenses always raise an exception. The method never returns null.
		if (isValid) {
			// The returned License shares this validator's list, so properties added later also
			// appear in it.
			result = new License(propertyList, signatureBytes);
		} else {
			throw new LicenseValidationException("License is not valid.");
		}
		
		return result;
	}
	
	/**
	 * Returns a String for all properties part of this license (in order of input).
	 * Each property is written as its <code>PropertyNameValueString</code> (Name=Value followed by its length),
	 * with one property on each line.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < propertyList.size(); i++) {
			LicenseProperty property = (LicenseProperty) propertyList.get(i);
			buf.append(LicenseUtils.getInstance().makePropertyNameValueString(property));
			buf.append(System.getProperty("line.separator"));
		}
		return buf.toString();
	}
}
