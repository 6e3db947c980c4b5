/*
 * Holds one titled tree entry with public fields and its child list; entries sort by title,
 * ignoring case.
 */
package com.bbpos.transport;

import java.util.List;

// Tree node ordered by title, ignoring case.
final class TreeNode implements Comparable {
  public String title;
  public String name;
  public String description;
  public boolean isDirectory;
  public List<TreeNode> children;
  
  @Override
  public final int compareTo(Object other)
  {
      // A non-TreeNode argument throws ClassCastException, and a null title on either side throws
      // NullPointerException.
      return title.compareToIgnoreCase(((TreeNode) other).title);
  }
}
