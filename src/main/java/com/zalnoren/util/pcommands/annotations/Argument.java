package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * An optional annotation used to document a command argument.
 *
 * Commands can pass information to the methods annotated with {@link Command} using their arguments.
 *
 * <p>Example:
 * <pre>
 *
 * :
 *
 *    &#064;Command(name="echoAll", description="Prints all arguments passed to it.")
 *    public void echoAll(
 *        &#064;Argument(description="The text to be echoed.")
 *        String[] toEcho) {
 *
 *        for(int i = 0; i < toEcho.length; i++)
 *            System.out.print(toEcho[i] + " ");
 *        System.out.println();
 *    }
 *
 * :
 * </pre>
 *
 * @see Command
 * @see Option
 */
@ConsumerType
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.PARAMETER)
public @interface Argument {
	/**
	 * A human-readable description of the argument.
	 */
	public String description();
	/**
	 * @return
	 * Specifies if the argument is mandatory. Mandatory arguments can be processed using the
	 * positional index of the array (0 represents the first arguments after the command). Optional
	 * arguments can be processed using their names.
	 */
	public boolean required() default true;
}
