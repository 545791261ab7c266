/*
 * The example's command group: a few commands that the example registers and then runs as a
 * console would.
 */
package example;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

/**
 * Commands with an int and an option, a map, a bundle, and a returned value.
 */
public class ExampleCommands extends AnnotatedCommands {

	/**
	 * Registers under the group name example with its help text. Example looks this group up with
	 * the filter (group=example).
	 */
	public ExampleCommands(BundleContext bc) {
		super(bc, "example", "Commands of the example");
	}

	/**
	 * Prints word times times, each followed by a space, then a newline. A times of 0 or less
	 * prints only the newline. Without -word, word is hello.
	 */
	@Command(description = "Repeats a word", aliases = "rep")
	public void repeat(@Argument(description = "how many times") int times,
			@Option(name = "word", description = "the word to repeat", def = "hello") String word, PrintStream out) {
		for (int i = 0; i < times; i++) {
			out.print(word + ' ');
		}
		out.println();
	}

	@Command(description = "Prints the entries of a map with the classes of their values")
	public void showMap(@Argument(description = "a map such as {a=int:1,b=x}") Map<String, Object> map,
			PrintStream out) {
		// The TreeMap copy prints the entries in key order, each with its value's simple class
		// name.
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(map).entrySet()) {
			out.println("  " + e.getKey() + " = " + getValueString(e.getValue()) + " ("
					+ e.getValue().getClass().getSimpleName() + ")");
		}
	}

	@Command(description = "Prints a bundle")
	public void bundle(@Argument(description = "bundle id, symbolic name or location") Bundle bundle,
			PrintStream out) {
		// A null bundle prints "no such bundle"; otherwise the bundle's value string and location
		// are printed.
		out.println(bundle == null ? "no such bundle" : getValueString(bundle) + " at " + bundle.getLocation());
	}

	@Command(description = "Adds two numbers and returns the sum")
	public long add(@Argument(description = "first") long a, @Argument(description = "second") long b) {
		// Example: "add 40 2" prints "40 + 2 = 42" and returns 42. The sum is long arithmetic and
		// wraps on overflow.
		println("%d + %d = %d", a, b, a + b);
		return a + b;
	}
}
