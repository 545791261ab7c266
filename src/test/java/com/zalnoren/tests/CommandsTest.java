/*
 * Registers a group of annotated commands under the name "tests", looks up its PluggableCommands
 * service with the filter (group=tests), and drives it with argument arrays as a shell would,
 * capturing what each command prints. The checks cover how the method name printValues becomes the
 * command print-values, how options and arguments are parsed and typed (ints, chars, bundles,
 * nested maps), how usage text is built, and which errors are printed and which are thrown. Each
 * test registers a fresh group in @Before, and @After closes it.
 */
package com.zalnoren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

/**
 * Runs inside the framework: a command group of the tests bundle, run through its service.
 */
public class CommandsTest {

	public static class TestCommands extends AnnotatedCommands {

		public TestCommands(BundleContext bc) {
			super(bc, "tests", "Commands of the tests");
		}

		/**
		 * The alias "v" runs the same method, options take their def value when absent, and the
		 * String[] that is not required collects the remaining arguments.
		 */
		@Command(description = "Prints its values", aliases = "v")
		public void printValues(PrintStream out, @Argument(description = "a number") int n,
				@Option(name = "count", description = "a count", def = "5") int count,
				@Option(name = "flag", description = "a flag", def = "false") boolean flag,
				@Argument(description = "the rest", required = false) String[] rest) {
			out.print(n + " " + count + " " + flag + " " + Arrays.toString(rest));
		}

		@Command(description = "Prints a map")
		public void map(@Argument(description = "a map") Map<String, Object> map, PrintStream out) {
			// Copied into a TreeMap so the keys print in sorted order and the expected string
			// stays stable.
			for (Map.Entry<String, Object> e : new TreeMap<String, Object>(map).entrySet()) {
				out.print(e.getKey() + "=" + getValueString(e.getValue()) + ";");
			}
		}

		@Command(description = "Prints a character")
		public void letter(@Argument(description = "a character") char c, PrintStream out) {
			out.print(c);
		}

		@Command(description = "Prints a bundle")
		public void bundle(@Argument(description = "a bundle") Bundle b, PrintStream out) {
			// A bundle id or name that matches nothing arrives here as null.
			out.print(b == null ? "none" : getValueString(b));
		}

		@Command(description = "Fails")
		public void fail() throws Exception {
			// The caller receives this wrapped in a RuntimeException with the same message.
			throw new Exception("failed on purpose");
		}
	}

	private final BundleContext bc = FrameworkUtil.getBundle(CommandsTest.class).getBundleContext();

	private TestCommands commands;

	private PluggableCommands service;

	@Before
	public void register() throws Exception {
		commands = new TestCommands(bc);
		commands.register();
		// Takes the first service that matches the group filter, and throws NoSuchElementException
		// if none was registered.
		service = bc.getService(bc.getServiceReferences(PluggableCommands.class, "(group=tests)").iterator().next());
	}

	@After
	public void close() {
		commands.close();
	}

	/**
	 * The first element is the command name and the rest are its arguments; output goes through an
	 * autoflushing stream into the buffer.
	 */
	private String run(String... line) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.executeCommand(line[0], Arrays.copyOfRange(line, 1, line.length), new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void registeredGroupRunsCommandsAndGivesHelp() {
		// "-count 3" overrides the default 5, and "a" and "b" land in rest.
		assertEquals("7 3 false [a, b]", run("print-values", "7", "-count", "3", "a", "b"));
		// Through the alias, -2 is read as the number rather than as an option, and count keeps
		// its default of 5.
		assertEquals("-2 5 false []", run("v", "-2"));
		boolean found = false;
		for (CommandInfo info : service.getCommandsInfo()) {
			if (info.getNames()[0].equals("print-values")) {
				found = true;
				// Required arguments appear in angle brackets and optional ones in square
				// brackets, and the boolean -flag is shown without a value.
				assertEquals("Prints its values\nUsage:\nprint-values <int> [String[]] [-count <int>] [-flag]",
						info.getUsage());
			}
		}
		assertTrue(found);
	}

	@Test
	public void optionsWithoutValueAndUnknownOptions() {
		// "-count" followed by another option gets 0, while a bare "-flag" means true.
		assertEquals("1 0 true []", run("v", "1", "-count", "-flag"));
		// The unknown option is warned about, and the "y" after it is dropped as well, since rest
		// comes out empty.
		assertEquals("WARN: ignored invalid option(s): [x]" + System.lineSeparator() + "1 5 false []",
				run("v", "1", "-x", "y"));
	}

	@Test
	public void mapArgumentsAreTyped() {
		// Values are typed by their form: int:0x10 gives 16, long[...] and <...> print as
		// bracketed sequences, braces give a nested map, and quotes keep the space.
		assertEquals("a=16;b=x y;c=[1, 2];d=[x, y];e={f=g};",
				run("map", "{a=int:0x10,b='x y',c=long[1,2],d=<x,y>,e={f=g}}"));
		try {
			run("map", "{a}");
			fail();
		} catch (IllegalArgumentException e) {
			// A key with no value fails at the closing brace, position 2 of "{a}".
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid char detected @ position 2"));
		}
	}

	@Test
	public void bundlesAreFoundByIdOrSymbolicName() {
		// Bundle 0 is the system bundle; its printed form is the symbolic name, the version, then
		// the id in brackets.
		assertEquals("org.apache.felix.framework 7.0.5 [0]", run("bundle", "0"));
		assertEquals(run("bundle", "0"), run("bundle", "org.apache.felix.framework"));
		// An unknown name gives null rather than an error.
		assertEquals("none", run("bundle", "no.such.bundle"));
	}

	@Test
	public void errorsAreReported() {
		// A missing required argument and an unknown command are printed to the output, while the
		// bad character and the command's own exception are thrown.
		assertEquals("The argument #1 <int> of command 'print-values' is required, but is not set."
				+ System.lineSeparator(), run("print-values"));
		assertEquals("Command not found: nope" + System.lineSeparator(), run("nope"));
		try {
			run("letter", "ab");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Expected character value, but got String: ab", e.getMessage());
		}
		try {
			run("fail");
			fail();
		} catch (RuntimeException e) {
			assertEquals("failed on purpose", e.getMessage());
			// The cause is the exception thrown by fail().
			assertEquals("failed on purpose", e.getCause().getMessage());
		}
	}
}
