/*
 * Holds the error and warning texts of the xml package's parsers and writer as public String
 * constants. Several texts carry indexed placeholders such as {0}, which callers fill with values
 * like tag names or line numbers. The static initializer passes BUNDLE_NAME and this class to
 * NLS.initializeMessages once, when the class is initialized. The private constructor keeps the
 * class from being instantiated.
 */
package com.zalnoren.util.xml;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Class with default values of the messages.
 */

@Deprecated
public final class Messages extends NLS {
    
  /**
   * Holds the path and the name of the file
   * which will be used for loading the messages.
   */
  public static final String BUNDLE_NAME = 
    "com.zalnoren.util.xml.messages";
  
  /**
   * The locale in which the messages should be displayed.
   */
  public static final String LOCALE = "";

  /**
   * Constants, which used by SxmlParser
   */
  public static final String STRING_EXPECTED = "'{0}' string expected.";
  /**
   * Raised when input ends while the XML is still incomplete, for example inside an open tag.
   */
  public static final String EOS = "End-of-stream reached before the end of XML.";
  public static final String DOCUMENT_NOT_OPEN = "Document is not open";
  /**
   * Takes three arguments: parent "a", index 2 and child "b" give "There is no such a tag. [Parent
   * tag name] = [a], [child tag index] = 2, [child tag name] = [b]".
   */
  public static final String NO_TAG = "There is no such a tag. [Parent tag name] = [{0}], [child tag index] = {1}, [child tag name] = [{2}]";



  /**
   * XPPXMLParser constants
   */
  public static final String STANDALONE_EXPECTED = "'standalone' attribute expected.";
  public static final String LINE_POS = "[Line: {0}, Pos: {1}]  {2}";
  public static final String EQUAL_EXPECTED = "'=' expected.";
  public static final String CLOSE_TAG3_EXPECTED = "'?>' expected.";
  public static final String XMLPROLOG_EXPECTED = "XML prolog '<?xml' is not expected at this position.";
  public static final String GT_EXPECTED = "'>' expected.";
  /**
   * Used when the first bytes are neither '<' nor a byte-order mark.
   */
  public static final String UNKNOWN_FORMAT_ENCODING = "Unknown format/encoding. The XML file must begin with '<' or Byte-order mark (BOM) sequence";
  public static final String ENCODING_STANDALONE_EXPECTED = "'encoding', 'standalone' or '?>' expected.";
  public static final String LT_EXPECTED = "'<' expected.";
  public static final String ILLEGAL_CHARACTER = "Illegal character.";
  public static final String TAGNAME_EXPECTED = "Tag name expected.";
  public static final String HEX_CHAR_EXPECTED = "Hexadecimal character expected.";
  public static final String CLOSE_TAG1_EXPECTED = "'/' or tag name expected.";
  public static final String COMMENT_CLOSE_EXPECTED = "'-->' expected.";
  public static final String CDATA_EXPECTED = "'CDATA' expected.";
  public static final String OPENSQBRACKET_EXPECTED = "'[' expected.";
  public static final String CLOSE_CDATA_EXPECTED = "']]>' expected.";
  public static final String DASH_EXPECTED = "'-' expected.";
  public static final String QUESTIONMARK_EXPECTED = "'?' expected.";
  public static final String DECIMAL_CHAR_EXPECTED = "Decimal character expected.";
  public static final String SEMICOLON_EXPECTED = "';' expected.";
  public static final String QUOT_EXPECTED = "''' or '\"' expected.";
  public static final String CLOSE_TAG2_EXPECTED = "'>', '/>' or more attributes expected.";
  public static final String VERSION_EXPECTED = "'version' attribute expected.";
  /**
   * Its single argument names one tag that may still be open; the text ends with a trailing space.
   */
  public static final String NOT_ALL_TAGS_CLOSED = "Tags are not all closed. Possibly, '{0}' is unclosed. ";
  public static final String TAGNAME2_EXPECTED = "Tag name, '?' or '!' expected.";
  public static final String CONTENT_EXPECTED = "Content data, new tag or closing tag expected.";
  /**
   * {0} is the element name that was expected and {1} is the name that was found.
   */
  public static final String EXPECTED_ELEMENT = "Expected element name '{0}', not '{1}'";
  /**
   * {0} and {1} are two forms of the rejected character.
   */
  public static final String CHARACTER_NOT_ALLOWED_IN_OUTPUT = "character {0} ({1}) is not allowed in output";
  public static final String PROLOG_ALREADY_WRITTEN = "Prolog already written";
  public static final String NULL_ATTRIBUTE_NAME = "Attribute name is null";
  public static final String ERR_ENTITY_EXPECTED = "Entity reference or Character reference expected.";
  public static final String OPENING_TAG_CLOSED = "Opening tag is already closed";
  public static final String OUTPUT_STREAM_CANNOT_BE_NULL = "output stream can not be null";
  public static final String CANNOT_ADD_DOCTYPE= "Cannot add DOCTYPE after start tag has been opened!";
  /**
   * {0} is the encoding name that could not be set; parsing then continues with the default
   * encoding.
   */
  public static final String FAIL_SET_ENCODING="[XMLReader] Failed setting the encoding \"{0}\", continue parsing with the default one.";
  public static final String CALLED_ENDENTITY_TOO_MANY_TIMES="Called endEntity too many times.";
  /**
   * Its three arguments are the line, the tag name and the nesting level where the outside
   * exception occurred.
   */
  public static final String EXCEPTION_PROCESSING_TAG="An outside exception occured while processing a tag on line {0}, the tag name is: {1}, the level is: {2}";
  
  /*
   * initialize resource bundle
   */
  static {

    // initialize resource bundle 
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
  /**
   * Private constructor because the class holds only constants.
   */
  private Messages() {
  }
}
