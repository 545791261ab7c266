package com.zalnoren.util.xml;

import java.util.Enumeration;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A class which represents an XML tag.
 * A Tag is a tuple containing a name, a content and number of attributes(pair
 * containing name and value). Every tag except the root could have a parent tag
 * and any of its children listed in an array.
 */

@Deprecated
@ProviderType
public interface Tag {

  /**
   * Returns the value of the specified attribute of this tag or 'null'
   * if this Attribute does not exist.
   *
   * @param name the name of the attribute
   * @return the value of the attribute
   */
  public String getAttribute(String name);

  /**
   * Returns an enumeration of the attribute's names in the tag, or an
   * empty enumeration if the tag has no attributes.
   *
   * @return an enumeration of the attribute's names which are represented as
   * strings, or an empty enumeration if the tag has no attributes
   */
  public Enumeration<String> getAttributeNames();

  /**
   * Returns an enumeration of the attributes values in the tag, or an
   * empty enumeration if the tag has no attributes.
   *
   * @return an enumeration of the attribute's values which are represented
   * as strings, or an empty enumeration if the tag has no attributes
   */
  public Enumeration<String> getAttributeValues();

  /**
   * Returns the name of the tag.
   *
   * @return the tag's name
   */
  public String getName();

  /**
   * Returns the content of the tag as string.
   *
   * @return the content of the tag.
   */
  public String getContent();

  /**
   * Returns the number of the line which holds the starting tag.
   *
   * @return the number of the line.
   */
  public int getLine();

  /**
   * Returns the number of the children of this tag.
   *
   * @return the number of the children.
   */
  public int size();

  /**
   * Returns the tag at the specified position in this tag.
   *
   * @param index index of the sub-tag to return.
   * @return the tag at the specified position in this tag.
   * @exception ArrayIndexOutOfBoundsException if index is negative or not less
   * than the size of this tag.
   */
  public Tag getTagAt(int index);
  
  /**
   * Returns the content identified by the given index, using the given encoding.
   */
  public String getContent(int index, String encoding);

}
