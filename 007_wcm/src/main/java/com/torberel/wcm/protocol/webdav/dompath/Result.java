package com.torberel.wcm.protocol.webdav.dompath;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Collects nodes in insertion order without duplicates. A lone node is kept in m_node; the array
 * is created only when a second node or a batch arrives.
 */
final class Result {

   private static final Node[] EMPTY_NODES = new Node[0];

   private final IContext m_context;
   private Node[] m_nodes;
   private int m_length;
   private Node m_node;

   /**
    * Construct a result set using a context.
    */
   public Result(IContext context) {
      m_context = context;
   }

   /**
    * Add a list of nodes.
    *
    * @param nodes The nodes to add.
    */
   public final void add(List nodes) {
      int len = nodes.size();
      // Room is reserved for the whole batch, even if duplicates are dropped later.
      ensureAdditionalCapacity(len);
      for (int i = 0; i < len; i++) {
         addInternal((Node)nodes.get(i));
      }
   }

   /**
    * Add a list of nodes. Checks for duplicates.
    *
    * @param nodes The nodes to add.
    */
   public final void add(Node[] nodes) {
      ensureAdditionalCapacity(nodes.length);
      for (int i = 0; i < nodes.length; i++) {
         addInternal(nodes[i]);
      }
   }

   /**
    * Add a single node. Ensures that all nodes are unique.
    *
    * @param node The nodes to add.
    */
   public final void add(Node node) {
      // Null nodes are ignored.
      if (node != null) {
         ensureAdditionalCapacity(1);
         addInternal(node);
      }
   }

   /**
    * Clears the result.
    */
   public final void clear() {
      // Keeps the allocated array so it can be reused.
      m_node = null;
      m_length = 0;
   }

   /**
    * Returns the resulting node array.
    *
    * @return The resulting nodes.
    */
   public final Node[] getNodes() {
      if (m_nodes == null) {
         if (m_node != null) {
            return new Node[] { m_node };
         }
         return EMPTY_NODES;
      }
      if (m_length == 0) {
         return EMPTY_NODES;
      }
      // When the array is exactly full, the array itself is returned rather than a copy.
      if (m_length == m_nodes.length) {
         return m_nodes;
      }
      Node[] nodes = new Node[m_length];
      System.arraycopy(m_nodes, 0, nodes, 0, m_length);
      return nodes;
   }

   /**
    * Tests whether the result set is emtpy.
    *
    * @return True if no nodes are present.
    */
   public final boolean isEmpty() {
      return (m_length == 0) && (m_node == null);
   }

   /**
    * Returns the resulting context.
    *
    * @return The resulting context.
    */
   public final IContext toContext() {
      return m_context.newInstance(getNodes());
   }

   /**
    * Must run before addInternal, which writes without bounds checks. Adding one node to an empty
    * result stays in single-node mode. Otherwise the array gets room for the batch plus 10, and
    * any lone node moves to slot 0.
    */
   private final void ensureAdditionalCapacity(int additional) {
      if (m_nodes == null) {
         if ((additional == 1) && (m_node == null)) {
            return;
         }
         m_nodes = new Node[additional + 10];
         m_length = 0;
         if (m_node != null) {
            m_nodes[0] = m_node;
            m_length = 1;
            m_node = null;
         }
      } else {
         int needed = m_length + additional;
         if (needed > m_nodes.length) {
            // Grows to double the size or to the exact need, whichever is larger. With 11 slots
            // full, adding 30 gives 41, not 22.
            int newSize = 2 * m_nodes.length;
            Node[] nodes = new Node[(needed > newSize) ? needed : newSize];
            System.arraycopy(m_nodes, 0, nodes, 0, m_length);
            m_nodes = nodes;
         }
      }
   }

   private final void addInternal(Node node) {
      if (m_nodes != null) {
         // A linear scan, so n adds cost O(n²) comparisons; the hash check filters before equals
         // is called.
         int nodeHash = node.hashCode();
         for (int i = 0; i < m_length; i++) {
            Node other = m_nodes[i];
            if ((nodeHash == other.hashCode()) && node.equals(other)) {
               return;
            }
         }
         m_nodes[m_length++] = node;
      } else {
         // Reached only when no node is stored yet, so nothing is overwritten.
         m_node = node;
      }
   }
}
