/*
 * Runs the command-line tool as a separate Java process inside a temporary folder, then reads the
 * rewritten config files back and decrypts their values to check which lines were encrypted and
 * which stayed as written. The run helper starts the child, waits for it, stores its exit status
 * in a field and returns its merged output. The write and read helpers work on files under the
 * temporary root, and decrypt reverses the encryption so tests can compare plain values.
 */
package tim.cipher.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main calls System.exit and its lists only grow, so each job runs the tool in a child JVM.
 */
public class TIMcipherPswdV3Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by each run call, so a test must check it right after the run it belongs to.
	 */
	private int exitCode;

	private String run(String... args) throws Exception
	{
		// Uses the current JVM's java binary and class path so the child loads the same compiled
		// classes; tool arguments follow the class name.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), TIMcipherPswdV3.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = new File(tmp.getRoot(), "run.log");
		// Relative names such as config.txt resolve in the temporary root; stderr is merged so
		// error messages can be asserted, and the log is truncated on each run.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		exitCode = p.waitFor();
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	private List<String> write(String name, String... lines) throws Exception
	{
		Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		// Returns the lines so a test can later compare the file against its original contents.
		return Arrays.asList(lines);
	}

	private List<String> read(String name) throws Exception
	{
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath(), StandardCharsets.UTF_8);
	}

	private static String decrypt(String line) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES");
		// Mirrors the cipher set-up in ConfigFileAction so the stored values can be turned back
		// into plain text.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("TIMcipherPswdKey".getBytes(StandardCharsets.UTF_8), "AES"));
		// Takes everything after the first '=' untrimmed, which works because the encoded value is
		// written directly after the '='.
		String value = line.substring(line.indexOf('=') + 1);
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	@Test
	public void helpExitsWithoutEncrypting() throws Exception
	{
		assertTrue(run().contains("Examples"));
		assertEquals(0, exitCode);
		assertTrue(run("-?").contains("Examples"));
		assertEquals(0, exitCode);
		// A file name before -help checks that help still exits without touching the file.
		List<String> before = write("config.txt", "password=secret");
		assertTrue(run("config.txt", "-help").contains("Examples"));
		assertEquals(0, exitCode);
		assertEquals(before, read("config.txt"));
	}

	@Test
	public void defaultEncryptsOnlyPassword() throws Exception
	{
		// passwordLdap and #password show that only an exact trimmed name matches, not a prefix or
		// a commented line.
		write("config.txt", "password=secret", "user=bob", "passwordLdap=l", "#password=x");
		run("config.txt");
		assertEquals(0, exitCode);
		List<String> after = read("config.txt");
		assertEquals("secret", decrypt(after.get(0)));
		assertEquals(Arrays.asList("user=bob", "passwordLdap=l", "#password=x"), after.subList(1, 4));
	}

	@Test
	public void extraFieldsInSeveralFiles() throws Exception
	{
		write("a.txt", "password=p1", "user=u1", "port=1");
		// Spaces around the name and value test trimming, while the name part before '=' is kept
		// as written.
		write("b.TXT", "user = u2 ", "password=p2", "port=1");
		run("a.txt", "b.TXT", "user");
		List<String> a = read("a.txt");
		List<String> b = read("b.TXT");
		assertEquals("p1", decrypt(a.get(0)));
		assertEquals("u1", decrypt(a.get(1)));
		assertEquals("port=1", a.get(2));
		assertTrue(b.get(0).startsWith("user ="));
		assertEquals("u2", decrypt(b.get(0)));
		assertEquals("p2", decrypt(b.get(1)));
		assertEquals("port=1", b.get(2));
	}

	@Test
	public void debugAnywhereLogsDebugLines() throws Exception
	{
		write("config.txt", "password=secret");
		assertTrue(run("-debug", "config.txt").contains("DEBUG: startCipher() - starting execution."));
		assertEquals("secret", decrypt(read("config.txt").get(0)));
	}

	@Test
	public void missingFileIsSkippedAndNoFileIsReported() throws Exception
	{
		write("config.txt", "password=secret");
		assertTrue(run("missing.txt", "config.txt").contains("File 'missing.txt' does not exist"));
		assertEquals("secret", decrypt(read("config.txt").get(0)));
		// Here "user" is only a field name, so with no file given the tool must report an error
		// and exit with status 1.
		assertTrue(run("user").contains("ERROR: There are no any config file"));
		assertEquals(1, exitCode);
	}

	@Test
	public void arrayToDelimitedString()
	{
		assertEquals("a, b", TIMcipherPswdV3.arrayToDelimitedString(new String[] {"a", "b"}, ", "));
		// A null array gives the text "null" rather than an exception.
		assertEquals("null", TIMcipherPswdV3.arrayToDelimitedString(null, ", "));
	}
}
