package com.torberel.wcm.util.uri;

import java.lang.ref.SoftReference;

/**
 * Holds a RID softly and captures its hash code at construction, so the hash code stays stable
 * after the RID is cleared. Two references are equal when they are the same object, or when the
 * other still holds a RID equal to this one's.
 */
public class RidReference extends SoftReference
{
   int hashCode;

   public RidReference(RID rid)
   {
      super(rid);
      hashCode = rid.hashCode();
   }

   public boolean equals(Object o)
   {
      if (o != null && o instanceof RidReference) {
         RID other = ((RidReference)o).getRID();
         return o == this || (other != null && other.equals(getRID()));
      }
      return false;
   }

   public int hashCode()
   {
      return hashCode;
   }

   public RID getRID()
   {
      return (RID)get();
   }
}
