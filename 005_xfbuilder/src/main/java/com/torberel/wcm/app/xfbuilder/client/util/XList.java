/*
 * An ArrayList that can be handed to Swing data transfer, offering itself under ListFlavor and its
 * elements as an Object array under the XNode flavor.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.data.XNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class XList extends ArrayList implements Transferable, Serializable {

  public static DataFlavor ListFlavor;

  static {
    try {
      ListFlavor = new DataFlavor(Class.forName("java.util.ArrayList"), "XList");

    } catch (Exception ex) {
      System.out.println("Failed to init /");
    }
  }


  public XList() {
    super();
  }


  public XList(Collection c) {
    super(c);
  }


  public XList(int initialCapacity) {
    super(initialCapacity);
  }


  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    // Flavors are compared by identity, so only the exact shared ListFlavor or XNode.XFlavor
    // instances match; an equal but distinct flavor object throws UnsupportedFlavorException.
    if (flavor == ListFlavor) {
      return this;
    }
    if (flavor == XNode.XFlavor) {
      // The array is a new snapshot of the current elements in list order, so later changes to the
      // list do not show in it.
      Object[] ret = new Object[this.size()];
      for (int i = 0; i < ret.length; i++) {
        ret[i] = this.get(i);
      }
      return ret;
    }
    throw new UnsupportedFlavorException(flavor);
  }


  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { ListFlavor, XNode.XFlavor };
  }


  public boolean isDataFlavorSupported(DataFlavor flavor) {
    if (flavor == ListFlavor)
      return true;
    if (flavor == XNode.XFlavor)
      return true;
    return false;
  }


}
