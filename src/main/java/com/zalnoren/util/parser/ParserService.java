package com.zalnoren.util.parser;

import java.io.OutputStream;

import org.osgi.annotation.versioning.ProviderType;

/**
 * the service interface for command parser.
 */
@ProviderType
public interface ParserService {

    /**
     * set output stream (terminal) to write parser output
     * @param out 
     */
    void setOutputStream(OutputStream out);

    /**
     * parse a command string
     * @param line 
     */
    void parseCommand(String line);

    /**
     * get instance of the parser
     * @return 
     */
    ParserService getInstance();
    
    /**
     * clean up
     */
    void release();

    /**
     * get name of the group that the commands are designed to (or configured for)
     * @return group name
     */
    String getCurrectGroupName();

    /**
     * allows setting a flag to turn print of prompt in the parser
     * @param flag 
     */
    void setPromptEnabled(boolean flag);

}
