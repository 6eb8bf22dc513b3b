/*
 * Tests the compiler end to end. Each case writes a definition into a JUnit temporary folder, runs
 * Main.main with System.out captured, and checks the printed text and the generated Java files
 * read back from that folder. Most cases compile examples/Purse.jason, read relative to the
 * working directory, so the tests must run from the project root. A later compile within one test
 * overwrites the files of an earlier one.
 */
package jason.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the compiler as a user does: a .jason in a temporary folder, Main.main, the files written beside it.
 */
public class MainTest {

	/**
	 * The example's methods in declaration order; each name's index is the number the stub appends
	 * to its $method_ field.
	 */
	static final String[] METHODS = {"getBalance", "credit", "debit", "getId"};

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so list() sees only the
	 * files the test itself wrote.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * writes the definition into Purse.jason, compiles it and returns what was printed
	 */
	private String compile(String definition) throws IOException {
		return compile("Purse.jason", definition);
	}

	/**
	 * writes the definition into the named file, compiles it and returns what was printed
	 */
	private String compile(String name, String definition) throws IOException {
		File jason = new File(folder.getRoot(), name);
		Files.writeString(jason.toPath(), definition);
		// Passes the path as the only argument, so Main writes its output beside the .jason file.
		return run(jason.getPath());
	}

	/**
	 * compiles the README's example
	 */
	private String compileExample() throws IOException {
		return compile(example());
	}

	/**
	 * reads the README's example
	 */
	private String example() throws IOException {
		return Files.readString(Paths.get("examples/Purse.jason"));
	}

	/**
	 * runs Main.main and returns what it printed
	 */
	private String run(String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush puts everything printed into the buffer before it is read; the finally
		// restores the real stream even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * reads a file written into the folder
	 */
	private String read(String name) throws IOException {
		return Files.readString(new File(folder.getRoot(), name).toPath());
	}

	@Test
	public void usageWithoutFileWritesNothing() throws IOException {
		// The same usage text is expected with no argument and with two arguments, and the empty
		// folder shows that neither call wrote a file.
		String syntax = "Syntax: java jason.compiler.Main [options] <jasonfile>\nwhere options are not yet implemented\n";
		assertEquals(syntax, run());
		assertEquals(syntax, run(new File(folder.getRoot(), "Purse.jason").getPath(), "-v"));
		assertArrayEquals(new String[0], folder.getRoot().list());
	}

	@Test
	public void writesInterface() throws IOException {
		// A successful compile prints nothing.
		assertEquals("", compileExample());
		String written = read("Purse.java");
		assertTrue(written.startsWith("package example.purse;\n\nimport javacard.framework.UserException;\n"));
		// Role constants are numbered from 0 for anybody, then in declaration order, and every
		// method throws RemoteException ahead of its own exceptions.
		assertTrue(written.contains("public interface Purse extends Remote {\n"
			+ "	public static final byte ROLE_ANYBODY = (byte) 0;\n"
			+ "	public static final byte ROLE_OWNER = (byte) 1;\n"
			+ "	public static final byte ROLE_BANK = (byte) 2;\n\n"
			+ "	public short getBalance() throws RemoteException;\n"
			+ "	public void credit(short amount) throws RemoteException, UserException;\n"
			+ "	public boolean debit(short amount) throws RemoteException, UserException;\n"
			+ "	public byte[] getId(byte[] challenge) throws RemoteException;\n}\n"));

		// the extension is accepted in any case
		assertEquals("", compile("Shop.JASON", example()));
		// The generated file takes its name from the input file, while the interface keeps the
		// name declared inside it.
		assertTrue(read("Shop.java").contains("public interface Purse extends Remote {"));
	}

	@Test
	public void writesStub() throws IOException {
		compileExample();
		String written = read("PurseImpl_Stub.java");
		assertTrue(written.contains("public final class PurseImpl_Stub\n\textends RemoteStub\n\timplements example.purse.Purse, Remote, Stub {"));
		for (int i = 0 ; i < METHODS.length ; ++i) {
			assertTrue(written.contains("$method_"+METHODS[i]+"_"+i+" = example.purse.Purse.class.getMethod(\""+METHODS[i]+"\""));
			assertTrue(written.contains("ref.invoke(this, $method_"+METHODS[i]+"_"+i+", "));
		}
		assertTrue(written.contains("{new Short(param0)}, 0L);"));
		assertTrue(written.contains("catch (UserException e0) {\n\t\t\tthrow e0;"));
		assertTrue(written.contains("public byte[] getJDF() {"));

		// without a package the interface is named as it stands
		compile(example().replace("package example.purse;", ""));
		// Read again because the second compile overwrote the first stub.
		written = read("PurseImpl_Stub.java");
		assertTrue(written.contains("\timplements Purse, Remote, Stub {"));
		assertTrue(written.contains("$method_getBalance_0 = Purse.class.getMethod(\"getBalance\""));
	}

	@Test
	public void writesSkeleton() throws IOException {
		compileExample();
		String written = read("Purse_Skel.java");
		assertTrue(written.contains("public class Purse_Skel extends Applet {"));
		assertTrue(written.contains("new Session(new KeyStore((short) 3), JDF);"));
		assertTrue(written.contains("RMIService rmiService = new RMIService(purse);"));
		assertTrue(written.contains("dispatcher.process(apdu);"));
	}

	@Test
	public void writesJDFByteForByte() throws IOException {
		// Roles are declared as owner, bank but listed on credit as bank, owner, and getId has no
		// parameters.
		compile("interface Purse {\n\troles owner, bank;\n"
			+ "\t[bank, owner] void credit(confidential short amount, authentic boolean fresh);\n"
			+ "\tconfidential byte[] getId();\n}\n");

		// 2 methods; credit(SZ)V: sha1 5e4e, roles bank and owner, void, a confidential short, an authentic boolean;
		// getId()[B: sha1 07a6, anybody, a confidential byte array, no parameters
		String jdf = "private static final byte[] JDF = {(byte) 0x2"
			+ ", (byte) 0x5e, (byte) 0x4e, (byte) 0x2, (byte) 0x2, (byte) 0x1, (byte) 0x0, (byte) 0x2, (byte) 0x13, (byte) 0x22"
			+ ", (byte) 0x7, (byte) 0xa6, (byte) 0x0, (byte) 0x19, (byte) 0x0};";
		// The same table must appear in both the stub and the skeleton.
		assertTrue(read("PurseImpl_Stub.java").contains(jdf));
		assertTrue(read("Purse_Skel.java").contains(jdf));
	}

	@Test
	public void reportsErrors() throws IOException {
		assertEquals("ParseException at 4: expected ';'\n", compile("interface Purse {\n\troles owner;\n\t[owner] void credit()\n\tshort getBalance();\n}\n"));
		assertEquals("ParseException at 3: undeclared role 'bank'\n", compile("interface Purse {\n\troles owner;\n\t[bank] void credit();\n}\n"));
		// After both failures only the input remains, so a syntax error writes no output file.
		assertArrayEquals(new String[] {"Purse.jason"}, folder.getRoot().list());
		// A name not ending in .jason makes main throw an IOException instead of printing a
		// message.
		IOException refused = assertThrows(IOException.class, () -> run("Purse.txt"));
		assertEquals("Purse.txt is not a .jason file", refused.getMessage());
	}

	@Test
	public void writesOldStubAndSkeleton() throws IOException {
		compile(example().replace("package example.purse;", ""));
		// Builds a Main directly to call the older generators. They write to the same file names
		// as the current ones but declare other class names.
		Main main = new Main(new String[] {new File(folder.getRoot(), "Purse.jason").getPath()});
		main.makeOldStub();
		main.makeOldSkeleton();
		assertTrue(read("PurseImpl_Stub.java").contains("import jason.security.card.KeyStore;\n\npublic class PurseStub extends Stub implements Purse {"));
		assertTrue(read("Purse_Skel.java").contains("public class PurseSkeleton extends Applet implements Gateway {"));
	}
}
