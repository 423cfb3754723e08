/*
 * Checks how SelectionUserManager turns semicolon-separated input into user, group and email lists
 * and shows them by display name. It saves and restores these lists as a string and reports
 * unknown names. The file also checks how UMEtoUM maps a user between the two user-management APIs
 * by plain ID and by unique ID.
 */
package com.torberel.wcm.util.usermanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.WcmException;

import org.junit.Test;

public class SelectionUserManagerTest {

  @Test
  public void userInputBecomesCheckedListsThatPersistAsString() throws Exception {
    SelectionUserManager manager = new SelectionUserManager(true);
    // A name in parentheses is taken as a group and one with @ as an email; the display string
    // shows user and group by their display names.
    manager.handleAll("jdoe;(authors);someone@localhost");
    assertFalse(manager.isInvalidIDGiven());
    assertArrayEquals(new String[] {"jdoe"}, manager.getIDs(SelectionUserManager.TYPE_USER));
    assertArrayEquals(new String[] {"authors"}, manager.getIDs(SelectionUserManager.TYPE_GROUP));
    assertArrayEquals(new String[] {"someone@localhost"}, manager.getIDs(SelectionUserManager.TYPE_EMAIL));
    assertEquals("John Doe; (Authors); someone@localhost", manager.getDisplayString());

    SelectionUserManager restored = new SelectionUserManager(true);
    // getSelectionList gives the string that initWithString reads back, and the restored manager
    // shows the same entries.
    assertTrue(restored.initWithString(manager.getSelectionList()));
    assertEquals(manager.getDisplayString(), restored.getDisplayString());

    // entries no longer named are dropped, unknown names are reported and nothing is added
    restored.handleAll("John Doe;nosuchuser");
    assertTrue(restored.isInvalidIDGiven());
    assertEquals("nosuchuser", restored.getInvalidIDs());
    // The user may be named by its display name; the group, no longer named, is gone.
    assertArrayEquals(new String[] {"jdoe"}, restored.getIDs(SelectionUserManager.TYPE_USER));
    assertEquals(0, restored.getIDs(SelectionUserManager.TYPE_GROUP).length);
    // input with nothing new no longer reports the earlier unknown name
    restored.handleAll("John Doe");
    assertFalse(restored.isInvalidIDGiven());

    try {
      // Built without the true argument, the manager refuses an email list with a WcmException.
      new SelectionUserManager().setList("someone@localhost", SelectionUserManager.TYPE_EMAIL);
      fail("emails are not allowed");
    } catch (WcmException expected) {
    }
  }

  @Test
  public void principalsMapBetweenBothUserManagements() throws Exception {
    IUser ume = UMEtoUM.lookup("jdoe");
    IUMPrincipal portal = UMEtoUM.convert((IPrincipal) ume);
    assertEquals("jdoe", portal.getId());
    // type yields 0 for this user.
    assertEquals(0, UMEtoUM.type(ume));
    // Converting back keeps the unique ID, and lookup accepts the unique ID as well as the plain
    // ID jdoe.
    assertEquals(ume.getUniqueID(), UMEtoUM.convert(portal).getUniqueID());
    assertEquals(ume.getUniqueID(), UMEtoUM.lookup(ume.getUniqueID()).getUniqueID());
  }
}
