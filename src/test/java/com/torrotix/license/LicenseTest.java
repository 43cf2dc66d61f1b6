/*
 * Round-trips licenses through maker, validator, flat-file writer and reader, all under one shared
 * DSA key pair, and checks how a license answers queries about its properties. A second key pair
 * is used only as the wrong public key, to prove that a license signed with the first pair is
 * rejected. The helpers chain together: makeLicense signs four properties, write turns the license
 * into flat-file text, and read or assertRejected parse that text back with a chosen pair's public
 * key.
 */
package com.torrotix.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Makes, writes, reads and queries licenses in code, as a vendor's tool and a licensed application do.
 */
public class LicenseTest {

	private static KeyPair keyPair;
	private static KeyPair otherKeyPair;
	
	/**
	 * Runs once per class, so every test shares the same two 1024-bit DSA pairs; this is why the
	 * key fields are static.
	 */
	@BeforeClass
	public static void generateKeys() throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
		keyGen.initialize(1024);
		keyPair = keyGen.genKeyPair();
		otherKeyPair = keyGen.genKeyPair();
	}
	
	@Test
	public void makerSignsWhatValidatorAccepts() throws Exception {
		LicenseMaker maker = new LicenseMaker(keyPair.getPrivate());
		maker.addProperty("customer", "ACME Corp");
		License license = maker.makeLicense();
		
		// This maker takes the encoded private key as a stream, followed by the signature
		// algorithm and then the key algorithm.
		maker = new LicenseMaker(new ByteArrayInputStream(keyPair.getPrivate().getEncoded()), "SHA256withDSA", "DSA");
		maker.addProperty("customer", "ACME Corp");
		License sha256License = maker.makeLicense();
		
		LicenseValidator validator = new LicenseValidator(keyPair.getPublic());
		validator.addProperty("customer", new String[] {"ACME Corp"});
		validator.setSignature(license.getSignature());
		assertArrayEquals(new String[] {"ACME Corp"}, validator.validateLicense().getPropertyValueArray("customer"));
		
		// Validation must name the same SHA256withDSA algorithm that signed sha256License.
		validator = new LicenseValidator(keyPair.getPublic(), "SHA256withDSA");
		validator.addProperty("customer", "ACME Corp");
		validator.setSignature(sha256License.getSignature());
		validator.validateLicense();
	}
	
	@Test
	public void makerErrorsAreReported() throws Exception {
		try {
			new LicenseMaker(new ByteArrayInputStream("not a key".getBytes()), "SHA1withDSA", "DSA");
			fail("a stream without a key made a LicenseMaker");
		} catch (IOException expected) {
			// Only the prefix is checked, so the detail appended after it is free to vary.
			assertTrue(expected.getMessage().startsWith("Error reading key from input stream: "));
		}
		try {
			// The unknown algorithm may fail in the constructor or in makeLicense; either way it
			// must be a LicenseCreationException.
			new LicenseMaker(keyPair.getPrivate(), "NoSuchAlgorithm").makeLicense();
			fail("an unknown encryption type made a license");
		} catch (LicenseCreationException expected) {
		}
	}
	
	@Test
	public void generateLicenseValidatesWithPublicKey() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("customer", "ACME Corp");
		properties.setProperty("product", "Widget");
		
		// The last argument is a public key stream that generateLicense uses to validate the
		// license it has just signed.
		License license = LicenseMaker.generateLicense(privateKeyIn(), "DSA", "SHA1withDSA", properties,
				new ByteArrayInputStream(keyPair.getPublic().getEncoded()));
		assertArrayEquals(new String[] {"ACME Corp"}, license.getPropertyValueArray("customer"));
		assertArrayEquals(new String[] {"Widget"}, license.getPropertyValueArray("product"));
		
		try {
			LicenseMaker.generateLicense(privateKeyIn(), "DSA", "SHA1withDSA", properties,
					new ByteArrayInputStream(otherKeyPair.getPublic().getEncoded()));
			fail("license validated with another key pair's public key");
		} catch (LicenseValidationException expected) {
			assertEquals("License is not valid.", expected.getMessage());
		}
	}
	
	@Test
	public void writerWritesPropertiesInOrderThenWrappedSignature() throws Exception {
		License license = makeLicense();
		// Splitting on an optional \r keeps the test independent of the writer's line separator.
		String[] lines = write(license).split("\r?\n");
		
		// Properties come out in the order they were added, with the two feature entries kept
		// apart, followed by the signature marker.
		assertArrayEquals(new String[] {"customer=ACME Corp", "feature=export", "product=Widget", "feature=import", "--signature--"},
				Arrays.copyOf(lines, 5));
		StringBuffer signature = new StringBuffer();
		// Every remaining line is a slice of the hex signature no wider than WIDTH; joined and
		// decoded, the slices must give back the signature bytes.
		for (int i = 5; i < lines.length; i++) {
			assertTrue(lines[i].length() <= LicenseWriterImplFlatFile.WIDTH);
			signature.append(lines[i]);
		}
		// Five header lines plus at least two signature lines prove that the hex was actually
		// wrapped.
		assertTrue(lines.length > 6);
		assertArrayEquals(license.getSignature(), LicenseUtils.getInstance().hexString2bytes(signature.toString()));
	}
	
	@Test
	public void readerReturnsWrittenLicense() throws Exception {
		License license = read(write(makeLicense()), keyPair);
		// Four properties come back, so a repeated name is not collapsed during the round trip.
		assertEquals(4, license.getAllProperties().length);
		assertArrayEquals(new String[] {"export", "import"}, license.getPropertyValueArray("feature"));
	}
	
	@Test
	public void readerRejectsChangedLicenseOrOtherKey() throws Exception {
		String text = write(makeLicense());
		// One change edits a value and one edits a name; each must break the signature.
		String[] changes = {
				text.replace("product=Widget", "product=Gadget"),
				text.replace("product=Widget", "products=Widget"),
		};
		for (int i = 0; i < changes.length; i++) {
			assertRejected(changes[i], keyPair);
		}
		assertRejected(text, otherKeyPair);
	}
	
	@Test
	public void licenseQueriesGroupRepeatedNames() throws Exception {
		License license = makeLicense();
		
		// Each name appears once, even though feature was added twice.
		assertArrayEquals(new String[] {"customer", "feature", "product"}, license.getPropertyNameArray());
		assertArrayEquals(new String[] {"export", "import"}, license.getPropertyValueArray("feature"));
		// An unknown name yields an empty array, not null.
		assertArrayEquals(new String[0], license.getPropertyValueArray("unknown"));
		
		LicenseProperty[] properties = license.getAllProperties();
		// getAllProperties keeps insertion order: index 2 is product, and index 3 is the second
		// feature entry.
		assertEquals("product", properties[2].name);
		assertEquals("import", properties[3].value);
		
		// Unlike getAllProperties, toString groups the feature values together and ends each line
		// with the platform separator.
		String separator = System.getProperty("line.separator");
		assertEquals("customer=ACME Corp" + separator + "feature=export" + separator + "feature=import" + separator
				+ "product=Widget" + separator, license.toString());
	}
	
	/**
	 * Adding feature twice with product between the two entries lets the tests tell insertion
	 * order apart from grouping by name.
	 */
	private static License makeLicense() throws Exception {
		LicenseMaker maker = new LicenseMaker(keyPair.getPrivate());
		maker.addProperty("customer", "ACME Corp");
		maker.addProperty("feature", "export");
		maker.addProperty("product", "Widget");
		maker.addProperty("feature", "import");
		return maker.makeLicense();
	}
	
	/**
	 * Returns a new stream on each call because reading a key consumes it.
	 */
	private static ByteArrayInputStream privateKeyIn() {
		return new ByteArrayInputStream(keyPair.getPrivate().getEncoded());
	}
	
	private static String write(License license) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LicenseWriterImplFlatFile(license).writeLicense(out);
		return out.toString();
	}
	
	private static License read(String text, KeyPair pair) throws Exception {
		return new LicenseReaderImplFlatFile(pair.getPublic()).readLicense(new ByteArrayInputStream(text.getBytes()));
	}
	
	private static void assertRejected(String text, KeyPair pair) throws Exception {
		try {
			read(text, pair);
			fail("changed license was accepted:\n" + text);
		} catch (LicenseValidationException expected) {
			// The exact message is required, so a failure of some other kind does not pass as a
			// rejection.
			assertEquals("License is not valid.", expected.getMessage());
		}
	}
}
