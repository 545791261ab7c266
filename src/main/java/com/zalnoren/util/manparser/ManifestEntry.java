/*
 * Adapts parsed manifest data to the OSGi Capability and Requirement interfaces, copying clause
 * attributes and directives into maps that the getters return. The clause constructors map a
 * single clause, either under a given namespace or under the clause's own name. The header
 * constructor builds an osgi.native or osgi.ee requirement whose only content is a filter
 * directive combined from all the header's clauses. ManifestClause.match reads these maps when
 * comparing a requirement with a capability.
 */
package com.zalnoren.util.manparser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * <code>ManifestEntry</code> represents a manifest header entry.
 * It forms the basis for using <code>ManifestHeader</code> as a 
 * capability or resource requirement.
 * 
 */
class ManifestEntry implements Capability, Requirement {
    private String namespace;
    private Resource res;
    private final Map<String, Object> attributes = new HashMap<String, Object>(2);
    private final Map<String, String> directives = new HashMap<String, String>(1);
    private ManifestClause clause;
    private String repr;

    /**
     * Creates a new ManifestEntry.
     * @param clause the associated manifest clause.
     * @param res the resource
     * @param namespace the namespace
     */
    ManifestEntry(final ManifestClause clause, final Resource res, final String namespace) {
        this.res = res;
        this.namespace = namespace;
        this.clause = clause;
        this.repr = null;

        // The namespace itself becomes an attribute holding the clause name; a clause attribute
        // with the same key, copied next, overwrites it.
        attributes.put(namespace, clause.getClause());
        final AttributePair[] attrs = clause.getAttributes();
        final AttributePair[] dirs = clause.getDirectives();
        for (int i = 0; i < attrs.length; i++){
            attributes.put(attrs[i].key, attrs[i].value);
        }
        for (int i = 0; i < dirs.length; i++){
            // Directive values are cast to String, so a non-String directive value throws
            // ClassCastException.
            directives.put(dirs[i].key, (String)dirs[i].value);
        }
    }

    /**
     * Creates a new ManifestEntry.
     * @param header the associated manifest header.
     * @param res the resource
     * @param namespace the namespace
     */
    ManifestEntry(final ManifestHeader header, final Resource res, final String namespace) {
        // For any other namespace nothing is set: namespace, resource and clause stay null, and
        // both maps stay empty.
        if ("osgi.native".equals(namespace)){
            initNativeHeader(header, res);
        } else if ("osgi.ee".equals(namespace)){
            initEEHeader(header, res);
        }       
    }    

    /**
     * Initializes the current <code>ManifestEntry</code>
     * based on a native header.
     * 
     * @param nativeHeader the header used for initializing this entry
     * @param res the host resource to which the header belongs
     */
    void initNativeHeader(final ManifestHeader nativeHeader, final Resource res){
        this.res = res;
        this.namespace = "osgi.native";
        this.repr = nativeHeader.toString();
        this.clause = null;
        
        final List<ManifestClause> clauses = nativeHeader.getClauses();
        final int size = clauses.size();
        boolean isEmpty = true;
        final StringBuilder sb = new StringBuilder(); 
        
        // Two or more clauses are ORed as (|...); a single clause's filter is used bare.
        if  (size > 1){
            sb.append("(|");
        }
        
        for (int i = 0; i < clauses.size(); i++){
            // Every clause of the header must be a NativeClause, or the cast throws.
            final NativeClause nc = (NativeClause)clauses.get(i);
            if (nc.isOptionalClause()){
                // An optional marker clause is honoured only in last position, where it makes the
                // whole requirement optional; elsewhere it is ignored.
                if (i == (clauses.size() - 1)){
                    directives.put("resolution", "optional");
                }
            } else {
                String inner = nc.generateFilter();
                if (inner != null){
                    sb.append(inner);
                    isEmpty = false;
                }
            }
        } 


        if (size > 1){   
            sb.append(')');
        }
        
        // Guards against an empty filter: with several clauses but no generated filters, the
        // builder holds just (|), which is three characters, and no filter directive is set.
        if (!isEmpty && sb.length() > 3){
            this.directives.put("filter", sb.toString());
        }
    }
    
    /**
     * Initializes the current <code>ManifestEntry</code>
     * based on a execution environment header.
     * 
     * @param eeHeader the header used for initializing this entry
     * @param res the host resource to which the header belongs
     */
    void initEEHeader(final ManifestHeader eeHeader, final Resource res){
        this.res = res;
        this.namespace = "osgi.ee";
        this.repr = eeHeader.toString();
        this.clause = null;
        
        final List<ManifestClause> clauses = eeHeader.getClauses();
        StringBuffer sb = new StringBuffer();
        
        // Same OR wrapping as the native case, so J2SE-1.5 followed by JavaSE-1.6 becomes
        // (|(&(osgi.ee=JavaSE)(version=1.5))(&(osgi.ee=JavaSE)(version=1.6))).
        if (clauses.size() > 1){
            sb.append("(|");
        } 
        
        for (ManifestClause clause : clauses){
            sb.append(clause.generateEEFilter()); 
        }
        
        if (clauses.size() > 1){
            sb.append(')');
        }
        
        // Set unconditionally; a header with no clauses yields an empty filter string.
        directives.put("filter", sb.toString());
    }

    /**
     * Creates a new ManifestEntry.
     * @param clause the associated manifest clause.
     * @param res the resource
     */
    ManifestEntry(final ManifestClause clause, final Resource res) {
        this.res=res;
        this.clause = clause;
        // Here the clause name is the namespace and, unlike the first constructor, it is not added
        // as an attribute.
        this.namespace = clause.getClause();
        this.repr = null;
        final AttributePair[] attrs = clause.getAttributes();
        final AttributePair[] dirs = clause.getDirectives();
        for (int i = 0; i < attrs.length; i++){
            attributes.put(attrs[i].key, attrs[i].value);
        }
        for (int i = 0; i < dirs.length; i++){
            directives.put(dirs[i].key, (String)dirs[i].value);
        }
    }

    /** 
     * @see Capability#getNamespace()
     */
    public String getNamespace() {
        return namespace;
    }

    /** 
     * @see Capability#getDirectives()
     */
    public Map<String, String> getDirectives() {
        // Returns the entry's own map, so changes by a caller alter this entry.
        return directives;
    }

    /** 
     * @see Capability#getAttributes()
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /** 
     * @see Capability#getResource()
     */
    public Resource getResource() {
        return res;
    }

    /** 
     * @see Object#toString()
     */
    public String toString(){
        // Header-built entries print their header text; clause-built ones print the clause's raw
        // text.
        return repr != null ? repr : clause.toString();
    }
};
