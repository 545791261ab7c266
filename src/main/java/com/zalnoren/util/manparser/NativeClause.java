/*
 * A clause of the Bundle-NativeCode header: its name holds the library paths, and its osname,
 * osversion, processor, language and selection-filter attributes, each of which may repeat, turn
 * into a filter over the osgi.native capability. The lone "*" clause marks the header optional.
 */
package com.zalnoren.util.manparser;

import java.util.List;

import org.osgi.framework.VersionRange;

/**
 * Represents a clause of the Bundle-NativeCode manifest header.
 * 
 */
public class NativeClause extends ManifestClause {
    /**
     * Filter attributes of the osgi.native namespace, by clause attribute name.
     */
    private static final String[][] NATIVE_ATTRIBUTES = new String[][] {
        { "osname", "osgi.native.osname" },
        { "processor", "osgi.native.processor" },
        { "language", "osgi.native.language" },
        { "osversion", "osgi.native.osversion" }
    };

    /**
     * Creates a new native clause.
     * 
     * @param clause the library paths of the clause, separated by ';', or "*"
     * @param params the clause attributes
     * @param paramVals the attribute values
     * @param directives the clause directives
     * @param dirVals the directive values
     * @param raw the raw clause 
     */
    NativeClause(final String clause, final List<String> params, final List<Object> paramVals, final List<String> directives, final List<String> dirVals, final String raw) {
        super(clause, params, paramVals, directives, dirVals, raw);
    }

    /**
     * Returns <code>true</code> if this is the optional clause "*".
     * 
     * @return <code>true</code> if this is the optional clause "*"
     */
    public boolean isOptionalClause() {
        return "*".equals(getClause());
    }

    /**
     * Returns the filter over the osgi.native capability that this clause asks for: values of one
     * attribute are ORed, the attributes ANDed, the selection filter added as it is.
     * 
     * @return the filter, or <code>null</code> if the clause names no environment
     */
    String generateFilter() {
        final StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < NATIVE_ATTRIBUTES.length; i++){
            count += appendOr(sb, NATIVE_ATTRIBUTES[i][0], NATIVE_ATTRIBUTES[i][1]);
        }
        for (int i = 0; i < parameters.length; i++){
            if (parameters[i].key.equals("selection-filter")){
                sb.append(parameters[i].value);
                count++;
            }
        }
        if (count == 0){
            return null;
        }
        return count > 1 ? "(&" + sb + ')' : sb.toString();
    }

    private int appendOr(final StringBuilder sb, final String key, final String nativeKey) {
        final StringBuilder or = new StringBuilder();
        int values = 0;
        for (int i = 0; i < parameters.length; i++){
            if (parameters[i].key.equals(key)){
                final String value = String.valueOf(parameters[i].value);
                // osversion is a version range; a single version means that version or higher.
                or.append(key.equals("osversion") ? new VersionRange(value).toFilterString(nativeKey)
                        : "(" + nativeKey + "~=" + value + ')');
                values++;
            }
        }
        if (values > 0){
            sb.append(values > 1 ? "(|" + or + ')' : or);
        }
        return values > 0 ? 1 : 0;
    }
}
