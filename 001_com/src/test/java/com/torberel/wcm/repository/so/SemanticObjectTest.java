/*
 * Tests that ResourceTypeUtil.isA and DefaultObjectFactory choose a semantic object class from a
 * resource's type property. A folder gets three resources: one typed "test:report", one with no
 * type, and one with two type values. Report is registered for "test:report", either with an
 * explicit interface list or with interfaces taken from the class. The test then checks isA and as
 * against each resource, and that registering an interface as the implementation throws
 * SoException. The folder is deleted in finally.
 */
package com.torberel.wcm.repository.so;

import static org.junit.Assert.*;

import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.MutablePropertyMap;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.RepositoryResourcesTestAccess;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.util.ResourceTypeUtil;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Semantic objects over resources, chosen by the resource type property.
 */
public class SemanticObjectTest {

  public interface IReport {
    IResource getReportResource();
  }

  /** A semantic object for resources of type "test:report". */
  public static class Report extends AbstractTypeCast implements IReport {
    /**
     * The resource passed to AbstractTypeCast is read back through its resource field.
     */
    public Report(IResource resource) {
      super(resource);
    }

    public IResource getReportResource() {
      return resource;
    }
  }

  /**
   * Never registered, so the factory must answer false for it.
   */
  public interface INotRegistered {
  }

  @Test
  public void registerClassIsAAndAs() throws Exception {
    ICollection folder = RepositoryResourcesTestAccess.createFolder("so");
    try {
      MutablePropertyMap props = new MutablePropertyMap();
      props.put(Property.createResourceTypeProp("test:report"));
      IResource report = folder.createResource("r.xml", props, null);
      IResource plain = folder.createResource("p.xml", null, null);
      // two type values: the first has no mapping, the second is tried next
      props.put(new Property(PropertyName.createResourceType(), PropertyType.STRING, Arrays.asList(new String[] {"test:other", "test:report"})));
      IResource second = folder.createResource("s.xml", props, null);

      assertTrue(ResourceTypeUtil.isA(report, "test:report"));
      assertFalse(ResourceTypeUtil.isA(plain, "test:report"));

      DefaultObjectFactory factory = new DefaultObjectFactory();
      // Report serves only IReport for resources of type "test:report".
      factory.registerClass("test:report", Report.class, new Vector(Arrays.asList(new Class[] {IReport.class})));
      assertTrue(factory.isA(IReport.class, report));
      assertFalse(factory.isA(INotRegistered.class, report));
      assertFalse(factory.isA(IReport.class, plain));

      // as is expected to wrap the same resource, compared by RID.
      IReport so = (IReport) factory.as(IReport.class, report);
      assertEquals(report.getRID(), so.getReportResource().getRID());
      // A resource without a type gets no semantic object.
      assertNull(factory.as(IReport.class, plain));
      assertEquals(second.getRID(), ((IReport) factory.as(IReport.class, second)).getReportResource().getRID());
      // without a list the interfaces come from the class
      DefaultObjectFactory byClass = new DefaultObjectFactory();
      byClass.registerClass("test:report", Report.class);
      assertEquals(report.getRID(), ((IReport) byClass.as(IReport.class, report)).getReportResource().getRID());
      try {
        factory.registerClass("test:other", IReport.class, new Vector());
        fail("an interface can't be registered as implementation");
      } catch (SoException expected) {
      }
    } finally {
      // Deleting the folder also removes the three resources made in it.
      folder.delete();
    }
  }
}
