package com.zalnoren.util.pcommands;

import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

public final class CommandParser {

    public interface Resolver {
        String NIL = "<nil>";

        <T> T resolve(Class<T> c, String name);
        <T> T resolveArray(Class<T> c, String[] name);
    }

    private static final String DEFAULT_BUNDLE_SEARCH_STRING = "___DEFAULT_BUNDLE_SEARCH_STRING___";

    private CommandParser() {
        super();
    }

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final Class<?>[] WRAPPER_TYPES = new Class<?>[] {
        Boolean.class,
        Character.class,
        Byte.class,
        Short.class,
        Integer.class,
        Long.class,
        Float.class,
        Double.class
    };
    private static final Class<?>[] SIMPLE_TYPES = new Class<?>[] {
        boolean.class,
        char.class,
        byte.class,
        short.class,
        int.class,
        long.class,
        float.class,
        double.class
    };

    private static final String ARGUMENTS_KEY = "____ARGUMENTS___";

    static Map<String, List<String>> parse(String[] args) {
        Map<String, List<String>> ret = new HashMap<String, List<String>>();
        for (int i = 0; args != null && i < args.length; i++) {
            String key;
            String arg = args[i];

            if (arg.length() > 0 && arg.charAt(0) == '-' && !isNegativeNumber(arg)) {
                key = arg.substring(1);
                if (key.length() == 0) // skip
                    continue;
                arg = null;
                if (i < args.length - 1) {
                    arg = args[i + 1];
                    if (arg.length() > 0 && arg.charAt(0) == '-' && !isNegativeNumber(arg)) {
                        arg = null; // no value passed for the option
                    } else {
                        i++; // skip
                        // value passed for the option
                    }
                }
            } else {
                // is argument
                key = ARGUMENTS_KEY;
            }

            List<String> x = ret.get(key);
            if (x == null) {
                x = new ArrayList<String>();
                ret.put(key, x);
            }
            x.add(arg);
        }

        return ret;
    }

    public static boolean isNegativeNumber(String arg) {
        try {
            if (Double.parseDouble(arg) < 0) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static Object run(final Object obj, final PrintStream writer, final String command, final String[] args, final Resolver resolver, AccessControlContext acc) throws Throwable {

        Object[] ret = null;
        try {
            ret = AccessController.doPrivileged(new PrivilegedExceptionAction<Object[]>() {

                public Object[] run() throws ArrayIndexOutOfBoundsException, IllegalArgumentException,
                        NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
                        InvocationTargetException {

                    return runInternal(obj, writer, command, args, resolver);
                }

            });
        } catch (PrivilegedActionException e) {
            throw e.getCause();
        }

        if (null == ret) {
            return null;
        }

        final Method m = (Method) ret[0];
        final Object[] params = (Object[]) ret[1];

        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

                public Object run() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                    return m.invoke(obj, params);
                }
            }, acc);
        } catch (PrivilegedActionException e) {
            throw e.getCause();
        }
    }

    static Object[] runInternal(final Object obj, final PrintStream writer, final String command, final String[] args,
            final Resolver resolver) throws ArrayIndexOutOfBoundsException, IllegalArgumentException,
            NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
            InvocationTargetException {

        Method m = getMethod(obj.getClass(), command);
        if (null == m) {
            writer.println("Command not found: " + command);
            return null;
        }

        Map<String, List<String>> arguments = parse(args);

        Class<?>[] parameterTypes = m.getParameterTypes();
        Class<?>[] generics = getGenericTypes(m);
        Object[] parameterValues = new Object[parameterTypes.length];

        Annotation[][] parametersAnnotations = m.getParameterAnnotations();
        int argumentIndex = 0;
        int last = parameterTypes.length - 1;
        for (int i = 0; i <= last; i++) {
            Class<?> paramType = parameterTypes[i];
            if (PrintStream.class.equals(paramType)) {
                parameterValues[i] = writer;
                continue;
            }

            Annotation[] pAnnotations = parametersAnnotations[i];
            Argument argument = getAnnotation(pAnnotations, Argument.class);
            Option option = getAnnotation(pAnnotations, Option.class);

            if (null == argument && null == option) {
                if (resolver != null) {
                    parameterValues[i] = paramType.isArray() ? resolver.resolveArray(paramType, null) :
                            resolver.resolve(paramType, null);
                    if (Resolver.NIL.equals(parameterValues[i])) {
                        parameterValues[i] = null;
                    }
                }
                continue;
            }

            if (null != argument && null != option) {
                writer.println("The parameter #" + i + " of command '" + command
                        + "' is both argument and option, which is not allowed");
                return null;
            }

            // setup the values
            List<String> value = null;
            if (null != argument) {
                argumentIndex++;
                List<String> xargs = arguments.get(ARGUMENTS_KEY);
                boolean noArgs = (xargs == null) || xargs.isEmpty();

                if (noArgs && argument.required()) {
                    writer.println("The argument #" + argumentIndex + " <" + getDisplayType(paramType) +
                            "> of command '" + command + "' is required, but is not set.");
                    return null;
                } else if (!noArgs) {
                    value = i == last ? xargs : Arrays.asList(xargs.remove(0));
                }
                if (!argument.required() && noArgs) {
                    value = setDefaultArgumentValues(value, paramType);
                }
            }
            if (null != option) {
                value = arguments.get(option.name());
                if (value == null || value.contains(null)) {
                    String[] def = option.def();
                    if (null != def && def.length > 0) {
                        if(isNumber(paramType, true) && arguments.containsKey(option.name())){
                            for (int j = 0; j < def.length; j++) {
                                def[j] = "0";
                            }
                        }
                        if(isString(paramType) && arguments.containsKey(option.name())){
                            for (int j = 0; j < def.length; j++) {
                                def[j] = null;
                            }
                        }else if(isBool(paramType) && arguments.containsKey(option.name())){
                            for (int j = 0; j < def.length; j++) {
                                def[j] = "true".equals(def[j]) ? "false":"true";
                            }
                        }
                        value = Arrays.asList(def);
                    } else {
                        value = Collections.emptyList();
                    }
                }
                arguments.remove(option.name());
            }
            if (value != null && value.size() == 1 && value.get(0) != null && value.get(0).equals(Resolver.NIL)) {
                parameterValues[i] = null;
            } else {
                String[] aValue = (value == null ? EMPTY_STRING_ARRAY : value.toArray(new String[value.size()]));
                parameterValues[i] = getValue(paramType, aValue, resolver, generics[i]);
            }
        }

        arguments.remove(ARGUMENTS_KEY);
        if (!arguments.isEmpty()) {
            writer.println("WARN: ignored invalid option(s): " + arguments.keySet());
        }

        m.setAccessible(true);
        return new Object[] { m, parameterValues };
    }


    private static boolean isString(Class<?> type){
        if (type.isArray()) {
            type = type.getComponentType();
        }
        return String.class.equals(type);
    }

    private static boolean isNumber(Class<?> type, boolean array){
        if (type.isArray() && array) {
            type = type.getComponentType();
        }
        return byte.class.equals(type) ||
                long.class.equals(type) ||
                short.class.equals(type) ||
                int.class.equals(type) ||
                float.class.equals(type) ||
                double.class.equals(type);
    }

    private static List setDefaultArgumentValues(List value, Class<?> paramType) {


        if(isNumber(paramType, false)){
            value = new LinkedList();
            value.add("0");
            return value;
        }
        if(char.class.equals(paramType)) {
            value = new LinkedList();
            value.add("\u0000");
            return value;
        }

        if(boolean.class.equals(paramType)) {
            value = new LinkedList();
            value.add("false");
            return value;
        }

        if(ServiceReference.class.equals(paramType)) {
            value = new LinkedList();
            value.add("()");
            return value;
        }

        if(Filter.class.equals(paramType)) {
            value = new LinkedList();
            value.add("()");
            return value;
        }

        if(Bundle.class.equals(paramType)) {
            value = new LinkedList();
            value.add(DEFAULT_BUNDLE_SEARCH_STRING);
            return value;
        }
        return value;
    }

    private static boolean isBool(Class<?> type) {
        if (type.isArray()) {
            type = type.getComponentType();
        }
        return boolean.class.equals(type) || Boolean.class.equals(type);
    }

    static Object getValue(Class<?> type, String[] value, Resolver resolver, Class<?> generics) throws ArrayIndexOutOfBoundsException, IllegalArgumentException,
            NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        Object ret = null;
        if (Collection.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            Collection toReturn = (Collection) type.newInstance();
            for (int i = 0; i < value.length; i++) {
                toReturn.add(getValueSingle(generics, value[i], resolver));
            }
            return toReturn;
        } else if (type.isArray()) {
            if (resolver != null) {
                ret = resolver.resolveArray(type, value);
                if (null != ret) {
                    return Resolver.NIL.equals(ret) ? null : ret;
                }
            }

            type = type.getComponentType();
            ret = Array.newInstance(type, value.length);
            for (int i = 0; i < value.length; i++) {
                Array.set(ret, i, getValueSingle(type, value[i], resolver));
            }
        } else {
            ret = getValueSingle(type, value.length > 0 ? value[0] : null, resolver);
        }

        return ret;
    }

    private static Class<?> getWrapperType(Class<?> type) {
        if (type.isPrimitive()) {
            for (int i = 0; i < WRAPPER_TYPES.length; i++) {
                if (SIMPLE_TYPES[i].equals(type)) {
                    return WRAPPER_TYPES[i];
                }
            }
        }
        return type;
    }

    private static Class<?>[] getGenericTypes(Method m) {
        // element types of parameterized parameters, e.g. for collections
        Type[] genericParamTypes = m.getGenericParameterTypes();
        ArrayList<Class<?>> toReturn = new ArrayList<Class<?>>(genericParamTypes.length);
        for (int i = 0; i < genericParamTypes.length; i++) {
            if (genericParamTypes[i] instanceof ParameterizedType) {
                Type currentType = genericParamTypes[i];
                ParameterizedType pType = (ParameterizedType) currentType;
                Type actualTypeArgument = pType.getActualTypeArguments()[0];
                if (actualTypeArgument instanceof Class) {
                    Class<?> toAdd = (Class<?>) actualTypeArgument;
                    toReturn.add(toAdd);
                    continue;
                }
            }
            // By default always return String
            toReturn.add(String.class);
        }
        return toReturn.toArray(new Class<?>[toReturn.size()]);
    }

    static Object getValueSingle(final Class<?> type, final String value, final Resolver resolver) throws NoSuchMethodException,
            SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Object resolved;
        if (null != resolver) {
            resolved = resolver.resolve(type, value);
            if (null != resolved) {
                return Resolver.NIL.equals(resolved) ? null : resolved;
            }
        }

        if (value != null && !Resolver.NIL.equals(value)) {
            if (JSONObject.class.equals(type)) {
                return new JSONObject(value);
            } else if (String.class.equals(type)) {
                return value;
            } else if (File.class.equals(type)) {
                return new File(value);
            } else if (Character.class.equals(type) || char.class.equals(type)) {
                if (value.length() != 1) {
                    throw new IllegalArgumentException("Expected character value, but got String: " + value);
                }
                return new Character(value.charAt(0));
            } else if (Number.class.isAssignableFrom(type) && value.length() == 0) {
                return null;
            } else if (Byte.class.equals(type)) {
                return Byte.decode(value);
            } else if (Integer.class.equals(type) || int.class.equals(type)) {
                return Integer.decode(value);
            } else if (type.isEnum()) {
                Object[] constants = type.getEnumConstants();
                for (Object obj : constants) {
                    if (obj.toString().equals(value)) {
                        return obj;
                    }
                }

                return null;

            } else {
                return getWrapperType(type).getDeclaredConstructor(String.class).newInstance(value);
            }
        } else {
            return null;
        }
    }

    static Method getMethod(Class<?> clazz, String command) {
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            Command commandAnnotation = m.getAnnotation(Command.class);
            if (null != commandAnnotation) {
                List<String> names = getNames(m);
                if (names.contains(command)) {
                    return m;
                }
            }
        }
        return null;
    }

    static List<String> getNames(Method m) {
        Command commandAnnotation = m.getAnnotation(Command.class);
        List<String> names = new ArrayList<String>();

        String name = commandAnnotation.name();
        if (name == null || name.length() == 0) {
            name = m.getName();
        }

        names.add(fixCamelCase(name));
        if (!names.contains(name)) {
            names.add(name);
        }

        String[] aliases = commandAnnotation.aliases();
        if (aliases != null) {
            for (String alias : aliases) {
                if (!names.contains(alias)) {
                    names.add(alias);
                }
            }
        }

        return names;
    }

    private static String fixCamelCase(String in) {
        StringBuilder ret = new StringBuilder(in.length());
        boolean prevIsUpper = false;
        for (char ch : in.toCharArray()) {
            if (Character.isUpperCase(ch)) {
                if (!prevIsUpper && ret.length() > 0) {
                    ret.append('-');
                }
                prevIsUpper = true;
                ch = Character.toLowerCase(ch);
            } else {
                int pos = ret.length() - 1;
                if (prevIsUpper && pos > 0 && ret.length() > (pos - 1) && ret.charAt(pos - 1) != '-') {
                    ret.insert(pos, '-');
                }
                prevIsUpper = false;
            }
            ret.append(ch);
        }
        return ret.toString();
    }

    static CommandInfo[] getHelp(Class<?> clazz) {
        List<CommandInfo> ret = new ArrayList<CommandInfo>();
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            CommandInfo nfo = getHelp(m);
            if (nfo != null) {
                ret.add(nfo);
            }
        }

        return ret.toArray(new CommandInfo[ret.size()]);
    }

    private static CommandInfo getHelp(Method m) {
        Command commandAnnotation = m.getAnnotation(Command.class);
        if (null == commandAnnotation) { return null; }

        List<String> names = getNames(m);
        List<String> arguments = new ArrayList<String>();
        List<String> options = new ArrayList<String>();

        Class<?>[] parameterTypes = m.getParameterTypes();
        Annotation[][] parametersAnnotations = m.getParameterAnnotations();
        int i = 0;
        for (Class<?> c : parameterTypes) {
            Annotation[] pAnnotations = parametersAnnotations[i++];
            Argument argument = getAnnotation(pAnnotations, Argument.class);
            Option option = getAnnotation(pAnnotations, Option.class);
            if ((null != argument) || (null != option)) {

                if (null != argument && null != option) {
                    throw new IllegalArgumentException("The parameter #" + i + " of command " + names.get(0)
                            + " is both argument and option, which is not allowed");
                }

                String pType = getDisplayType(c);

                getArgumentHelp(arguments, argument, pType);

                getOptionHelp(options, c, option, pType);
            }
        }

        arguments.addAll(options);
        return new CommandInfo(names.toArray(new String[names.size()]), usage(names.get(0), arguments, commandAnnotation.description()), arguments
                .toArray(new String[arguments.size()]));
    }

    private static String usage(String name, List<String> args, String description) {
        StringBuilder usage = new StringBuilder().append(description).append("\nUsage:\n").append(name);
        for (int i = 0; i < args.size(); i += 2) {
            usage.append(' ').append(args.get(i));
        }
        return usage.toString();
    }

    private static String getDisplayType(Class<?> c) {
        Class<?> pTypeClass = c;
        if (pTypeClass.isArray()) {
            pTypeClass = pTypeClass.getComponentType();
        }
        String pType = pTypeClass.getName();
        int idx = pType.lastIndexOf('.');
        if (idx != -1) {
            pType = pType.substring(idx + 1);
        }
        if (c.isArray()) {
            pType += "[]";
        }
        return pType;
    }

    private static void getOptionHelp(List<String> options, Class<?> c, Option option, String pType) {
        if (null != option) {
            String pName;
            boolean isBool = Boolean.class.equals(c) || boolean.class.equals(c);
            if (isBool) {
                pName = "[-" + option.name() + ']';
            } else {
                pName = "[-" + option.name() + " <" + pType + ">]";
            }
            options.add(pName);
            options.add(option.description());
        }
    }

    private static void getArgumentHelp(List<String> arguments, Argument argument, String pType) {
        String pName = null;
        if (null != argument) {
            if (argument.required()) {
                pName = '<' + pType + '>';
            } else {
                pName = '[' + pType + ']';
            }
            arguments.add(pName);
            arguments.add(argument.description());
        }
    }

    private static <A extends Annotation> A getAnnotation(Annotation[] annotations, Class<A> clazzA) {
        if (null != annotations) {
            for (Annotation a : annotations) {
                if (a.annotationType().equals(clazzA)) {
                    return (A) a;
                }
            }
        }
        return null;
    }
}
