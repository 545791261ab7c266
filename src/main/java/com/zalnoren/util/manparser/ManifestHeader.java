/*
 * Holds a parsed manifest header as its name, its raw text and an ordered list of ManifestClause
 * objects. Clauses are looked up by name with a linear scan. A second constructor wraps a value
 * that is not in clause syntax as one clause named after the header.
 */
package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents a manifest header object. Each manifest header has zero or more
 * clauses. Clauses are separated by ','.
 * 
 */
public class ManifestHeader {
    /**
     * The name of the manifest header.
     */
    private final String name;
    /**
     * A list which holds all the clauses.
     */
    private final List<ManifestClause> clauses;
    /**
     * The raw string the object represents.
     */
    private final String raw;
    
    /**
     * Creates a manifest header object.
     * 
     * @param clauses the clauses <code>List</code>
     * @param name the name of the header
     * @param raw the raw header represented by the object
     */
    ManifestHeader(final List<ManifestClause> clauses, final String name , final String raw) {
        // Keeps the caller's list itself, so getClauses and asList expose that same list and see
        // any later changes to it.
        this.clauses = clauses;
        this.name = name;
        this.raw = raw;
    }
    
    /**
     * Creates a manifest header object. 
     * <p>
     * This method is used when atomic manifest headers are parsed (headers with non-standard value).
     * The header's only attribute will be the whole atomic header, while its name and the clause
     * name will be the header name.
     * 
     * @param name the name of the header
     * @param nonstandard the composition of the header value
     */
    ManifestHeader(final String name, final String nonstandard) {
        this.name = name;
        this.raw = nonstandard;
        clauses = new ArrayList<ManifestClause>(1);
        // The entire value becomes the key of a single attribute whose value is empty, and the
        // clause has no directives. For example, header Foo with value some text gives one clause
        // named Foo carrying an attribute keyed some text.
        AttributePair[] attrs = new AttributePair[] { new AttributePair(nonstandard, "") };
        clauses.add(new ManifestClause(name, attrs, new AttributePair[0], nonstandard));
    }

    /**
     * Returns the Manifest Header name.
     *
     * @return the Manifest Header name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a collection of all the <code>ManifestClause</code> objects
     * included in this manifest header. 
     *  
     * @return a collection of all the <code>ManifestClause</code> objects
     *         included in this manifest header
     */
    public List<ManifestClause> getClauses() {
        return clauses;
    }

    /**
     * Returns the unique clause with the specified name or <code>null</code>.
     * 
     * @param clauseName the name of the clause which will be returned
     *        
     * @return the clause with the specified name or <code>null</code>
     */
    public ManifestClause getClause(final String clauseName) {
        ListIterator<ManifestClause> it = clauses.listIterator();
        while (it.hasNext()){
            final ManifestClause clause = it.next();
            // Returns the first clause with that name; later duplicates are never reached, and no
            // match gives null.
            if (clause.getClause().equals(clauseName)){
                return clause;
            }
        }
        return null;
    }
    
    /**
     * Returns the clauses encapsualted in this class as a list. 
     * 
     * @return clauses as a list
     */
    public List<ManifestClause> asList(){
        // Same list object as getClauses, not a copy.
        return clauses;
    }
      
    /** 
     * @see Object#toString()
     */
    public String toString() {
        // Returns the raw header text exactly as given at construction.
        return raw;
    }
}
