package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Indicates that the method is a command.
 *
 * The methods used to implement commands must be public in order to be qualified as commands.
 * Otherwise, their annotations are ignored. The class containing the command
 * methods must be registered as a service in order to activate the commands.
 *
 * <p>Example:
 * <pre>
 *
 * :
 *
 *    &#064;Command(name="sayHello", description="Greets the user by name.")
 *    public void sayHello(
 *        &#064;Option(name="name", description="The name of the user to greet.", def={"stranger"})
 *        String name) {
 *
 *        System.out.println("Hello, " + name + "!");
 *    }
 *
 * :
 * </pre>
 *
 * @see Argument
 * @see Option
 */
@ConsumerType
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface Command {
	/**
	 * @return
	 * A human-readable name of the command.
	 */
	public String name() default "";
	/**
	 * @return
	 * A human-readable description of the command.
	 */
	public String description();
	/**
	 * @return
	 * An array of possible aliases of the command name.
	 */
	public String[] aliases() default {};
}
