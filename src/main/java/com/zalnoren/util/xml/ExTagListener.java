package com.zalnoren.util.xml;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Extended Tag listener interface.
 *
 * Used by the SxmlParser to bring the parser events to the outside world.
 *
 * Note: All these functions will be called from the same parsing thread. A blocking call in any of
 * them would block the outside world by blocking the parsing thread.
 */

@Deprecated
@ConsumerType
public interface ExTagListener {

  /**
   * Notifies the ExTagListener that a new tag has been opened.
   * Used by the SxmlParser to notify the parser listeners that a new Tag has been opened.
   *
   * @param tag Tag object representing the opened tag
   */
  public void startTag(Tag tag);

  /**
   * Notifies the ExTagListener that the last opened tag has been closed, e.g. the end of the tag
   * has been encountered.
   * Used by the SxmlParser to notify the parser listeners that a tag has been closed.
   *
   * @param tag Tag object representing the closed tag
   */
  public void endTag(Tag tag);
}
