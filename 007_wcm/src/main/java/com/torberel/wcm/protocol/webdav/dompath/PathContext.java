package com.torberel.wcm.protocol.webdav.dompath;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * A class that encapsulates the DOM Path XPath evaluation
 * context. Expressions are evaluated with respect to an implementation
 * of the <code>IContext</code> interface.
 */
class PathContext
   implements IContext {

   /**
    * Shared zero-length arrays. toArray returns this argument unchanged for an empty list, so
    * empty results need no new allocation.
    */
   private static final Node[] EMPTY_NODES = new Node[0];
   private static final String[] EMPTY_STRINGS = new String[0];

   /**
    * Shared constants returned by the newInstance methods. EMPTY_SET resolves to the List
    * constructor, so it is a node set of length zero.
    */
   public static final IContext TRUE = new PathContext(true);
   public static final IContext FALSE = new PathContext(false);
   public static final IContext EMPTY_SET = new PathContext(Collections.EMPTY_LIST);
   public static final IContext EMPTY_STRING = new PathContext("");
   public static final IContext N_0 = new PathContext(0.0D);
   public static final IContext N_1 = new PathContext(1.0D);
   public static final IContext N_2 = new PathContext(2.0D);
   public static final IContext N_3 = new PathContext(3.0D);

   // context type: 1 node set, 2 number, 3 string, 4 boolean, 5 object
   private final int m_type;
   private final Node[] m_nodes;
   /**
    * Only the field that matches m_type is set; the others keep their default values.
    */
   private double m_number;
   private String m_string;
   private boolean m_boolean;
   private Object m_object;
   private int m_position;
   /**
    * Lazy caches filled by calcMinMax and calcStrings. They are computed once and never cleared.
    */
   private boolean m_knownMinMax;
   private double m_maximum;
   private double m_minimum;
   private String[] m_strings;

   /**
    * Gets the parent of node.
    *
    * @param node The node.
    * @return The parent.
    */
   public static final Node GetParent(Node node) {
      // Attributes are not DOM children, so getParentNode returns null for them; the owner element
      // is used as the parent instead.
      switch (node.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
         return ((Attr)node).getOwnerElement();
      default:
         return node.getParentNode();
      }
   }

   /**
    * Converts a string value to a number.
    *
    * @param s The string to convert.
    * @return The numeric value.
    */
   public static final double ToNumber(String s) {
      // Double.parseDouble trims whitespace and accepts forms such as "1e3". "12" gives 12.0 and
      // "abc" gives NaN. A null string throws NullPointerException, which is not caught. NaN
      // compares false with every number, so it never satisfies ==, < or >.
      try {
         return Double.parseDouble(s);
      } catch (NumberFormatException ex) {
         return Double.NaN;
      }
   }

   /**
    * Construct an evaluation context from an arbitrary object.
    *
    * @param start The object.
    */
   private PathContext(Object start) {
      // Reached only through newInstance(Object). There is no node array, so getNodes returns the
      // empty array.
      m_type = TYPE_OBJECT;
      m_nodes = null;
      m_object = start;
   }

   /**
    * Construct an evaluation context from a single node.
    *
    * @param start The node.
    */
   public PathContext(Node start) {
      m_type = TYPE_NODESET;
      m_nodes = new Node[1];
      m_nodes[0] = start;
   }

   /**
    * Construct an evaluation context from a list of nodes.
    *
    * @param start The starting nodes.
    */
   public PathContext(List start) {
      m_type = TYPE_NODESET;
      // Copies the list into a new array. Every element must be a Node, or toArray throws
      // ArrayStoreException. An empty list yields the shared EMPTY_NODES.
      m_nodes = (Node[])start.toArray(EMPTY_NODES);
   }

   /**
    * Construct an evaluation context from a list of nodes.
    *
    * @param nodes The starting nodes.
    */
   public PathContext(Node[] nodes) {
      m_type = TYPE_NODESET;
      // Keeps the caller's array itself, not a copy.
      m_nodes = nodes;
   }

   /**
    * Construct an evaluation context from a number.
    *
    * @param value The starting number.
    */
   public PathContext(double value) {
      m_type = TYPE_NUMBER;
      m_nodes = null;
      m_number = value;
   }

   /**
    * Construct an evaluation context from a string value.
    *
    * @param value The starting string.
    */
   public PathContext(String value) {
      m_type = TYPE_STRING;
      m_nodes = null;
      m_string = value;
   }

   /**
    * Construct an evaluation context from a boolean value.
    *
    * @param value The starting boolean.
    */
   public PathContext(boolean value) {
      m_type = TYPE_BOOLEAN;
      m_nodes = null;
      m_boolean = value;
   }

   /**
    * Return an array of the node list. If this context is not a
    * node list an empty array is returned.
    *
    * @return The starting nodes as an array.
    */
   public Node[] getNodes() {
      if (m_nodes != null) {
         return m_nodes;
      }
      return EMPTY_NODES;
   }

   /**
    * Returns the context type.
    *
    * @return the type enumeration.
    */
   public int getType() {
      return m_type;
   }

   /**
    * Returns the current context value.
    *
    * @return The value.
    */
   public Object getCurrent() {
      // After resetPosition the position is 0, meaning before the first item. Reading the current
      // value moves it to 1, so getCurrent works without a prior nextPosition. Past the end of a
      // node set it returns null.
      if (m_position == 0) m_position = 1;
      switch (m_type) {
      case TYPE_NODESET:
         int pos = m_position - 1;
         return ((m_nodes.length > pos) ? m_nodes[pos] : null);
      case TYPE_NUMBER:
         // A new wrapper object is built on every call.
         return new Double(m_number);
      case TYPE_STRING:
         return m_string;
      case TYPE_BOOLEAN:
         return new Boolean(m_boolean);
      default:
         return m_object;
      }
   }

   /**
    * Returns the current node.
    *
    * @return The current node.
    */
   public Node getCurrentNode() {
      if (m_type == TYPE_NODESET) {
         if (m_position == 0) m_position = 1;
         int pos = m_position - 1;
         return ((m_nodes.length > pos) ? m_nodes[pos] : null);
      }
      return null;
   }

   /**
    * Returns the parent of the node.
    *
    * @param node A node.
    * @return The parent node.
    */
   public Node getParent(Node node) {
      return GetParent(node);
   }

   /**
    * Returns the size of the context.
    *
    * @return The size.
    */
   public int getSize() {
      // A scalar context counts as one item, so a position loop over it runs once.
      return (m_type == TYPE_NODESET)
         ? m_nodes.length : 1;
   }

   /**
    * Returns the position of the context.
    *
    * @return The position.
    */
   public int getPosition() {
      return m_position;
   }

   /**
    * Advances the position of the context.
    *
    * @return false if no longer positioned in the evaluation context.
    */
   public boolean nextPosition() {
      // Positions are 1-based. For three nodes the calls return true at 1, 2 and 3, then false at
      // 4. The position keeps counting past the end.
      return (++m_position <= getSize());
   }

   /**
    * Resets the position of the context prior to re-evaluation.
    */
   public void resetPosition() {
      m_position = 0;
   }

   /**
    * Constructs a new context from a list of nodes.
    *
    * @param nodes The starting nodes.
    * @return A new context.
    */
   public IContext newInstance(Node[] nodes) {
      // Null or empty input maps to the shared EMPTY_SET instead of a new context.
      if ((nodes == null) || (nodes.length == 0)) {
         return PathContext.EMPTY_SET;
      }
      return new PathContext(nodes);
   }

   /**
    * Constructs a new context from a list of nodes.
    *
    * @param startSet The starting nodes.
    * @return A new context.
    */
   public IContext newInstance(List startSet) {
      if (startSet.isEmpty()) {
         return PathContext.EMPTY_SET;
      }
      return new PathContext(startSet);
   }

   /**
    * Constructs a new context from a single node.
    *
    * @param node The starting node.
    * @return A new context.
    */
   public IContext newInstance(Node node) {
      if (node == null) {
         return PathContext.EMPTY_SET;
      }
      return new PathContext(node);
   }

   /**
    * Constructs a new context from a single object.
    *
    * @param start The starting object.
    * @return A new context.
    */
   public IContext newInstance(Object start) {
      return new PathContext(start);
   }

   /**
    * Constructs a new context from a boolean.
    *
    * @param value The starting boolean.
    * @return A new context.
    */
   public IContext newInstance(boolean value) {
      return (value) ? PathContext.TRUE : PathContext.FALSE;
   }

   /**
    * Constructs a new context from an integer.
    *
    * @param value The starting integer.
    * @return A new context.
    */
   public IContext newInstance(int value) {
      // The values 0 to 3 reuse shared constants; any other value gets a new context.
      switch (value) {
      case 0:
         return N_0;
      case 1:
         return N_1;
      case 2:
         return N_2;
      case 3:
         return N_3;
      }
      return new PathContext((double)value);
   }

   /**
    * Constructs a new context from a number.
    *
    * @param value The starting number.
    * @return A new context.
    */
   public IContext newInstance(double value) {
      return new PathContext(value);
   }

   /**
    * Constructs a new context from a string.
    *
    * @param value The starting string.
    * @return A new context.
    */
   public IContext newInstance(String value) {
      // Null is treated like the empty string, so string contexts made here never hold null.
      if ((value == null) || (value.length() == 0)) {
         return EMPTY_STRING;
      }
      return new PathContext(value);
   }

   /**
    * Returns the node set converted to a boolean.
    *
    * @return The boolean value of the node set.
    */
   public boolean toBoolean() {
      // A number is true when it is non-zero and not NaN. An
      // object is true only when it equals Boolean.TRUE.
      switch (m_type) {
      case TYPE_NODESET:
         return (m_nodes.length > 0);
      case TYPE_NUMBER:
         return (m_number != 0.0) && !Double.isNaN(m_number);
      case TYPE_STRING:
         return (m_string.length() > 0);
      case TYPE_BOOLEAN:
         return m_boolean;
      default:
         return m_object.equals(Boolean.TRUE);
      }
   }

   /**
    * Returns the string value of the node set in this context. This is
    * defined by converting the string value of the very first
    * node in the node set.
    *
    * @return The string value of the node set.
    */
   public String toString() {
      switch (m_type) {
      case TYPE_NODESET:
         // Only the first node counts; an empty set gives "".
         return (m_nodes.length > 0) ? toString(m_nodes[0]) : "";
      case TYPE_NUMBER:
         // Uses Java number formatting, so 1.0 becomes "1.0", not "1".
         return String.valueOf(m_number);
      case TYPE_STRING:
         return m_string;
      case TYPE_BOOLEAN:
         return (m_boolean) ? "true" : "false";
      default:
         return m_object.toString();
      }
   }

   /**
    * Returns the numeric value of the node set. This is the first
    * node converted to a string then to a number.
    *
    * @return The number value of the node set.
    */
   public double toNumber() {
      switch (m_type) {
      case TYPE_NODESET:
         // For a node set, this parses the string value of the first node.
         return toNumber(toString());
      case TYPE_NUMBER:
         return m_number;
      case TYPE_STRING:
         return toNumber(m_string);
      case TYPE_BOOLEAN:
         return m_boolean ? 1.0 : 0.0;
      default:
         return toNumber(m_object.toString());
      }
   }

   /**
    * Implements the rules for equality of contexts.
    *
    * @param other The other context to test against.
    * @return true if this context is equal to the other in XPath
    * terms.
    */
   public boolean equals(IContext other) {
      switch (m_type) {
      case TYPE_NODESET:
         // A boolean compares with whether the set is non-empty. Otherwise an empty node set on
         // either side is never equal to anything, including another empty set.
         if (other.getType() == TYPE_BOOLEAN) return other.equals(this);
         if ((m_nodes.length == 0) || (other.getSize() == 0)) return false;
         // Passes this set's strings to the other context, whose type then picks the rule in
         // equals(String[]).
         return other.equals(getStrings());
      case TYPE_NUMBER:
         // When the other side is a node set, the sides are swapped so the node-set branch calls
         // back into equals(String[]) on this context.
         if (other.getType() == TYPE_NODESET) return other.equals(this);
         if (other.getType() == TYPE_BOOLEAN) return other.equals(this);
         return (m_number == other.toNumber());
      case TYPE_STRING:
         if (other.getType() == TYPE_NODESET) return other.equals(this);
         if (other.getType() == TYPE_BOOLEAN) return other.equals(this);
         return m_string.equals(other.toString());
      case TYPE_BOOLEAN:
         // Compares with other.toBoolean(), so any non-empty node set equals true.
         return (m_boolean == other.toBoolean());
      default:
         if (other.getType() == TYPE_NODESET) return other.equals(this);
         return m_object.equals(other.getCurrent());
      }
   }

   /**
    * Tests if this context is equal to an array of strings by converting
    * each node to a string and testing for exact equality.
    *
    * @param strings The strings to compare for equality.
    * @return true if this context is equal to the list of strings.
    */
   public boolean equals(String[] strings) {
      String my[];
      switch (m_type) {
      // Two node sets are equal when any string value of one matches any string value of the
      // other. ["a","b"] and ["b","a"] are equal.
      case TYPE_NODESET: // node list == node list
         my = getStrings();
         for(int i = 0; i < strings.length; i++) {
            for(int j = 0; j < my.length; j++) {
               if(my[j].equals(strings[i])) {
                  return true;
               }
            }
         }
         return false;
      // Each scalar branch succeeds as soon as any one string matches.
      case TYPE_NUMBER: // number == node list
         for (int i = 0; i < strings.length; i++) {
            if (m_number == toNumber(strings[i])) return true;
         }
         return false;
      case TYPE_STRING: // string == node list
         for (int i = 0; i < strings.length; i++) {
            if (m_string.equals(strings[i])) return true;
         }
         return false;
      case TYPE_BOOLEAN: // boolean == node list
         // Against a node set, a boolean is compared with whether the set is non-empty.
         return (m_boolean == (strings.length > 0));
      default: // object == node list
         for (int i = 0; i < strings.length; i++) {
            if (m_object.equals(strings[i])) return true;
         }
         return false;
      }
   }

   /**
    * Tests if this context is greater than another.
    *
    * @param other The other node to compare max to min.
    * @return true if this max > other min.
    */
   public boolean greaterThan(IContext other) {
      // m_nodes != null marks a node set, and an empty one on either side makes the result false.
      // Scalars go straight to the min/max test; an empty other set has a minimum of +Infinity, so
      // that test is false too.
      if ((m_nodes != null) &&
         ((m_nodes.length == 0) || (other.getSize() == 0))) {
         return false;
      }
      // Node sets compare by their extremes. {1, 5} > {3} holds because 5 > 3; one pair satisfying
      // the relation is enough.
      return getMax() > other.getMin();
   }

   /**
    * Tests if this context is greater than or equal to another.
    *
    * @param other The other node to compare max to min.
    * @return true if this max >= other min.
    */
   public boolean greaterOrEqual(IContext other) {
      if ((m_nodes != null) &&
         ((m_nodes.length == 0) || (other.getSize() == 0))) {
         return false;
      }
      return getMax() >= other.getMin();
   }

   /**
    * Converts the node set to an array of strings and returns the maximum
    * value converted to a number.
    *
    * @return Max numeric value of all strings.
    */
   public final double getMax() {
      if (!m_knownMinMax) calcMinMax();
      return m_maximum;
   }

   /**
    * Converts the node set to an array of strings and returns the minimum
    * value converted to a number.
    *
    * @return Min numeric value of all strings.
    */
   public final double getMin() {
      if (!m_knownMinMax) calcMinMax();
      return m_minimum;
   }

   /**
    * Adds all the text descendents of a node in document order
    * to a string buffer.
    *
    * @param node The starting node.
    * @param sb The string buffer destination
    */
   private static void addTextDescendants(Node node, StringBuffer sb) {
      // Only text and CDATA values are collected. Comments, processing instructions and entity
      // reference nodes add nothing. Recursion depth follows element nesting.
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         switch (child.getNodeType()) {
         case Node.CDATA_SECTION_NODE:
         case Node.TEXT_NODE:
            sb.append(child.getNodeValue());
            break;
         case Node.ELEMENT_NODE:
            addTextDescendants(child, sb);
            break;
         }
      }
   }

   /**
    * Calculates the min/max number values of the context.
    */
   private final void calcMinMax() {
      // NaN fails both tests below and is skipped, so the strings "3", "x", "7" give min 3 and max
      // 7. If nothing parses, min stays +Infinity and max stays -Infinity, and every comparison is
      // false.
      if (m_nodes != null) {
         String[] strings = getStrings();
         double min = Double.POSITIVE_INFINITY;
         double max = Double.NEGATIVE_INFINITY;
         for (int i = 0; i < strings.length; i++) {
            double d = toNumber(strings[i]);
            if (d > max) max = d;
            if (d < min) min = d;
         }
         m_maximum = max;
         m_minimum = min;
      } else {
         // For a scalar, min and max are both its single numeric value.
         m_maximum = toNumber();
         m_minimum = m_maximum;
      }
      m_knownMinMax = true;
   }

   /**
    * Gets the string array of the node set.
    *
    * @return The strings.
    */
   private final String[] getStrings() {
      if (m_nodes != null) {
         // Built on first use and cached; the array returned is the cache itself.
         if (m_strings == null) calcStrings();
         return m_strings;
      }
      return EMPTY_STRINGS;
   }

   /**
    * Calculate the node set as an array of strings.
    */
   private final void calcStrings() {
      m_strings = new String[m_nodes.length];
      for (int i = 0; i < m_nodes.length; i++) {
         m_strings[i] = toString(m_nodes[i]);
      }
   }

   /**
    * Converts a string to a number.
    *
    * @param s The string value.
    * @return The numeric value.
    */
   public final double toNumber(String s) {
      return ToNumber(s);
   }

   /**
    * Converts a node to a string value using type specific rules. The
    * value is then converted as a number and returned.
    *
    * @param node The node to convert.
    * @return The numeric value.
    */
   public final double toNumber(Node node) {
      return ToNumber(toString(node));
   }

   /**
    * Converts a node to a string value using type specific rules.
    *
    * @param node The node to convert.
    * @return The string value.
    */
   public final String toString(Node node) {
      switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
      // Elements and documents take the concatenated text of all descendants in document order.
      // Other nodes use getNodeValue, which returns null for types such as document fragments.
      case Node.DOCUMENT_NODE: {
         StringBuffer sb = new StringBuffer();
         addTextDescendants(node, sb);
         return sb.toString();
      }
      default:
         return node.getNodeValue();
      }
   }
}
