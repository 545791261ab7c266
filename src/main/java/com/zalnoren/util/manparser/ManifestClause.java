/*
 * Holds one parsed clause of a manifest header: its name, its attribute and directive name-value
 * pairs, and the raw text it came from. The lookup methods scan the pair arrays in order and use
 * the first pair whose key matches. The static match methods decide whether a Capability satisfies
 * a Requirement. They use the requirement's filter directive when it has one, and otherwise
 * compare attributes with version-aware rules. generateEEFilter turns the raw text of an
 * execution-environment clause into an LDAP filter over osgi.ee and version, which ManifestEntry
 * joins into an osgi.ee requirement.
 */
package com.zalnoren.util.manparser;

import com.zalnoren.util.meta.TypedValue;
import com.zalnoren.util.misc.BasicUtils;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a manifest clause. 
 * <p>
 * For example the manifest header Import-Package: org.example.api.util,resource;resolution:=optional
 * has the following clauses: org.example.api.util and resource;resolution:=optional. <p>
 * Each clause has the following structure: <br>
 * <code>ClauseName(Directives)*(Parameters)*</code><br>
 * 
 */
public class ManifestClause {
    /**
     * The name of this clause. 
     */
    private final String clause;
    /**
     * The attributes associated with this clause.
     */
    protected AttributePair[] parameters; 
    /**
     * The directives associated with this clause.
     */
    protected AttributePair[] directives;
    /**
     * The raw clause.
     */
    private final String raw;
    
    /**
     * Requirement-side key treated as a version alongside bundle-version and version; it is not
     * among the capability keys tried below.
     */
    private static final String DEPLOYED_VERSION = "deployed-version";
    
    /**
     * Capability attributes tried, in this order, when a requirement asks for a version; the first
     * one that satisfies it ends the search.
     */
    private static final String[] VERSION_ATTRIBUTES = new String[] { 
        "bundle-version", "version"
    };

    private final static Logger LOGGER = LoggerFactory.getLogger(ManifestClause.class.getName());

    /**
     * Creates a new clause.
     * 
     * @param clause the name of the clause
     * @param params the clause attributes
     * @param directives the clause directives
     * @param raw the raw clause 
     */
    ManifestClause(final String clause, final AttributePair[] params, final AttributePair[] directives, final String raw) {
        // Stores the arrays as given, so later changes made by the caller show through the
        // getters.
        this.clause = clause;
        this.parameters = params;
        this.directives = directives;
        this.raw = raw;
    }
    
    /**
     * Creates a new clause.
     * 
     * @param clause the name of the clause
     * @param params the clause attributes
     * @param paramVals the attribute values
     * @param directives the clause directives
     * @param dirVals the directive values
     * @param raw the raw clause 
     */
    ManifestClause(final String clause, final List<String> params, final List<Object> paramVals, final List<String> directives, final List<String> dirVals, final String raw) {
        // Pairs params with paramVals and directives with dirVals by position; each value list
        // must be at least as long as its name list or next() throws NoSuchElementException, and
        // surplus values are ignored.
        this.clause = clause;
        this.parameters = new AttributePair[params.size()];
        this.directives = new AttributePair[directives.size()];
        
        ListIterator<String> it1 = params.listIterator();
        ListIterator<Object> it2 = paramVals.listIterator();
        int index = 0;
        while (it1.hasNext()){
            this.parameters[index++] = new AttributePair(it1.next(), it2.next());
        }
        
        it1 = directives.listIterator();
        ListIterator<String> it3 = dirVals.listIterator();
        index = 0;
        while (it1.hasNext()){
            this.directives[index++] = new AttributePair(it1.next(), it3.next());
        }
         
        this.raw = raw;
    }
    
    /**
     * Creates a new <code>ManifestClause</code>. No attributes and directives
     * are present.
     * 
     * @param clause
     *            the name of the clause
     * @param raw
     *            the raw clause
     */
    ManifestClause(final String clause, final String raw) {
        // Only the name and raw text are set; parameters and directives stay null, so
        // getAttributes and getDirectives return null for clauses built this way.
        this.clause = clause;
        this.raw = raw;
    }
    
    /**
     * Returns the main clause name.
     * 
     * @return the main clause name
     */
    public String getClause() {
        return clause;
    }

    /**
     * Returns the attributes associated with this clause.
     * 
     * @return the name-value pairs associated with this clause, may be empty
     */
    public AttributePair[] getAttributes() {
        return parameters;
    }

    /**
     * Returns the directives included in this clause.
     * 
     * @return the name-value pairs associated with this clause, may be empty
     */
    public AttributePair[] getDirectives() {
        return directives;
    }

    /**
     * Returns the value associated with the specified attribute name or 
     * <code>null</code> if the specified attribute is not found.
     * 
     * @param name the attribute name
     * 
     * @return the value associated with the specified attribute name or 
     * <code>null</code> if the specified attribute is not found
     */
    public Object getAttribute(final String name) {
        // Linear scan; with duplicate keys the earliest pair wins, and an unmatched name yields
        // null.
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].key.equals(name)) {
                return parameters[i].value;
            }
        }
        
        return null;
    }

    /**
     * Returns the value associated with the specified attribute name or 
     * <code>null</code> if the specified attribute is not found.
     * 
     * @param name the attribute name
     * 
     * @return the value associated with the specified attribute name or 
     * <code>null</code> if the specified attribute is not found
     */
    public String getAttributeAsString(final String name) {
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].key.equals(name)) {
                // Casts the stored Object, so a non-String attribute value throws
                // ClassCastException here rather than returning null.
                return (String)parameters[i].value;
            }
        }
        
        return null;
    }
    /**
     * Returns the value associated with the specified directive name or 
     * <code>null</code> if the specified attribute is not found.
     * 
     * @param name the directive name
     * 
     * @return the value associated with the specified directive name or 
     * <code>null</code> if the specified directive is not found
     */
    public String getDirective(final String name) {        
        for (int i = 0; i < directives.length; i++) {
            if (directives[i].key.equals(name)) {
                // Directive values are read as Strings, the same assumption ManifestEntry makes
                // when copying them into its directive map.
                return (String)directives[i].value;
            }
        }
        
        return null;
    }

    /**
     * Returns <code>true</code> if the specified attribute name is contained in
     * this clause.
     * 
     * @param name the attribute name
     * 
     * @return <code>true</code> if the specified attribute name is 
     * contained in this clause
     */
    public boolean hasAttribute(final String name) {
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].key.equals(name)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns <code>true</code> if the specified directive name is contained in
     * this clause.
     * 
     * @param name the directive name
     * 
     * @return <code>true</code> if the specified directive name is 
     * contained in this clause
     */
    public boolean hasDirective(final String name)  {
        for (int i = 0; i < directives.length; i++) {
            if (directives[i].key.equals(name)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns a value indicating the number of parameters attached to this clause and its directives.
     * 
     * @return a value indicating the number of parameters attached
     * to this clause and its directives
     */
    public int size() {
        // Sum of both array lengths; for example two attributes and one directive give 3.
        return parameters.length + directives.length;
    }
    
    /**
     * Returns a value indicating the number of parameters attached to this clause.
     * 
     * @return a value indicating the number of parameters attached to this clause
     */
    public int attributeCount() {
        return parameters.length;
    }

    /**
     * Returns a value indicating the number of directives attached to this clause.
     * 
     * @return a value indicating number of directives attached to this clause
     */
    public int directiveCount() {
        return directives.length;
    }
    
    /**
     * Determine if the specified <code>Capability</code> matches 
     * the specified requirement.
     * 
     * @param r the requirement
     * @param c the capability
     * 
     * @return <code>true</code> if the specified <code>Capability</code> matches 
     * the specified requirement
     */    
    public static boolean match(Requirement r, Capability c) {
        // Lenient default: a higher capability version satisfies the request, and the filter
        // directive is evaluated.
        return match(r, c, false, false);
    }

    /** 
     * Determine if the specified <code>Capability</code> matches 
     * the specified requirement.
     * 
     * @param r <code>Requirement</code> instance
     * @param c <code>Capability</code> instance
     * @param versionStrict if <code>true</code> only the version specified in the
     * requirement is considered acceptable by the matcher.
     * @param skipFilter if <code>true</code> the filter directive of the requirement
     * is not evaluated.
     * 
     * @return <code>true</code> if the specified <code>Capability</code> matches 
     * the specified <code>Requirement</code>
     */
    public static boolean match(Requirement r, Capability c, final boolean versionStrict, final boolean skipFilter) {
        // Capability attributes, fetched either in the filter branch or just after it, so each
        // path reads them once.
        Map<String, Object> ca = null;
        final Map<String, String> cdirs = c.getDirectives();
        if (cdirs != null){
            // A capability whose effective directive is anything other than resolve never matches;
            // a missing directive counts as resolve.
            final String effective = cdirs.get("effective");
            if (effective != null && !effective.equals("resolve")){
                return false;
            } 
        }
        
        if (!skipFilter){
            final Map<String, String> rdirs = r.getDirectives();
            String filter = null;
            if (rdirs != null){
                filter = rdirs.get("filter");
            }
            ca = c.getAttributes();
            // When a filter is present it alone decides the result, and the attribute comparison
            // below is skipped.
            if (filter != null){
                try {
                    // Builds the filter with this bundle's context when one is available,
                    // otherwise with FrameworkUtil; any exception while building or evaluating it
                    // is logged and treated as no match.
                    Bundle bundle = FrameworkUtil.getBundle(ManifestClause.class);
                    BundleContext bundleContext = bundle != null ? bundle.getBundleContext() : null;
                    return bundleContext != null ? bundleContext.createFilter(filter).matches(ca) : FrameworkUtil.createFilter(filter).matches(ca);
                } catch (Exception exc){
                    LOGGER.error(BasicUtils.getStackTrace(exc));
                    return false;
                }
            }
        }
        
        if (ca == null) {
            ca = c.getAttributes();
        }

        Map<String, Object> attr = r.getAttributes();
        // A requirement with no attribute map matches any capability that passed the checks above.
        if (attr == null){
            return true;
        }
        
        //check for range & least arbitrary comparison
        if (ca == null || (ca.isEmpty() && !attr.isEmpty())) {
            // A requirement with an empty attribute map still matches a capability with none,
            // since the loop below then has nothing to check.
            return false; //non-filtered capabilities should match with empty requirements
        } 
        
        for (Map.Entry<String, Object> entry : attr.entrySet()) {
            final String key = entry.getKey();
            final Object expVal = entry.getValue();
            // Version keys compare by version order. Every other key needs expVal.equals of the
            // capability value, so a String and a Long with the same digits do not match.
            if (key.equals("bundle-version") || key.equals("version") || key.equals(DEPLOYED_VERSION)) {
                Version v = null;
                VersionRange vr = null;
                try {
                    // The expected value is first read as a single version. If that throws, it is
                    // tried as a VersionRange such as [1.0,2.0), and a value that is neither is
                    // logged and skipped, so it does not constrain the match.
                    v = (Version) (expVal instanceof Version ? expVal : 
                        expVal instanceof String ? TypedValue.getVersion((String)expVal) :
                        TypedValue.getVersion(expVal.toString()));
                } catch (Exception exc){
                    try {
                        vr = new VersionRange(expVal.toString());
                    } catch (Exception exc2){
                        LOGGER.error(BasicUtils.getStackTrace(exc));
                        continue; //not a valid version and also not a valid range
                    }
                }
                boolean found = false;
                for (int i=0;i<2; i++){
                    Object cver = ca.get(VERSION_ATTRIBUTES[i]);
                    // A capability without this attribute is compared as version 0.0.0; one whose
                    // value cannot be parsed is logged, and the next attribute is tried.
                    Version vt = Version.emptyVersion;
                    if (cver != null) {
                        try {
                            vt = (Version)(cver instanceof Version ? cver : 
                                cver instanceof String ? TypedValue.getVersion((String)cver) :
                                TypedValue.getVersion(cver.toString()));
                        } catch (Exception exc){
                            LOGGER.error(BasicUtils.getStackTrace(exc));
                            continue; //not a valid version
                        }
                    }
                    // Reads as (!versionStrict && v < vt) || v equals vt. For example, requesting
                    // 1.2 against a capability version of 1.5 matches when lenient, since 1.2 <
                    // 1.5. It fails when strict unless bundle-version or version equals 1.2.
                    if (v != null && (!versionStrict && v.compareTo(vt) < 0 || v.equals(vt))){
                        found = true;
                    } else if (vr != null && vr.includes(vt)){
                       // Ranges ignore versionStrict: any capability version the range includes is
                       // accepted, for example 1.5 in [1.0,2.0).
                       found = true;
                    }
                    if (found){
                        break;
                    }
                }
                // Every version key in the requirement must be satisfied by at least one of the
                // capability's version attributes.
                if (!found){
                    return false;
                }
            } else if (!expVal.equals(ca.get(key))){
                return false;
            }
        }
        
        // Reached only when every requirement attribute was satisfied or skipped.
        return true;

    }
    
    private String fixJVMName(String ee){
        // Only a name equal to J2SE, ignoring case, is renamed to JavaSE; combined names such as
        // J2SE/X are left as they are.
        return "J2SE".equalsIgnoreCase(ee) ? "JavaSE" : ee;
    }
    
    /**
     * Splits raw at the first '/' into at most two parts, and each part at its first '-' into a
     * name and a version. For example, OSGi/Minimum-1.2 gives names OSGi and Minimum with versions
     * none and 1.2, and yields (&(osgi.ee=OSGi/Minimum)(version=1.2)). J2SE-1.5 yields
     * (&(osgi.ee=JavaSE)(version=1.5)).
     */
    String generateEEFilter(){
        String eeConst = "osgi.ee";
        String versConst = "version";
        String ee1 = null, vers1 = null, ee2 = null, vers2 = null;
        int ind = raw.indexOf('/');
        String raw1 = ind != -1 ? raw.substring(0, ind).trim() : raw; 
        String raw2 = ind != -1 ? raw.substring(ind + 1).trim() : null;
                
        ind = raw1.indexOf('-');
        ee1 = ind != -1 ? raw1.substring(0, ind).trim() : raw1; 
        vers1 = ind != -1 ? raw1.substring(ind + 1).trim() : null;
        
        if (raw2 != null){
            ind = raw2.indexOf('-');
            ee2 = ind != -1 ? raw2.substring(0, ind).trim() : raw2; 
            vers2 = ind != -1 ? raw2.substring(ind + 1).trim() : null;
            
            String ee = null, vers = null;
            // A null version counts as proper, so a part without '-' keeps its name and
            // contributes no version.
            boolean proper1 = isProperVersion(vers1), proper2 = isProperVersion(vers2);
            String fallbackEE = raw1 + (raw2 != null ? '/' + raw2 : "");
            
            // When neither part has a valid version, the whole trimmed text becomes the
            // environment name and no version test is emitted.
            if (!proper1 && !proper2){
                ee = fallbackEE;
            } else {
                // A part whose version text does not parse, such as JavaSE-compact1, keeps its
                // full text as its name and loses its version.
                if (!proper1){
                    vers1 = null;
                    ee1 = raw1;
                }
                if (!proper2){
                    vers2 = null;
                    ee2 = raw2;
                }
                
                String normalEE = ee1 + (ee2 != null ? '/' + ee2 : "");
                if (vers1 == null){
                    if (!proper2){
                        ee = fallbackEE;
                    } else {
                        ee = normalEE; 
                        vers = vers2;
                    }
                    
                } else if (vers2 == null){
                    if (!proper1){
                        ee = fallbackEE;
                    } else {
                        ee = normalEE; 
                        vers = vers1;
                    }
                }else if (!TypedValue.getVersion(vers1).equals(TypedValue.getVersion(vers2))) {
                    ee = fallbackEE;
                } else {
                    ee = normalEE;
                    vers = vers1;
                }
            }
           
            ee = fixJVMName(ee);
            
            // No version was chosen, so the filter tests only the environment name.
            if (vers == null){
                return "(" + eeConst + '=' + ee + ')';
            }
            
            return "(&(" + eeConst + '=' + ee + ")(" + versConst + '=' + vers + "))";
        } 
        
        // A single part with an unparsable version uses the raw text as the name, without the J2SE
        // rename.
        if (!isProperVersion(vers1)){
            return "(" + eeConst + '=' + raw1 + ')';
        }
        
        if (vers1 != null){
            return "(&(" + eeConst + '=' + fixJVMName(ee1) + ")(" + versConst + '=' + vers1 + "))";
        }
        
        return "(" + eeConst + '=' + fixJVMName(ee1) + ')';
    }
    
    private boolean isProperVersion(String vers){
        // Absent version text is acceptable and means the clause names no version.
        if (vers == null){
            return true;
        }
        
        try {
            // Only the format check matters; Version rejects malformed text with
            // IllegalArgumentException.
            new Version(vers);
            return true;
        } catch (IllegalArgumentException ignore){
            return false;
        }
    }
                
    /** 
     * @see Object#toString()
     */
    public String toString() {
        // Never returns null; a missing raw text prints as an empty string.
        return raw == null ? "" : raw; 
    }
}
