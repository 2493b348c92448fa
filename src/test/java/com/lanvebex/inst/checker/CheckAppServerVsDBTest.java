/*
 * Checks the command-line comparison end to end by launching its main class in a separate JVM and
 * asserting on its exit code and merged console output. Each test writes a database list and a
 * deployed-server list into a fresh temporary folder, calls run with their paths, and then
 * inspects out. The exit codes pinned here are 0 for no differences, 4 for wrong arguments, 5 for
 * an unreadable file and 6 when differences are found.
 */
package com.lanvebex.inst.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its users do: main in a child JVM, on files written to a temporary folder.
 */
class CheckAppServerVsDBTest {
	/**
	 * JUnit gives each test method its own new folder and deletes it afterwards, so the same file
	 * names can be reused across tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Combined output of the latest run; each later run overwrites it, so assertions must follow
	 * the run they check.
	 */
	private String out;

	/**
	 * Uses the current JVM's java binary and classpath so the child can load the compiled main
	 * class. Output is read fully before waitFor so the child never blocks on a full pipe, and the
	 * exit code is returned.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), CheckAppServerVsDB.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		out = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private String write(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name), List.of(lines)).toString();
	}

	@Test
	void compareReportsEachDifferenceAndExits6() throws Exception {
		String db = write("db.txt",
				"    property[appVersionA].value = 1.0",
				"    property[appVersionB].value = 2.0",
				"    property[appVersionC].value = 3.0");
		String server = write("server.txt",
				"    property[appVersionA].value = 1.0",
				"    property[appVersionC].value = 3.1",
				"    property[appVersionD].value = 4.0");
		assertEquals(6, run(db, server));
		// (?s) lets dot cross newlines, so each pattern matches a heading, a row of stars, one
		// line per difference and then the error count.
		assertTrue(out.matches("(?s).*Missing elements.*\\*+\nappVersionB: present in database only, with version 2.0\n1 errors\n.*"), out);
		assertTrue(out.matches("(?s).*Extra elements.*\\*+\nappVersionD \\(4.0\\)\n1 errors\n.*"), out);
		assertTrue(out.matches("(?s).*invalid version.*\\*+\nappVersionC \\(3.1\\): expected version in database is 3.0\n1 errors\n.*"), out);
		assertTrue(out.contains("Check failed (3 errors)."), out);
		assertFalse(out.contains("Same elements"), out);

		// A file compared with itself has no differences, so the exit code is 0.
		assertEquals(0, run(db, db));
		assertTrue(out.contains("Check successful (no error)."), out);
	}

	@Test
	void verboseListsSameElementsAndSkippedLines() throws Exception {
		String db = write("db.txt", "appVersion list", "    property[appVersionA].value = 1.0");
		String server = write("server.txt", "    property[appVersionA].value = 1.0");
		assertEquals(0, run(db, server, "-v"));
		assertTrue(out.matches("(?s).*Same elements.*\\*+\nappVersionA \\(1.0\\)\n1 successes\n.*"), out);
		// The expected path is canonicalised because the message prints the canonical form, which
		// may differ from the temporary path passed in.
		assertTrue(out.contains("WARNING: skipped line in " + new File(db).getCanonicalPath()
				+ " file (not of \"    property[\" format):\n         appVersion list"), out);

		// Without -v, skipped-line warnings and the Same section are both left out.
		assertEquals(0, run(db, server));
		assertFalse(out.contains("WARNING"), out);
		assertFalse(out.contains("Same elements"), out);
	}

	@Test
	void wrongArgumentsPrintUsageAndExit4() throws Exception {
		String db = write("db.txt", "    property[appVersionA].value = 1.0");
		// A single argument and an unknown third flag both lead to the usage text and exit code 4.
		assertEquals(4, run(db));
		assertTrue(out.startsWith("Usage: CheckAppServerVsDB dbAppVersionsListFile deployedAppVersionsListFile [-v]"), out);
		assertEquals(4, run(db, db, "-x"));
		assertTrue(out.startsWith("Usage: CheckAppServerVsDB"), out);
	}

	@Test
	void unreadableFileExits5() throws Exception {
		String db = write("db.txt", "    property[appVersionA].value = 1.0");
		String missing = dir.resolve("missing.txt").toString();
		assertEquals(5, run(db, missing));
		// The whole output must be exactly this one line, so nothing else may be printed before
		// exiting with 5.
		assertEquals("ERROR: " + missing + " is not a readable file.\n", out);
	}

	@Test
	void readingRules() throws Exception {
		// The blank line, the program line and the non-appVersion property give no skipped-line
		// warning. The empty value is reported as bad format, and of the two appVersionA entries
		// 1.0 is the one compared, so there is one success.
		String db = write("db.txt",
				"",
				"program   eServiceSystemInformation.tcl ",
				"    property[otherProperty].value = 9",
				"    property[appVersionE].value = ",
				"    property[appVersionA].value = 0.9",
				"    property[appVersionA].value = 1.0");
		String server = write("server.txt", "    property[appVersionA].value = 1.0");
		assertEquals(0, run(db, server, "-v"));
		assertFalse(out.contains("skipped line"), out);
		assertTrue(out.contains("WARNING: unexpected line in " + new File(db).getCanonicalPath()
				+ " file (bad format, line ignored):\n         appVersionE].value = "), out);
		assertTrue(out.contains("appVersionA (1.0)\n1 successes"), out);

		assertEquals(0, run(db, server));
		// The bad-format warning is printed even without -v.
		assertTrue(out.contains("bad format, line ignored"), out);
	}
}
