package com.torberel.wcm.util.usermanagement;

import com.torberel.wcm.WcmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class manages selected users, groups, roles, email addresses and unchecked names
 * and their representation as persistent strings.
 */
public final class SelectionUserManager {

  boolean allowEmailAdress = false;
  boolean allowUncheckedNames = false;

  HashMap mapRecipients; //handles the different lists: key:Type, value:Collection of SelectionUser
  private boolean deletedRecipients = false;
  private String newRecipients =  null;
  private boolean newRecipientsGiven = false;
  private String invalidIDs =  null;
  private boolean invalidIDsGiven = false;
  private HashMap nonUniqueIDs =  null;
  private boolean nonUniqueIDsGiven = false;

  /**
   * These codes are the keys of mapRecipients and the first field of each persisted entry.
   * Changing a value makes stored strings load into a different list.
   */
  public static final int TYPE_USER = 0;
  public static final int TYPE_ROLE = 2;
  public static final int TYPE_GROUP = 1;
  public static final int TYPE_EMAIL = 100;
  public static final int TYPE_UNCHECKED = 200;

  /**
   * The separator divides the fields of one entry and the finalizer ends each entry; see
   * collectionToString for the layout.
   */
  public static final String TAG_SEPARATOR = "\u00B2"; //used in the persitent string to separate a single types value
  public static final String TAG_FINALIZER = "\u00B3"; //used in the persitent string to separate single types
  public static final String DISPLAY_GROUP_OPEN = "(";
  public static final String DISPLAY_GROUP_CLOSE = ")";
  public static final String DISPLAY_ROLE_OPEN = "[";
  public static final String DISPLAY_ROLE_CLOSE = "]";
  public static final String DISPLAY_UNCHECKED_CLOSE = "\"";
  public static final String DISPLAY_UNCHECKED_OPEN = "\"";
  public static final String SEPARATOR = ";";

  /**
   * Constructor with identifier if email addresses are allowed
   */
  public SelectionUserManager(boolean allowEmails) {
    doInitialize(allowEmails, false);
  }

  /**
   * Constructor with identifier if unchecked names are allowed
   * @param allowEmails boolean
   * @param allowUncheckedNames boolean
   */
  public SelectionUserManager(boolean allowEmails, boolean allowUncheckedNames) {
    doInitialize(allowEmails, allowUncheckedNames);
  }

  /**
   * Constructor without allowed ID types
   */
  public SelectionUserManager() {
    doInitialize(false, false);
  }

  /**
   * sets multiple user IDs to the related list
   * @param ids String[]
   * @param typeOfList int
   * @throws WcmException if user lists of the given type are not supported
   */
  public void setList(String[] ids, int typeOfList) throws WcmException {
    for (int i = 0; i < ids.length; i++) {
      setList(ids[i], typeOfList);
    }
  }

  /**
   * sets a single users id to the related list
   * @param id String
   * @param typeOfList int
   * @throws WcmException if user lists of the given type are not supported
   */
  public void setList(String id, int typeOfList) throws WcmException {
    if (!allowEmailAdress && typeOfList == this.TYPE_EMAIL) { //this type is not allowed
      throw new WcmException("this SelectionUserManager does not support email-adresses");
    }
    if (!allowUncheckedNames && typeOfList == this.TYPE_UNCHECKED) { //this type is not allowed
      throw new WcmException("this SelectionUserManager does not support unchecked adresses");
    }
    // typeOfList must be a key created in doInitialize; for any other value temp is null and
    // adding to it throws. The same list instance is stored back under the same key.
    Collection temp = (Collection) this.mapRecipients.get(new Integer(typeOfList));
    this.addWithoutDoubles(temp, new SelectionUser(id, typeOfList));
    this.mapRecipients.put(new Integer(typeOfList), temp);
  }

  /**
   * sets a single users id to the related list
   * includes the users displayname
   *
   *
   * @param id String
   * @param typeOfList int
   * @param displayName String
   * @throws WcmException if user lists of the given type are not supported
   */
  public void setList(String id, String displayName, int typeOfList) throws WcmException {
    if (!allowEmailAdress && typeOfList == this.TYPE_EMAIL) { //this type is not allowed
    	throw new WcmException("this SelectionUserManager does not support email-adresses");
    }
    if (!allowUncheckedNames && typeOfList == this.TYPE_UNCHECKED) { //this type is not allowed

    	throw new WcmException("this SelectionUserManager does not support unchecked adresses");
    }
    Collection temp = (Collection) this.mapRecipients.get(new Integer(typeOfList));
    this.addWithoutDoubles(temp, new SelectionUser(id, displayName, typeOfList));
    this.mapRecipients.put(new Integer(typeOfList), temp);
  }

  /**
   * returns a list with selected users for the indicated type
   * @param typeOfList
   * @return the related Collection or null if this type of list is not supported
   */

  public Collection getSelectionUsers(int typeOfList) {
    return (Collection) this.mapRecipients.get(new Integer(typeOfList));
  }


  /**
   * returns a String[] with selected users for the indicated type
   * @param typeOfList int
   * @return the related String[] or null if this type of list is not supported
   */
  public String[] getIDs(int typeOfList) {
    Collection temp = (Collection) this.mapRecipients.get(new Integer(typeOfList));

    // Only types without a list give null: email or unchecked when disabled, or unknown codes.
    if (temp == null) { //no list for this type
    	return null;
    }

    String[] idList = new String[temp.size()];

    Iterator iter = temp.iterator();
    int i = 0;
    while (iter.hasNext()) {
      idList[i] = ( (SelectionUser) iter.next()).getId();
      i++;
    }
    return idList;
  }

  /**
   * returns all selectUser objects, separated by a tag
   * @return String
   */
  public String getSelectionList() {
    // Types are written in the fixed order users, groups, roles, email, unchecked. Types without a
    // list add nothing.
    return this.collectionToString(getSelectionUsers(TYPE_USER)) +
      this.collectionToString(getSelectionUsers(TYPE_GROUP)) +
      this.collectionToString(getSelectionUsers(TYPE_ROLE)) +
      this.collectionToString(getSelectionUsers(TYPE_EMAIL)) +
      this.collectionToString(getSelectionUsers(TYPE_UNCHECKED));
  }

  /**
   * - returns a set with every id in userList which is not unique
   * - if every id is unique this method returns null
   * @param userList String user input separated by ";"
   * @return HashMap
   */
  public HashMap getNonUniqueIDs(String userList) {
    // StringTokenizer skips empty fields, so "a;;b" gives two tokens. "a; ;b" gives a third token
    // that is empty after trimming.
    StringTokenizer token = new StringTokenizer(userList, this.SEPARATOR);
    boolean nonUniqueIDsExist = false;
    Collection nonUniqueUsers = new ArrayList();
    Collection nonUniqueGroups = new ArrayList();
    Collection nonUniqueRoles = new ArrayList();
    String user = new String();
    while (token.hasMoreElements()) {
      String searchUser;
      String []userResult;
      String []groupResult;
      String []roleResult;
      user = token.nextToken().trim();
      // The brackets are stripped and a trailing "*" is added, so "(Admins)" is searched as
      // "Admins*".
      searchUser =  this.prepareUserForSearch(this.getIntUserPresentation(user));
      // A name in parentheses is searched only among groups and one in brackets only among roles.
      // Anything else is searched in all three categories.
      if (this.isGroup(user)) {
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
        userResult = new String[0];
        roleResult = new String[0];
      }
      else if (this.isRole(user)) {
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);
        userResult = new String[0];
        groupResult = new String[0];
      }
      else {
        userResult = WPUMFactory.simpleUserSearch(searchUser);
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);
      }

      if (userResult == null) {
        userResult = new String[0];
      }
      if (groupResult == null) {
        groupResult = new String[0];
      }
      if (roleResult == null) {
        roleResult = new String[0];
      }
      // An input is ambiguous when one category yields several hits or two categories both yield a
      // hit, for example "smith" matching one user and one group.
      if (
    		 (userResult.length > 1) ||
             (groupResult.length > 1) ||
	         (roleResult.length > 1) ||
	         (userResult.length > 0 && groupResult.length > 0) ||
	         (userResult.length > 0 && roleResult.length > 0) ||
	         (groupResult.length > 0 && roleResult.length > 0)) {

    	nonUniqueIDsExist = true;
    	if (userResult.length > 0) {
    		nonUniqueUsers.addAll(this.StringArray2Collection(userResult));
    	}
    	if (groupResult.length > 0) {
    		nonUniqueGroups.addAll(this.StringArray2Collection(groupResult));
    	}
    	if (roleResult.length > 0) {
    		nonUniqueRoles.addAll(this.StringArray2Collection(roleResult));
    	}
      }
    }
    // When no input is ambiguous the result is null rather than a map of empty lists.
    if (!nonUniqueIDsExist) {
      return null;
    }

    //pack the result into a HashMap with desired structure and return it
    HashMap returnMap = new HashMap(3);
    // Keys are the type codes as strings ("0", "1", "2"), unlike the Integer keys of
    // mapRecipients.
    returnMap.put(new Integer(TYPE_USER).toString(), nonUniqueUsers);
    returnMap.put(new Integer(TYPE_GROUP).toString(), nonUniqueGroups);
    returnMap.put(new Integer(TYPE_ROLE).toString(), nonUniqueRoles);
    return returnMap;
  }

  /**
   * - returns a set with every id in userList which is valid and unique
   * - if no id is unique this method returns null
   * @param userList String user input separated by ";"
   * @return HashMap
   */
  public HashMap getUniqueAndValidIDs(String userList) {
    StringTokenizer token = new StringTokenizer(userList, this.SEPARATOR);
    boolean uniqueIDsExist = false;
    Collection uniqueUsers = new ArrayList();
    Collection uniqueGroups = new ArrayList();
    Collection uniqueRoles = new ArrayList();
    String user = new String();
    while (token.hasMoreElements()) {
      String searchUser;
      String []userResult;
      String []groupResult;
      String []roleResult;
      user = token.nextToken().trim();
      searchUser =  this.prepareUserForSearch(this.getIntUserPresentation(user));
      if (this.isGroup(user)) {
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
        userResult = new String[0];
        roleResult = new String[0];
      }
      else if (this.isRole(user)) {
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);
        userResult = new String[0];
        groupResult = new String[0];
      }
      else {
        userResult = WPUMFactory.simpleUserSearch(searchUser);
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);
      }

      if (userResult == null) {
        userResult = new String[0];
      }
      if (groupResult == null) {
        groupResult = new String[0];
      }
      if (roleResult == null) {
        roleResult = new String[0];
      }
      // A token with no hits at all is neither valid nor unique and is not counted here.
      if ((userResult.length + groupResult.length + roleResult.length > 0) && !(
    		 (userResult.length > 1) ||
             (groupResult.length > 1) ||
	         (roleResult.length > 1) ||
	         (userResult.length > 0 && groupResult.length > 0) ||
	         (userResult.length > 0 && roleResult.length > 0) ||
	         (groupResult.length > 0 && roleResult.length > 0))) {

    	uniqueIDsExist = true;
    	if (userResult.length > 0) {
    		uniqueUsers.addAll(this.StringArray2Collection(userResult));
    	}
    	if (groupResult.length > 0) {
    		uniqueGroups.addAll(this.StringArray2Collection(groupResult));
    	}
    	if (roleResult.length > 0) {
    		uniqueRoles.addAll(this.StringArray2Collection(roleResult));
    	}
      }
    }
    if (!uniqueIDsExist) {
      return null;
    }

    //pack the result into a HashMap with desired structure and return it
    HashMap returnMap = new HashMap(3);
    returnMap.put(new Integer(TYPE_USER).toString(), uniqueUsers);
    returnMap.put(new Integer(TYPE_GROUP).toString(), uniqueGroups);
    returnMap.put(new Integer(TYPE_ROLE).toString(), uniqueRoles);
    return returnMap;
  }

  /**
   * returns a String with selected users of all types
   * this method delivers displayable names
   * @return String
   */
  public String getDisplayString() {
   String temp = this.collectionToDisplayNames(getSelectionUsers(TYPE_USER)) +
      this.collectionToDisplayNames(getSelectionUsers(TYPE_GROUP)) +
      this.collectionToDisplayNames(getSelectionUsers(TYPE_ROLE)) +
      this.collectionToDisplayNames(getSelectionUsers(TYPE_EMAIL)) +
      this.collectionToDisplayNames(getSelectionUsers(TYPE_UNCHECKED));
   if (temp.startsWith(SEPARATOR)) {
     // Every display name is prefixed with "; " by collectionToDisplayNames, so dropping two
     // characters removes the leading separator and its space. For example, "; Ann; (Admins)"
     // becomes "Ann; (Admins)".
     return temp.substring(2);
   }
   return temp;
  }

  public boolean isInvalidIDGiven() {
    return invalidIDsGiven;
  }

  public boolean isNonUniqueIDGiven() {
    return nonUniqueIDsGiven;
  }

  public HashMap getNonUniqueIDs() {
    return this.nonUniqueIDs;
  }

  public String getInvalidIDs() {
    return invalidIDs;
  }

  /**
   * reads the indicated String and initializes all the lists
   * @return boolean
   * @throws WcmException if unsupported list should be initialized
   */
  public boolean initWithString(String persistentString) throws WcmException {
    boolean worked;
    if (persistentString == null)
      return false;
    StringTokenizer userList = new StringTokenizer(persistentString, this.TAG_FINALIZER);
    Collection list = new ArrayList();
    String userType = new String();
    String userId = new String();
    String userDisplayName = new String();
    worked = false;
    while (userList.hasMoreTokens()) {
      // StringTokenizer drops empty fields. An entry with an empty id or display name yields fewer
      // than three tokens and is skipped by the catch below.
      StringTokenizer singleUser = new StringTokenizer(userList.nextToken(), this.TAG_SEPARATOR);
      try {
        userType = singleUser.nextToken();
        userId = singleUser.nextToken();
        userDisplayName = singleUser.nextToken();
      }
      catch (Exception ex) {
        // Missing fields make nextToken throw. Such an entry is ignored and the rest of the string
        // is still read.
        continue; //incomplete entry in the input string
      }
      worked = true; //at least one user was readed from the string
      // The type field selects the list. setList throws WcmException for email or unchecked
      // entries when this manager does not allow that type, which stops reading the remaining
      // entries.
      this.setList(userId,userDisplayName, new Integer(userType).intValue());
    }
    return worked;
  }

  /**
   * returns a String[] list with all user IDs which are invalid but given as input
   * user IDs can be invalid depending on the Type of user.
   * User IDs of Type TYPE_EMAIL are not checked for validation.
   * @param userList String user input separated by ";"
   * @return String[]
   */
  public String[] checkForInvalidIDs(String userList) {
    StringTokenizer token = new StringTokenizer(userList, this.SEPARATOR);
    Collection inputIDs = new ArrayList();
    while (token.hasMoreElements()) {
      String user = token.nextToken().trim();
      // && binds tighter than ||, so each type check applies only when that type is enabled.
      // Tokens already stored, email addresses with "@" after the first character, and names
      // containing a quote are not searched.
      if (checkForNewInput(user) == null || //user already available in one of the lists
          this.allowEmailAdress && user.indexOf("@") > 0 || //email address, can't be validated yet
          this.allowUncheckedNames && user.indexOf("\"") > -1) { //unchecked name
    	continue;
      }
      String searchUser;
      String []userResult;
      String []groupResult;
      String []roleResult;
      searchUser =  this.prepareUserForSearch(this.getIntUserPresentation(user));
      if (this.isGroup(user)) {
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
       if (groupResult != null && groupResult.length > 0) {
        	continue;
        }
        else { //no group returned from search
          inputIDs.add(user);
         continue;
        }
      }
      else if (this.isRole(user)) {
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);
        if (roleResult != null && roleResult.length > 0) {
        	continue; //user was found
        }
        else { //no role returned from search
          inputIDs.add(user);
      	continue;
        }
      }
      else {
        // Categories are tried in turn, and any hit, even several, counts as valid. Uniqueness is
        // checked separately.
        userResult = WPUMFactory.simpleUserSearch(searchUser);
        if (userResult != null && userResult.length > 0) {
          continue; //user was found
        }
        else {
          groupResult = WPUMFactory.simpleGroupSearch(searchUser);
          if (groupResult != null && groupResult.length > 0) {
            continue; //group was found
          }
          else {
            roleResult = WPUMFactory.simpleRoleSearch(searchUser);
            if (roleResult != null && roleResult.length > 0) {
              continue; //role was found
            }
            else { //no user group or role returned from search
              inputIDs.add(user);
              continue;
            }
          }
        }
      }
    }
    if (inputIDs.size() == 0) {
      return null;
    }
    // When there are no invalid tokens the result is null, never an empty array.
    return (String[]) inputIDs.toArray(new String[inputIDs.size()]);
  }

  /**
   * returns a String[] list with all IDs which are invalid but given as input
   * user IDs with multiple hits by search are invalid in this case
   * @param userList String user input separated by ";"
   * @return String[]
   */
  public String[] checkForNonUniqueIDs(String userList) {
    StringTokenizer token = new StringTokenizer(userList, this.SEPARATOR);
    Collection inputIDs = new ArrayList();
    String user = new String();
    String searchUser = new String();
    while (token.hasMoreElements()) {
      String []userResult;
      String []groupResult;
      String []roleResult;
      user = token.nextToken().trim();
      searchUser =  this.prepareUserForSearch(this.getIntUserPresentation(user));
      if (this.isGroup(user)) {
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
        // A bracketed name counts as non-unique only with several hits in its own category. A
        // plain name also counts when hits fall in two categories.
        if (groupResult != null && groupResult.length > 1) {
          inputIDs.add(user);
        }
        continue;
      }
      else if (this.isRole(user)) {
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);
        if (roleResult != null && roleResult.length > 1) {
          inputIDs.add(user);
        }
        continue;
      }
      else {
        userResult = WPUMFactory.simpleUserSearch(searchUser);
        groupResult = WPUMFactory.simpleGroupSearch(searchUser);
        roleResult = WPUMFactory.simpleRoleSearch(searchUser);

        if (userResult == null) {
          userResult = new String[0];
        }
        if (groupResult == null) {
          groupResult = new String[0];
        }
        if (roleResult == null) {
          roleResult = new String[0];
        }
        if (
      		 (userResult.length > 1) ||
               (groupResult.length > 1) ||
  	         (roleResult.length > 1) ||
  	         (userResult.length > 0 && groupResult.length > 0) ||
  	         (userResult.length > 0 && roleResult.length > 0) ||
  	         (groupResult.length > 0 && roleResult.length > 0)) {

        	inputIDs.add(user);
        }
      }
    }
    if (inputIDs.size() == 0) {
      return null;
    }
    return (String[]) inputIDs.toArray(new String[inputIDs.size()]);
  }

  /**
   * Checks the user input against all lists of selected users.
   * The flag allowUncheckedNames decides if unchecked Strings are checked against their list
   *
   * @param userList String user input separated by ";"
   * @return null if all users are noninput
   * or a String[] of ids of all new recipients not already in any list
   */
  public String[] checkForNewInput(String userList) {
    StringTokenizer token = new StringTokenizer(userList, this.SEPARATOR);
    Collection inputIDs = new ArrayList();
    while (token.hasMoreTokens()) {
      inputIDs.add(token.nextToken().trim());
    }
    // Each pass keeps only the tokens not matched in that type's list. Email and unchecked lists
    // are consulted only when enabled, because otherwise getSelectionUsers returns null for them.
    Collection newInput = new ArrayList(this.searchUserInCollection(inputIDs, TYPE_USER));
    newInput = this.searchUserInCollection(newInput, TYPE_GROUP);
    newInput = this.searchUserInCollection(newInput, TYPE_ROLE);
    if (this.allowEmailAdress) {
      newInput = this.searchUserInCollection(newInput, TYPE_EMAIL);
    }
    if (this.allowUncheckedNames) {
      newInput = this.searchUserInCollection(newInput, TYPE_UNCHECKED);
    }
    if (newInput.size() == 0) {
      return null;
    }
    return (String []) newInput.toArray(new String[newInput.size()]);
  }

  /**
   * removes all persistent entries if they are not in the parameter
   * or if their display name was changed in input vs. persistent list
   * @param input String user input separated by ";"
   */
  public void deleteFromInput(String input) {
    // Works on copies. An entry survives only if some input token equals its display name,
    // ignoring case. Whatever is left in a copy after the token loop is then removed from the
    // stored list by id, so a token that equals only an entry's id does not keep that entry.
    Collection tempUsers = new ArrayList((Collection) mapRecipients.get(new Integer( this.TYPE_USER)));
    Collection tempGroups = new ArrayList((Collection)mapRecipients.get(new Integer(this.TYPE_GROUP)));
    Collection tempRoles = new ArrayList((Collection)mapRecipients.get(new Integer( this.TYPE_ROLE)));
    Collection tempEmail = new ArrayList();
    Collection tempUnchecked = new ArrayList();

    // Email and unchecked lists exist only when their types are enabled, and copying a missing
    // list would fail. The empty defaults above stand in when a type is disabled.
    if (this.allowEmailAdress) {
      tempEmail = new ArrayList((Collection)mapRecipients.get(new Integer(this.TYPE_EMAIL)));
    }

    if (this.allowUncheckedNames) {
      tempUnchecked = new ArrayList((Collection)mapRecipients.get(new Integer(this.TYPE_UNCHECKED)));
    }

    StringTokenizer token = new StringTokenizer(input, this.SEPARATOR);
    boolean userFound; //to indicate that user is persistent already

    while (token.hasMoreTokens()) {
      String tokenValue = token.nextToken().trim();

      // Each token keeps at most one entry, tried in the order users, groups, roles, email,
      // unchecked. Two entries sharing a display name therefore need that name twice in the input.
      userFound = deleteUserIfDisplayNameChanged(tempUsers, tokenValue);
      if (!userFound) {
        userFound = deleteUserIfDisplayNameChanged(tempGroups, tokenValue);
      }
      if (!userFound) {
        userFound = deleteUserIfDisplayNameChanged(tempRoles, tokenValue);
      }
      if (!userFound && this.allowEmailAdress) {
        userFound = deleteUserIfDisplayNameChanged(tempEmail, tokenValue);
      }
      if (!userFound && this.allowUncheckedNames) {
        userFound = deleteUserIfDisplayNameChanged(tempUnchecked, tokenValue);
      }
    }
    if (tempUsers.size() > 0) {
      updateCollectionAfterDelete(tempUsers,TYPE_USER);
    }
    if (tempGroups.size() > 0) {
      updateCollectionAfterDelete(tempGroups,TYPE_GROUP);
    }
    if (tempRoles.size() > 0) {
      updateCollectionAfterDelete(tempRoles,TYPE_ROLE);
    }
    if (tempEmail.size() > 0) {
      updateCollectionAfterDelete(tempEmail,TYPE_EMAIL);
    }
    if (tempUnchecked.size() > 0) {
      updateCollectionAfterDelete(tempUnchecked,TYPE_UNCHECKED);
    }
  }

  /**
   * adds all entries of the input which are not persistent already
   * @param userList String user input separated by ";"
   * @param checkInput boolean indicates if input should be checked before it gets added as new recipient
   * @throws WcmException if user lists of the given types are not supported
   * @return boolean true if everything went right
   */
  public boolean addFromInput(String userList, boolean checkInput) throws WcmException {
    String []newInput = this.checkForNewInput(userList);
    String []userResult;
    String []groupResult;
    String []roleResult;
    String searchUser = null;
    Collection newUser = new ArrayList();
    Collection newGroup = new ArrayList();
    Collection newRole = new ArrayList();
    Collection newEmail = new ArrayList();
    Collection newUnchecked = new ArrayList();

    // With checking on, the new tokens are rejoined with SEPARATOR. Any invalid or ambiguous one
    // rejects the whole input before anything is added.
    if (checkInput && newInput != null) {
      String user = new String();
      for (int i = 0; i < newInput.length;i++) {
    	  user = user +newInput[i]+SEPARATOR;
        }
      if (user.endsWith(";")) {
        user = user.substring(0,user.length()-1);
      }
      if (this.checkForInvalidIDs(user) != null ||
          this.checkForNonUniqueIDs(user) != null) {
        return false;
      }
    }
    if (newInput == null) { //don´t do anything, every user is persistent already
      return true;
    }
      for (int i = 0; i < newInput.length; i++) {
        searchUser = this.getIntUserPresentation(newInput[i]);
        // A bracketed group or role without exactly one hit falls through to the end of the loop.
        // It is dropped without affecting the result.
        if (this.isGroup(newInput[i])) { //search for a group with indicated name
          groupResult = WPUMFactory.simpleGroupSearch(this.prepareUserForSearch(searchUser));
          if (groupResult != null && groupResult.length == 1) {
            newGroup.add(new SelectionUser(groupResult[0], this.TYPE_GROUP));
            continue;
          }
        }
        else if (this.isRole(newInput[i])) { //search for a role with indicated name
            roleResult = WPUMFactory.simpleRoleSearch(this.prepareUserForSearch(searchUser));
            if (roleResult != null && roleResult.length == 1) {
              newRole.add(new SelectionUser(roleResult[0], this.TYPE_ROLE));
              continue;
            }
          }
        else { //searching for a single user
          // The email and quote tests run whatever the allow flags are. Entries of a disabled type
          // are collected here and then discarded below.
          if (newInput[i].indexOf("@") > 0) {
            newEmail.add(new SelectionUser(newInput[i], this.TYPE_EMAIL));
            continue;
          }
          else if (newInput[i].indexOf(this.DISPLAY_UNCHECKED_OPEN) > -1) {
            newUnchecked.add(new SelectionUser(newInput[i], this.TYPE_UNCHECKED));
            continue;
          }
          else {
            userResult = WPUMFactory.simpleUserSearch(this.prepareUserForSearch(searchUser));
            if (userResult == null) {
              userResult = new String[0];
            }
            groupResult = WPUMFactory.simpleGroupSearch(this.prepareUserForSearch(searchUser));
            if (groupResult == null) {
              groupResult = new String[0];
            }
            roleResult = WPUMFactory.simpleRoleSearch(this.prepareUserForSearch(searchUser));
            if (roleResult == null) {
              roleResult = new String[0];
            }
            // ambiguous search results are skipped
            if (
            		 (userResult.length > 1) ||
            	     (groupResult.length > 1) ||
            	     (roleResult.length > 1) ||
            	     (userResult.length == 1 && groupResult.length == 1) ||
            	     (userResult.length == 1 && roleResult.length == 1) ||
            	     (roleResult.length == 1 && groupResult.length == 1)) {
            	continue;
            }

            if(userResult.length == 1) { //found a user
                  newUser.add(new SelectionUser(userResult[0], this.TYPE_USER));
            }
            // search found a group
            else if (groupResult.length == 1) {
              newGroup.add(new SelectionUser(groupResult[0], this.TYPE_GROUP));
            }
            // search found a role
            else if (roleResult.length == 1) {
              newRole.add(new SelectionUser(roleResult[0], this.TYPE_ROLE));
            }
            else {
              // A plain token with no hit in any category returns false before any list is
              // changed, so everything collected so far is discarded.
              return false;
            }
          }
          }
    	}
    // Email and unchecked entries are appended as they are, without the duplicate check applied to
    // users, groups and roles.
    if (this.allowEmailAdress) {
        ((Collection)this.mapRecipients.get(new Integer(this.TYPE_EMAIL))).addAll(newEmail);
    }
    if (this.allowUncheckedNames) {
        ((Collection)this.mapRecipients.get(new Integer(this.TYPE_UNCHECKED))).addAll(newUnchecked);
    }

    // Duplicates are judged by Collection.contains, and so by SelectionUser.equals.
    this.addWithoutDoubles(((Collection)this.mapRecipients.get(new Integer(TYPE_USER))), newUser);

    this.addWithoutDoubles(((Collection)this.mapRecipients.get(new Integer(TYPE_GROUP))), newGroup);

    this.addWithoutDoubles(((Collection)this.mapRecipients.get(new Integer(TYPE_ROLE))), newRole);

    return true;
  }

  /**
   * adds all entries of the input which are not persistent already
   * @param userList String user input separated by ";"
   * @throws WcmException if userlists of the given types are not supported
   * @return boolean true if everything went right
   */
  public boolean addEmailFromInput(String userList) throws WcmException {
    // Tokens without "@" after the first character are ignored. When email addresses are not
    // allowed nothing is stored, but true is still returned.
    String []newInput = this.checkForNewInput(userList);
    Collection newEmail = new ArrayList();
    if (newInput == null) { //don´t do anything, every user is persistent already
      return true;
    }
    for (int i = 0; i < newInput.length; i++) {
      if (newInput[i].indexOf("@") > 0) {
        newEmail.add(new SelectionUser(newInput[i], this.TYPE_EMAIL));
      }
    }
    if (this.allowEmailAdress) {
        ((Collection)this.mapRecipients.get(new Integer(this.TYPE_EMAIL))).addAll(newEmail);
    }
    return true;
  }

  /**
   * Updates the stored lists from one user input. It deletes entries no longer named, records
   * invalid and non-unique new IDs, and then adds the new ones.
   */
  public void handleAll(String userInput) throws WcmException {
    int oldNumberOfRecipients = this.getNumberOfRecipients();
    // Deleting first means the new-input check below compares against the reduced lists.
    this.deleteFromInput(userInput);
    if (oldNumberOfRecipients > this.getNumberOfRecipients()) {
      // Only ever set to true here; nothing in this class resets it.
      deletedRecipients = true;
    }
    String []temp = this.checkForNewInput(userInput);
    if (temp == null) {
      newRecipientsGiven = false;
      // Results of an earlier call are cleared before returning.
      invalidIDs = null;
      invalidIDsGiven = false;
      nonUniqueIDs = null;
      nonUniqueIDsGiven = false;
      return;
    }
    else {
      newRecipientsGiven = true;
      newRecipients = this.convertStringArray2String(temp);
    }
    invalidIDsGiven = false;
    temp = this.checkForInvalidIDs(this.newRecipients);
    if (temp != null) {
      invalidIDs = this.convertStringArray2String(temp);
      invalidIDsGiven = true;
    }
    nonUniqueIDsGiven = false;
    nonUniqueIDs = this.getNonUniqueIDs(newRecipients);
    if (this.nonUniqueIDs != null) {
      nonUniqueIDsGiven = true;
    }
    // Checking is off, so ambiguous tokens are skipped. A plain token with no hits still makes
    // addFromInput return false with nothing added, and that result is ignored here.
    this.addFromInput(newRecipients, false);
   }

   /**
    * Both checks need an opening and a closing character, so the string has at least two and the
    * substring stays in range. "(Admins)" becomes "Admins" and "()" becomes "".
    */
   private String getIntUserPresentation(String user) {
     if (this.isGroup(user) || this.isRole(user) ) {
       return user.substring(1,user.length()-1);
     }
     return user;
   }

   private boolean isGroup(String user) {
     if (user.startsWith(DISPLAY_GROUP_OPEN) && user.endsWith(DISPLAY_GROUP_CLOSE)) {
       return true;
     }
     return false;
   }

   private boolean isRole(String user) {
     if (user.startsWith(this.DISPLAY_ROLE_OPEN) && user.endsWith(this.DISPLAY_ROLE_CLOSE)) {
       return true;
     }
     return false;
   }

  private int getNumberOfRecipients() {
    int result = 0;
    Iterator iter =  this.mapRecipients.keySet().iterator();
    while (iter.hasNext()) {
      // Every list is created as an ArrayList in doInitialize, so the cast holds. The count covers
      // only enabled types.
      result += ((ArrayList) this.mapRecipients.get((Integer) iter.next())).size();
    }
    return result;
  }

  /**
   * Only enabled types get a list. A missing key is how unsupported types are recognised, and
   * getSelectionUsers then returns null for them.
   */
  private void doInitialize(boolean allowEmails, boolean allowUncheckedNames) {
    this.allowEmailAdress = allowEmails;
    this.allowUncheckedNames = allowUncheckedNames;
    this.mapRecipients = new HashMap();
    this.mapRecipients.put(new Integer(TYPE_USER), new ArrayList());
    this.mapRecipients.put(new Integer(TYPE_GROUP), new ArrayList());
    this.mapRecipients.put(new Integer(TYPE_ROLE), new ArrayList());
    if (this.allowEmailAdress) {
      this.mapRecipients.put(new Integer(TYPE_EMAIL), new ArrayList());
    }
    if (this.allowUncheckedNames) {
      this.mapRecipients.put(new Integer(TYPE_UNCHECKED), new ArrayList());
    }
  }

  /**
   * adds a set of users of one type to a String
   * @return String
   */
  private String collectionToString(Collection user) {
    if (user == null) {
      return "";
    }
    Iterator iter = user.iterator();
    String userList = new String();

    while (iter.hasNext()) {
      SelectionUser selectUser = (SelectionUser) iter.next();
      // Entry layout is type code, TAG_SEPARATOR, id, TAG_SEPARATOR, display name, TAG_FINALIZER.
      // initWithString splits on the same tags, so to read back an id or display name must not
      // contain either tag and must not be empty.
      userList = userList + selectUser.getType() + this.TAG_SEPARATOR + selectUser.getId()
        + this.TAG_SEPARATOR + selectUser.getDisplayName() + this.TAG_FINALIZER;
    }
    return userList;
  }

  /**
   * returns a String with the displayname attributes of all given user objects
   * @param user Collection
   * @return String
   */
  private String collectionToDisplayNames(Collection user) {
    if (user == null) {
      return new String();
    }
    Iterator iter = user.iterator();
    StringBuffer displayNames = new StringBuffer();

    while (iter.hasNext()) {
      SelectionUser selectUser = (SelectionUser) iter.next();
      // Each name is prefixed with "; ", which getDisplayString strips once from the front.
      displayNames = displayNames.append("; " + selectUser.getDisplayName());
    }
    return displayNames.toString();
  }

  /**
   * searchs the persistent list of the indicated type for the users of the given Collection
   * @param userList Collection with users in the input which are not persistent
   * @return Collection with user ID Strings of all users which are not contained yet
   */
  private Collection  searchUserInCollection(Collection userList, int userType) {
    Collection inputIDs = new ArrayList();
    Collection usersList = new ArrayList(userList);
    String user = new String();
    boolean found = false;
    //search users in correct list
    Iterator listIterator = usersList.iterator();
    while (listIterator.hasNext()) {
      user = (String) listIterator.next();
      Collection userCollection = this.getSelectionUsers(userType);
      Iterator iter = userCollection.iterator();
      found = false;
      while (iter.hasNext()) {
        SelectionUser userSelection = ((SelectionUser)iter.next());
        // A token matches an entry by exact display name or by id ignoring case. "JDOE" matches
        // the id "jdoe" but not the display name "John Doe".
        if (userSelection.getDisplayName().equals(user) ||
            userSelection.getId().equalsIgnoreCase(user)) {
          found = true;
        }
      }
      if (!found) {
        inputIDs.add(user);
      }
    }
    return inputIDs;
  }

  /**
   * removes a user object corresponding to user input string
   * @param list Collection a persistent Collection for one type of user
   * @param input String
   * @return boolean
   */
  private boolean deleteUserInCollection(Collection list, String input) {
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      SelectionUser user = (SelectionUser) iter.next();
      // Unlike searchUserInCollection, both display name and id are compared ignoring case here,
      // and only the first match is removed.
      if (user.getDisplayName().equalsIgnoreCase(input) ||
          user.getId().equalsIgnoreCase(input)) {
        iter.remove();
        return true;
      }
    }
    return false;
  }

  /**
   * Method should delete user corresponding to input from list if only the display
   * name was changed. This value is responsible for the visual representation of
   * any user.
   * @param list Collection a persistent Collection for one type of user
   * @param input String
   * @return boolean
   */
  private boolean deleteUserIfDisplayNameChanged(Collection list, String input) {
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      SelectionUser user = (SelectionUser) iter.next();
      if (user.getDisplayName().equalsIgnoreCase(input)) {
          iter.remove();
          return true;
      }
    }
    return false;
  }

  private boolean updateCollectionAfterDelete(Collection temp,int type) {
    Collection persistentCollection = (Collection)mapRecipients.get(new Integer(type));
    Iterator iter = temp.iterator();
    while (iter.hasNext()) {
      // Each leftover entry is removed by its id. The stored entry removed is the first one whose
      // id or display name equals that id, ignoring case.
      deleteUserInCollection(persistentCollection, ((SelectionUser)iter.next()).getId());
    }
    return true;
  }

  private Collection StringArray2Collection(String list[]) {
    Collection result = new ArrayList();
    for (int i = 0; i < list.length; i++) {
      result.add(list[i]);
    }
    return result;
  }

  /**
   * adds a * to indicated string if not already set
   * @param user String this user is appended with a *
   * @return String
   */
  private String prepareUserForSearch(String user) {
    // "jdo" becomes "jdo*", and a term already ending in "*" is left as it is.
    if (!user.endsWith("*")) {
      return user+"*";
    }
    return user;
  }

  private String convertStringArray2String(String [] arrayList) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < arrayList.length; i++) {
      result.append(arrayList[i] + ";");
    }
    // An empty array would make the end index -1 and throw. Callers pass arrays from
    // checkForNewInput and checkForInvalidIDs, which return null instead of an empty array.
    return result.substring(0,result.length()-1);
  }

  private void addWithoutDoubles(Collection coll, SelectionUser su) {
	 if (!coll.contains(su)) {
	     coll.add(su);
	 }
  }

  private void addWithoutDoubles(Collection coll, Collection list) {
	 Iterator iter = list.iterator();
	 SelectionUser su = null;
	 while (iter.hasNext()) {
		 su = (SelectionUser) iter.next();
		 addWithoutDoubles(coll, su);
	 }
  }

}
