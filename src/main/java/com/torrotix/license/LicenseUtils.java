package com.torrotix.license;

import org.apache.commons.codec.binary.Base64;

/**
 * Class for utilities pertaining to License.
 */
public class LicenseUtils {

	/**
	 * Created eagerly. The class holds no state, so the one instance can be shared freely.
	 */
	private static LicenseUtils instance = new LicenseUtils();
	
	/**
	 * Singleton accessor.
	 */
	public static LicenseUtils getInstance() {
		return instance;
	}
	
	/**
	 * Default constructor.
	 */
	private LicenseUtils() {
	}
	
	/**
	 * Constructs a String of the form "name=value".
	 */
	public String makePropertyNameValueString(String name, String value) {
		return name + "=" + value;
	}
	
	/**
	 * Constructs a String of the form "name=value" directly followed by
	 * the length of the name=value pair.
	 */
	public String makePropertyNameValueString(LicenseProperty property) {
		String result = makePropertyNameValueString(property.name, property.value);
		// For example, name "a" and value "b" give "a=b", length 3, so the result is "a=b3".
		result = result + result.length();
		return result;
	}
	
	/**
	 * Create a BASE 64 encoded value of a byte array.
	 */
	public String bytes2hexString(byte[] bytes) {
		// The output is Base64 text, which LicenseReaderImplFlatFile decodes with hexString2bytes.
		return new String(Base64.encodeBase64(bytes));
	}
	
	/**
	 * Create a byte array from a BASE 64 encoded value.
	 */
	public byte[] hexString2bytes(String hexString) {
		return Base64.decodeBase64(hexString.getBytes());
	}
	
	/**
	 * @return The default key type. 
	 */
	public String getDefaultKeyType() {
		return "DSA";
	}

	/**
	 * @return The default encryption algorithm for signatures. 
	 */
	public String getDefaultEncryptionType() {
		// Must pair with the key type: the SHA1withDSA signature needs a DSA key.
		return "SHA1withDSA";
	}
}
