/*
 * Each test first runs the key generator in a fresh temporary folder, which leaves private.key and
 * public.key there for later runs to find by relative name. run starts a child JVM from this JVM's
 * java binary and classpath, puts stdout and stderr into one file, waits for the exit code and
 * saves the text in the output field. The tests then check exit codes, messages and the files left
 * in the folder, and read licenses back with the generated public key.
 */
package com.torrotix.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two command-line tools, KeyGenerationHelper and LicenseMaker, in a child JVM
 * inside a temporary working folder, since they call System.exit and write into the working folder.
 */
public class LicenseToolsTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so files never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private File dir;
	/**
	 * Overwritten on each run, so any assertion sees only the output of the most recent run.
	 */
	private String output;
	
	@Before
	public void setUp() throws Exception {
		dir = folder.getRoot();
		// Every test needs the key files, so setUp fails unless generation exits with 0.
		assertEquals(0, run("KeyGenerationHelper"));
	}
	
	@Test
	public void keyGenerationHelperWritesKeyPair() throws Exception {
		assertTrue(output.contains("Private key format: PKCS#8"));
		assertTrue(output.contains("Public key format: X.509"));
		KeyFactory factory = KeyFactory.getInstance("DSA");
		// Parsing both files proves that their contents match the PKCS#8 and X.509 formats named
		// in the output.
		factory.generatePrivate(new PKCS8EncodedKeySpec(read("private.key")));
		factory.generatePublic(new X509EncodedKeySpec(read("public.key")));
	}
	
	@Test
	public void licenseMakerSignsAndValidatesPropertiesFile() throws Exception {
		// Spaces around the key and value, a line with no pair and a repeated name: the assertions
		// below expect trimmed text, the bare line dropped and both feature values kept.
		write("license.properties", " customer = ACME Corp \nno pair here\nfeature=export\nfeature = import\n");
		// Passing -public makes the tool validate what it wrote, which is what the "validated"
		// message reports.
		assertEquals(0, run("LicenseMaker", "-key", "private.key", "-props", "license.properties",
				"-license", "license.lic", "-public", "public.key"));
		assertTrue(output.contains("License generated and validated in license.lic"));
		
		License license = readLicense("license.lic", LicenseUtils.getInstance().getDefaultEncryptionType());
		assertArrayEquals(new String[] {"customer", "feature"}, license.getPropertyNameArray());
		assertArrayEquals(new String[] {"ACME Corp"}, license.getPropertyValueArray("customer"));
		assertArrayEquals(new String[] {"export", "import"}, license.getPropertyValueArray("feature"));
	}
	
	@Test
	public void licenseMakerSignsWithTheEncryptionOption() throws Exception {
		write("license.properties", "customer=ACME Corp\n");
		assertEquals(0, run("LicenseMaker", "-key", "private.key", "-props", "license.properties",
				"-license", "license.lic", "-encryption", "SHA256withDSA"));
		// With no -public option there is no validation step and so no such message.
		assertFalse(output.contains("validated"));
		
		readLicense("license.lic", "SHA256withDSA");
		// Reading fails under a different algorithm, which shows that -encryption was actually
		// applied.
		try {
			readLicense("license.lic", "SHA1withDSA");
			throw new AssertionError("license signed with SHA256withDSA read as SHA1withDSA");
		} catch (LicenseValidationException expected) {
		}
	}
	
	@Test
	public void licenseMakerErrorPathsExitWithFailure() throws Exception {
		write("license.properties", "customer=ACME Corp\n");
		
		// Running with no arguments, or without -license, prints usage and exits with 1.
		assertEquals(1, run("LicenseMaker"));
		assertTrue(output.contains("LicenseMaker Usage:"));
		assertEquals(1, run("LicenseMaker", "-key", "private.key", "-props", "license.properties"));
		assertTrue(output.contains("LicenseMaker Usage:"));
		
		// Missing input files are reported by name before any signing is tried.
		assertEquals(1, run("LicenseMaker", "-key", "missing.key", "-props", "license.properties", "-license", "license.lic"));
		assertTrue(output.contains("Specified private key file does not exist or is not a file: missing.key"));
		assertEquals(1, run("LicenseMaker", "-key", "private.key", "-props", "missing.properties", "-license", "license.lic"));
		assertTrue(output.contains("Specified license properties file does not exist or is not a file: missing.properties"));
		
		// The properties file passed as the key cannot be read as one; the failure must not leave
		// a license file behind.
		assertEquals(1, run("LicenseMaker", "-key", "license.properties", "-props", "license.properties", "-license", "license.lic"));
		assertTrue(output.contains("Exception occurred while creating the license: "));
		assertFalse(new File(dir, "license.lic").exists());
	}
	
	private int run(String className, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Using the same java binary and classpath lets the child JVM load the classes under test.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("com.torrotix.license." + className);
		command.addAll(Arrays.asList(args));
		// Relative file names resolve inside the temporary folder; writing output to a file means
		// the pipe never has to be drained to avoid blocking.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "output.txt")).start();
		// Waiting for exit before reading guarantees that output.txt is complete.
		int exitCode = process.waitFor();
		output = new String(read("output.txt"));
		return exitCode;
	}
	
	private License readLicense(String name, String encryptionType) throws Exception {
		// The public key is parsed as X.509-encoded DSA, matching what the key generator wrote.
		PublicKey publicKey = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(read("public.key")));
		return new LicenseReaderImplFlatFile(publicKey, encryptionType).readLicense(new ByteArrayInputStream(read(name)));
	}
	
	private byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}
	
	private void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}
}
