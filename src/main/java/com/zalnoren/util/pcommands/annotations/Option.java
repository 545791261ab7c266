package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * An optional annotation used to document command options.
 *
 * Commands can pass information to the methods annotated with {@link Command} using options.
 * Options are not mandatory and can be accessed through keys.
 *
 * <p>Example:
 * <pre>
 *
 * :
 *
 *    &#064;Command(name="find", description="Finds all files with the given extension.")
 *    public void find(
 *        &#064;Option(name="ext", description="The extension of the file.", def={""})
 *        String extension) {
 *
 *        System.out.println("Finding files with " + extension + " extensions...");
 *        // ...
 *    }
 *
 * :
 * </pre>
 *
 * @see Command
 * @see Argument
 */
@ConsumerType
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.PARAMETER)
public @interface Option {
	/**
	 * A human-readable name of the option. If the outer class containing the command method
	 * <b>is not</b> instantiated through a registered service (for example, the command class is
	 * loaded and instantiated by {@code pcommands}), {@code name} must be an optionally prefixed by
	 * one or two dashes ("-" or "--"), which are ignored. If the outer class containing the command
	 * method <b>is</b> instantiated through a registered service, arguments, which names differ
	 * from the specified {@code name}, are ignored.
	 */
	public String name();
	/**
	 * A human-readable description of the option.
	 */
	public String description();
	/**
	 * @return
	 * An array containing the default value of the option. {@code Null} default value
	 * means that this option is not required and acts as a flag. Otherwise, the default value string
	 * must match a literal of this option's primitive type (omitting the "L" at the end of long
	 * literals).
	 */
	public String[] def();
}
