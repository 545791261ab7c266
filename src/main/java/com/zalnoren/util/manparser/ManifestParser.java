/*
 * Parses the value of a manifest header into a ManifestHeader: clauses split on ',', their parts
 * on ';', both outside double quotes. Leading parts are clause names, then come attributes k=v,
 * typed attributes k:Type=v and directives k:=v. Headers that are not in clause syntax are kept
 * whole as one atomic clause. The header's clauses are turned into the requirements and
 * capabilities of their namespace as ManifestEntry objects.
 */
package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.List;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

import com.zalnoren.util.meta.TypedValue;

/**
 * Parses manifest headers.
 * 
 */
public final class ManifestParser {
    /**
     * The headers in clause syntax, with the namespace of the requirements and of the
     * capabilities they give; "" means the clause name is the namespace.
     */
    private static final String[][] HEADERS = new String[][] {
        { "Import-Package", "osgi.wiring.package", null },
        { "DynamicImport-Package", "osgi.wiring.package", null },
        { "Export-Package", null, "osgi.wiring.package" },
        { "Require-Bundle", "osgi.wiring.bundle", null },
        { "Fragment-Host", "osgi.wiring.host", null },
        { "Bundle-SymbolicName", null, "osgi.wiring.bundle" },
        { "Require-Capability", "", null },
        { "Provide-Capability", null, "" },
        { "Bundle-NativeCode", "osgi.native", null },
        { "Bundle-RequiredExecutionEnvironment", "osgi.ee", null },
        { "Bundle-ClassPath", null, null },
        { "Bundle-ActivationPolicy", null, null }
    };

    private ManifestParser() {
    }

    /**
     * Parses a manifest header.
     * 
     * @param name the name of the header
     * @param value the value of the header
     * 
     * @return the parsed header
     * @throws InvalidManifestException if the value is not valid for the header
     */
    public static ManifestHeader parse(final String name, final String value) throws InvalidManifestException {
        final String line = name + ": " + value;
        if (find(name) == null){
            return new ManifestHeader(name, value);
        }
        final boolean nativeCode = "Bundle-NativeCode".equals(name);
        final List<ManifestClause> clauses = new ArrayList<ManifestClause>();
        for (String raw : split(value, ',', line)){
            final List<String> names = new ArrayList<String>();
            final List<String> params = new ArrayList<String>();
            final List<Object> paramVals = new ArrayList<Object>();
            final List<String> dirs = new ArrayList<String>();
            final List<String> dirVals = new ArrayList<String>();
            for (String part : split(raw, ';', line)){
                final int eq = indexOfEquals(part);
                if (eq == -1){
                    if (!params.isEmpty() || !dirs.isEmpty()){
                        throw new InvalidManifestException("Clause name after attributes: " + part, line);
                    }
                    names.add(part);
                    continue;
                }
                final boolean directive = eq > 0 && part.charAt(eq - 1) == ':';
                String key = part.substring(0, directive ? eq - 1 : eq).trim();
                final String val = unquote(part.substring(eq + 1).trim(), line);
                if (key.length() == 0 || val.length() == 0){
                    throw new InvalidManifestException("Missing name or value: " + part, line);
                }
                if (directive){
                    dirs.add(key);
                    dirVals.add(val);
                    continue;
                }
                final int colon = key.indexOf(':');
                params.add(colon == -1 ? key : key.substring(0, colon).trim());
                paramVals.add(colon == -1 ? val : typed(key.substring(colon + 1).trim(), val, line));
            }
            if (names.isEmpty()){
                throw new InvalidManifestException("Missing clause name: " + raw, line);
            }
            if (nativeCode){
                final NativeClause nc = new NativeClause(String.join(";", names), params, paramVals, dirs, dirVals, raw);
                try {
                    nc.generateFilter();
                } catch (IllegalArgumentException iae){
                    throw new InvalidManifestException(iae.getMessage(), line);
                }
                clauses.add(nc);
            } else {
                for (String clauseName : names){
                    clauses.add(new ManifestClause(clauseName, params, paramVals, dirs, dirVals, raw));
                }
            }
        }
        return new ManifestHeader(clauses, name, value);
    }

    /**
     * Returns the requirements that a header of a resource gives.
     * 
     * @param header the parsed header
     * @param res the resource the header belongs to, may be <code>null</code>
     * 
     * @return the requirements, empty if the header gives none
     */
    public static List<Requirement> getRequirements(final ManifestHeader header, final Resource res) {
        return new ArrayList<Requirement>(entries(header, res, 1));
    }

    /**
     * Returns the capabilities that a header of a resource gives.
     * 
     * @param header the parsed header
     * @param res the resource the header belongs to, may be <code>null</code>
     * 
     * @return the capabilities, empty if the header gives none
     */
    public static List<Capability> getCapabilities(final ManifestHeader header, final Resource res) {
        return new ArrayList<Capability>(entries(header, res, 2));
    }

    private static List<ManifestEntry> entries(final ManifestHeader header, final Resource res, final int side) {
        final List<ManifestEntry> entries = new ArrayList<ManifestEntry>();
        final String[] row = find(header.getName());
        final String namespace = row != null ? row[side] : null;
        if (namespace == null){
            return entries;
        }
        if (namespace.equals("osgi.native") || namespace.equals("osgi.ee")){
            entries.add(new ManifestEntry(header, res, namespace));
            return entries;
        }
        for (ManifestClause clause : header.getClauses()){
            entries.add(namespace.length() == 0 ? new ManifestEntry(clause, res) : new ManifestEntry(clause, res, namespace));
        }
        return entries;
    }

    private static String[] find(final String name) {
        for (int i = 0; i < HEADERS.length; i++){
            if (HEADERS[i][0].equalsIgnoreCase(name)){
                return HEADERS[i];
            }
        }
        return null;
    }

    /**
     * Splits text at the separator outside double quotes into trimmed parts, none of them empty.
     */
    private static List<String> split(final String text, final char separator, final String line) throws InvalidManifestException {
        final List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++){
            final char c = i < text.length() ? text.charAt(i) : separator;
            if (c == '"' && i < text.length()){
                quoted = !quoted;
            } else if (c == separator && (!quoted || i == text.length())){
                if (quoted){
                    throw new InvalidManifestException("Unterminated quote", line);
                }
                final String part = text.substring(start, i).trim();
                if (part.length() == 0){
                    throw new InvalidManifestException("Empty clause or parameter", line);
                }
                parts.add(part);
                start = i + 1;
            }
        }
        return parts;
    }

    private static int indexOfEquals(final String part) {
        final int quote = part.indexOf('"');
        final int eq = part.indexOf('=');
        return quote != -1 && quote < eq ? -1 : eq;
    }

    private static String unquote(final String value, final String line) throws InvalidManifestException {
        if (!value.startsWith("\"")){
            return value;
        }
        if (value.length() < 2 || !value.endsWith("\"")){
            throw new InvalidManifestException("Text after quoted value: " + value, line);
        }
        return value.substring(1, value.length() - 1);
    }

    private static Object typed(final String type, final String value, final String line) throws InvalidManifestException {
        try {
            if (type.equals("List") || type.startsWith("List<") && type.endsWith(">")){
                final String elementType = type.length() > 4 ? type.substring(5, type.length() - 1).trim() : "String";
                final List<Object> list = new ArrayList<Object>();
                for (String element : value.split(",")){
                    list.add(typed(elementType, element.trim(), line));
                }
                return list;
            } else if (type.equals("String")){
                return value;
            } else if (type.equals("Version")){
                return TypedValue.getVersion(value);
            } else if (type.equals("Long")){
                return Long.valueOf(value);
            } else if (type.equals("Double")){
                return Double.valueOf(value);
            }
        } catch (IllegalArgumentException iae){
            throw new InvalidManifestException("Invalid " + type + " value: " + value, line);
        }
        throw new InvalidManifestException("Unknown attribute type: " + type, line);
    }
}
