/*
 * Runs against the file repository runtime, rooted in a temporary folder unless
 * wcm.repository.root is already set. The tests of the class share one collection below
 * /documents, which is deleted after them. They create text resources with display name and color
 * properties, then sort children by display name or by a child-count property, filter them with
 * AND and OR selectors, combine lists by set operations and check the collator's criteria.
 * NameInfo's name and extension checks are tested with their localized messages, including a
 * forbidden-characters file written beside the class root and restored afterwards.
 */
package com.torberel.wcm.repository;

import static org.junit.Assert.*;

import com.sap.security.api.UMFactory;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resources of the repository runtime: filtering and sorting a resource list,
 * and name checks with their localized messages.
 */
public class RepositoryResourcesTest {

  /**
   * Property name used as the color of the test resources and as the key of the selectors.
   */
  static final IPropertyName COLOR = name("urn:test", "color");

  /**
   * Shared collection created once in setUp and deleted in tearDown; tests add their resources to
   * it.
   */
  static ICollection folder;

  /**
   * Wraps PropertyName.getPN so it can initialize a static field, where a checked
   * ResourceException can't be thrown; the exception is rethrown as an IllegalStateException.
   */
  static IPropertyName name(String ns, String local) {
    try {
      return PropertyName.getPN(ns, local);
    } catch (ResourceException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** A fresh collection below /documents of the runtime, for the user administrator. */
  static ICollection createFolder(String prefix) throws Exception {
    // The root is set only once per JVM, so later calls and other test classes reuse the same
    // temporary repository.
    if (System.getProperty("wcm.repository.root") == null) {
      System.setProperty("wcm.repository.root", Files.createTempDirectory("wcm-repository").toString());
    }
    // The context forces English, so the localized messages compare against English text whatever
    // the user's own locale is.
    IResourceContext ctx = ResourceContext.getInstance(UMFactory.getUserFactory().getUserByLogonID("administrator"), Locale.ENGLISH, true);
    ICollection documents = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID("/documents"), ctx);
    // The nanoTime suffix keeps names distinct between calls and between runs that share a root.
    return documents.createCollection(prefix + System.nanoTime(), null);
  }

  static IResource createResource(ICollection in, String name, String displayName, String color) throws Exception {
    MutablePropertyMap props = new MutablePropertyMap();
    props.put(Property.createDisplaynameProp(displayName));
    // A null color leaves the property out, so that resource matches no color selector.
    if (color != null) props.put(new Property(COLOR, color));
    // The content is the name's UTF-8 bytes, and the length passed is the byte count.
    byte[] data = name.getBytes("UTF-8");
    return in.createResource(name, props, new Content(new ByteArrayInputStream(data), "text/plain", data.length));
  }

  @BeforeClass
  public static void setUp() throws Exception {
    folder = createFolder("sorting");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    if (folder != null) folder.delete();
  }

  @Test
  public void sortAndFilterAResourceList() throws Exception {
    IResource pear = createResource(folder, "b.txt", "pear", "green");
    IResource apple = createResource(folder, "a.txt", "Apple", "red");
    IResource cherry = createResource(folder, "c.txt", "cherry", "red");
    ICollection sub = folder.createCollection("zz", null);

    // by display name: the collection first, then collation order (case does not count first)
    IResourceList list = folder.getChildren();
    // Ascending by display name is expected to give zz (the collection), then Apple, cherry and
    // pear.
    list.sort(new ResourcePropertyComparator(PropertyName.createDisplayname(), true));
    assertEquals("zz", list.get(0).getName());
    assertEquals("a.txt", list.get(1).getName()); // Apple
    assertEquals("c.txt", list.get(2).getName()); // cherry
    assertEquals("b.txt", list.get(3).getName()); // pear
    // descending: the collection stays first
    list.sort(new ResourcePropertyComparator(PropertyName.createDisplayname(), false));
    assertEquals("zz", list.get(0).getName());
    assertEquals("b.txt", list.get(1).getName());
    assertEquals("a.txt", list.get(3).getName());

    // selectors: AND of "color is red" and "color is not green", OR of red and green
    Selector red = new Selector(Selector.SELECTOR_AND);
    red.addSelector(true, new Property(COLOR, "red"));
    red.addSelector(false, new Property(COLOR, "green"));
    // With SELECTOR_OR one matching check is enough.
    Selector any = new Selector(Selector.SELECTOR_OR);
    any.addSelector(true, new Property(COLOR, "red"));
    any.addSelector(true, new Property(COLOR, "green"));
    IResourceList reds = new ResourceList();
    IResourceList colored = new ResourceList();
    for (IResourceListIterator it = folder.getChildren().listIterator(); it.hasNext();) {
      IResource r = it.next();
      if (red.check(r.getProperties())) reds.add(r);
      if (any.check(r.getProperties())) colored.add(r);
    }
    // Only apple and cherry are red; pear fails the first check of the AND selector.
    assertEquals(2, reds.size());
    assertTrue(reds.containsResource(apple) && reds.containsResource(cherry));
    assertEquals("the collection has no color", 3, colored.size());
    assertFalse(colored.containsResource(sub));
    // a filter property of another type filters out
    Selector typed = new Selector();
    // An Integer value against String colors must not match, even though the check is negated.
    typed.addSelector(false, new Property(COLOR, new Integer(1)));
    assertFalse(typed.check(apple.getProperties()));

    // set operations of resource lists compare resources by RID
    IResourceList greens = colored.difference(reds);
    assertEquals(1, greens.size());
    assertEquals(pear.getRID(), greens.get(0).getRID());
    // greens and reds share no RID, so the intersection is empty and the union has 1 + 2 = 3
    // entries.
    assertEquals(0, greens.intersection(reds).size());
    assertEquals(3, greens.union(reds).size());

    // the collator keeps one criterion per name and direction, in the order added
    Collator collator = new Collator();
    collator.addCriteria(COLOR, true);
    collator.addCriteria(PropertyName.createDisplayname(), false);
    // A second COLOR ascending duplicates the first criterion and is not counted, so two criteria
    // remain with COLOR first.
    collator.addCriteria(COLOR, true);
    assertEquals(2, collator.getPropertyCollatorItemList().size());
    assertEquals(COLOR, collator.getPropertyNameList().get(0));
  }

  @Test
  public void collatorItemNameInNameList() {
    Collator collator = new Collator();
    // A criterion added as a ready item must still put its name into the name list.
    collator.addCriteria(new PropertyCollatorItem(false, COLOR));
    assertEquals(1, collator.getPropertyNameList().size());
  }

  @Test
  public void sortFoldersByChildCount() throws Exception {
    ICollection counts = createFolder("counts");
    try {
      ICollection ten = counts.createCollection("ten", null);
      ICollection two = counts.createCollection("two", null);
      // ten gets 10 child collections and two gets 2, so ascending by the count property puts two
      // first.
      for (int i = 0; i < 10; i++) ten.createCollection("c" + i, null);
      two.createCollection("c0", null);
      two.createCollection("c1", null);
      IResourceList list = counts.getChildren();
      list.sort(new ResourcePropertyComparator(name("urn:test", "childcount_sum"), true));
      assertEquals("two", list.get(0).getName());
    } finally {
      // This folder is separate from the shared one and is deleted even if an assertion fails.
      counts.delete();
    }
  }

  @Test
  public void nameChecksWithLocalizedMessages() throws Exception {
    IResource res = createResource(folder, "n.txt", "n", null);
    // With these arguments, report.txt of 10 characters passes and much-too-long.txt of 17 is
    // refused as too long.
    NameInfo info = new NameInfo(new char[] {'*'}, new char[] {'*', ':'}, 12, 200);
    info.checkName("report.txt");
    assertInvalid(info, "", res, "The name must not be empty");
    assertInvalid(info, " a", res, "The name must not begin or end with a space");
    assertInvalid(info, "..", res, "The name \"..\" is not allowed");
    assertInvalid(info, "much-too-long.txt", res, "The name is too long");
    // a<user.b is refused because of a reserved character sequence, not a single character.
    assertInvalid(info, "a<user.b", res, "The name must not contain the character sequence \"<user.\"");
    try {
      // With a resource given, the message is expected to begin with the text for the documents
      // area and then list the forbidden characters.
      info.checkName("a*b", res);
      fail();
    } catch (InvalidCharacterException ex) {
      assertTrue(ex.getLocalizedMessage(), ex.getLocalizedMessage().startsWith("In documents a name must not contain the characters "));
    }
    // without a resource the exception's own message is used
    try {
      // '/' is refused even though it is in neither array given to the constructor.
      info.checkName("a/b");
      fail();
    } catch (InvalidNameException ex) {
      assertEquals("Invalid character in resource name: /", ex.getLocalizedMessage());
    }

    // Copies info and denies the exe extension; true makes the copy refuse names without any
    // extension, as the README check below shows.
    NameInfo denied = new NameInfo(info, new char[0], new String[] {"exe"}, true);
    denied.checkExtension("setup.zip", res);
    try {
      // EXE in upper case still matches the denied exe, and the message shows the entry in lower
      // case.
      denied.checkExtension("setup.EXE", res);
      fail("a denied extension must be refused, whatever its case");
    } catch (ExtensionDeniedException ex) {
      assertEquals("In documents the extension exe is not allowed", ex.getLocalizedMessage());
    }
    try {
      denied.checkExtension("README", res);
      fail("a name without extension must be refused");
    } catch (NoExtensionDeniedException ex) {
      assertEquals("In documents a name must have an extension", ex.getLocalizedMessage());
    }
    try {
      // Passing false to a copy of denied does not lift its rule against names without extension.
      new NameInfo(denied, new char[0], null, false).checkExtension("README", res);
      fail("a copy keeps the source's rule against names without extension");
    } catch (NoExtensionDeniedException expected) {
    }
  }

  /**
   * Fails unless checkName with the resource throws InvalidNameException carrying exactly the
   * given English message.
   */
  private static void assertInvalid(NameInfo info, String name, IResource res, String message) {
    try {
      info.checkName(name, res);
      fail("must be refused: " + name);
    } catch (InvalidNameException ex) {
      assertEquals(message, ex.getLocalizedMessage());
    }
  }

  @Test
  public void forbiddenCharsFileBesideTheClasses() throws Exception {
    // forbidden_chars.txt (UTF-16, first character of each line) is read from the folder above
    // the class root
    String cls = NameInfo.class.getResource("NameInfo.class").getPath();
    // Strips the package path of the class file from its path to get the class root directory.
    File classRoot = new File(cls.substring(0, cls.length() - "com/torberel/wcm/repository/NameInfo.class".length()));
    File file = new File(classRoot.getParentFile(), NameInfo.FORBIDDEN_CHARS_FILE);
    // Keeps the loaded list so the finally block can restore it for the other tests.
    java.util.List saved = NameInfo.forbiddenChars;
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-16");
    try {
      // The expected set holds both # and ~ and five characters in all, counting the built-in ones
      // such as /.
      w.write("#\n\n  ~ tilde\n");
      w.close();
      // Clearing the cached list means the NameInfo created next has to read the file again.
      NameInfo.forbiddenChars = null;
      NameInfo info = new NameInfo(new char[0], new char[0], 0, 0);
      String reserved = new String(info.getReservedResourceNameChars());
      assertTrue(reserved, reserved.indexOf('#') >= 0 && reserved.indexOf('~') >= 0 && reserved.indexOf('/') >= 0);
      assertEquals(5, reserved.length());
      try {
        info.checkName("a~b");
        fail();
      } catch (InvalidNameException expected) {
      }
    } finally {
      // Closing twice does no harm after a normal write, and closes the stream if the write failed
      // before its close.
      w.close();
      file.delete();
      NameInfo.forbiddenChars = saved;
    }
  }
}
