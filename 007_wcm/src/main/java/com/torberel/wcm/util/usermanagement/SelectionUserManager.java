package com.torberel.wcm.util.usermanagement;

import com.torberel.wcm.WcmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * <p>Title: SelectionUserManager</p>
 * <p>Description: Manages input, output  and double checks input of users groups and roles
 * Distinguishes between groups, roles and users</p>
 */

public final class SelectionUserManager {
	/**
	 * These flags decide whether the 100 and 200 lists exist, so they must keep the values given
	 * to doInitialize.
	 */
	boolean allowEmailAdress = false;
	boolean allowUncheckedNames = false;
	/**
	 * Lists for 0, 1 and 2 always exist. Lists for 100 and 200 exist only when enabled at
	 * construction, which is why several methods guard them with the flags.
	 */
	HashMap mapRecipients; //Using user_type as a key will return an ArrayList of SelectionUser objects
	private boolean deletedRecipients = false;
	private String newRecipients = null;
	private boolean newRecipientsGiven = false;
	private String invalidIDs = null;
	private boolean invalidIDsGiven = false;
	private HashMap nonUniqueIDs = null;
	private boolean nonUniqueIDsGiven = false;

	// user types to be distinguished:
	public final static int TYPE_USER = 0;
	/**
	 * The values 0, 1, 2, 100 and 200 also appear as literals throughout this class, so changing a
	 * constant means changing those literals too.
	 */
	public final static int TYPE_ROLE = 2;
	public final static int TYPE_GROUP = 1;
	public final static int TYPE_EMAIL = 100;
	/**
	 * Type for unchecked adresses (for example other than email or unknown senders)
	 */
	public final static int TYPE_UNCHECKED = 200;

	// tag separator for possible export
	/**
	 * Tag separator within a selection user definition
	 */
	public final static String TAG_SEPARATOR = "\u00b2";
	/**
	 * Finalizes one entry in a persistent string (using \u00b3 at the end)
	 */
	public final static String TAG_FINALIZER = "\u00b3";

	// tags needed for display of up to now checked and found users, groups and roles
	public final static String DISPLAY_GROUP_OPEN = "(";
	public final static String DISPLAY_GROUP_CLOSE = ")";
	public final static String DISPLAY_ROLE_OPEN = "[";
	public final static String DISPLAY_ROLE_CLOSE = "]";
	/**
	 * Opening and closing quote are the same character. An entry counts as unchecked when the
	 * quote appears anywhere in it.
	 */
	public final static String DISPLAY_UNCHECKED_CLOSE = "\"";
	public final static String DISPLAY_UNCHECKED_OPEN = "\"";
	public final static String SEPARATOR = ";";

	// Constructors
	/**
	 * Constructor for the SelectionUserManager object
	 *
	 * @param allowEmails if email is allowed
	 */
	public SelectionUserManager(boolean allowEmails) {
		doInitialize(allowEmails, false);
	}

	/**
	 * Constructor for the SelectionUserManager object
	 *
	 * @param allowEmails if email is allowed
	 * @param allowUncheckedNames if unchecked names are allowed
	 */
	public SelectionUserManager(boolean allowEmails, boolean allowUncheckedNames) {
		doInitialize(allowEmails, allowUncheckedNames);
	}

	/**
	 * Constructor for the SelectionUserManager object
	 */
	public SelectionUserManager() {
		doInitialize(false, false);
	}

	/**
	 * Sets the list attribute of the SelectionUserManager object
	 *
	 * @param ids The new list value
	 * @param typeOfList The new list value
	 * @exception WcmException
	 */
	public void setList(String[] ids, int typeOfList)
			throws WcmException {
		// The loop stops at the first rejected id; ids before it stay added.
		for (int i = 0; i < ids.length; i++) {
			setList(ids[i], typeOfList);
		}
	}

	/**
	 * Sets the list attribute of the SelectionUserManager object
	 *
	 * @param id The new list value
	 * @param typeOfList The new list value
	 * @exception WcmException
	 */
	public void setList(String id, int typeOfList) throws WcmException {
		if (!allowEmailAdress && (typeOfList == 100)) {
			throw new WcmException("this SelectionUserManager does not support email-adresses");
		}
		if (!allowUncheckedNames && (typeOfList == 200)) {
			throw new WcmException("this SelectionUserManager does not support unchecked adresses");
		}

		// The list is changed in place, and the put stores the same reference again.
		Collection temp = (Collection) mapRecipients.get(new Integer(typeOfList));
		addWithoutDoubles(temp, new SelectionUser(id, typeOfList));

		mapRecipients.put(new Integer(typeOfList), temp);
	}

	/**
	 * Sets the list attribute of the SelectionUserManager object
	 *
	 * @param id The new list value
	 * @param displayName The new list value
	 * @param typeOfList The new list value
	 * @exception WcmException
	 */
	public void setList(String id, String displayName, int typeOfList) throws WcmException {
		if (!allowEmailAdress && (typeOfList == 100)) {
			throw new WcmException("this SelectionUserManager does not support email-adresses");
		}
		if (!allowUncheckedNames && (typeOfList == 200)) {
			throw new WcmException("this SelectionUserManager does not support unchecked adresses");
		}

		Collection temp = (Collection) mapRecipients.get(new Integer(typeOfList));
		addWithoutDoubles(temp, new SelectionUser(id, displayName, typeOfList));

		mapRecipients.put(new Integer(typeOfList), temp);
	}

	/**
	 * Gets the selectionUsers as a Collection
	 *
	 * @param typeOfList Type of list: group/ role or normal user
	 * @return The selectionUsers value
	 */
	public Collection getSelectionUsers(int typeOfList) {
		// This returns the stored list itself, so changes made by the caller change this manager's
		// state. It returns null for a type that is not enabled.
		return (Collection) mapRecipients.get(new Integer(typeOfList));
	}

	/**
	 * Gets the IDs as an array
	 *
	 * @param typeOfList Type of list: group/ role or normal user
	 * @return The IDs value
	 */
	public String[] getIDs(int typeOfList) {
		Collection temp = (Collection) mapRecipients.get(new Integer(typeOfList));

		if (temp == null) {
			return null;
		}

		String[] idList = new String[temp.size()];
		Iterator iter = temp.iterator();
		int i = 0;
		while (iter.hasNext()) {
			idList[i] = ((SelectionUser) iter.next()).getId();
			i++;
		}
		return idList;
	}

	/**
	 * Returns a selectionList that contains all users that are saved as String
	 *
	 * @return The selectionList value
	 */
	public String getSelectionList() {
		// Output is ordered user, group, role, email, unchecked; each entry is type, id and
		// display name separated by TAG_SEPARATOR and closed by TAG_FINALIZER. Ids or display
		// names containing either tag would not read back correctly in initWithString. Types that
		// are not enabled have no list and contribute "".
		return (collectionToString(getSelectionUsers(0))
				 + collectionToString(getSelectionUsers(1))
				 + collectionToString(getSelectionUsers(2))
				 + collectionToString(getSelectionUsers(100))
				 + collectionToString(getSelectionUsers(200)));
	}

	/**
	 * Returns a map containing non-unique IDs by type otherwise null
	 *
	 * @param userList String containing IDs possible, separator ";"
	 * @return The nonUniqueIDs value
	 */
	public HashMap getNonUniqueIDs(String userList) {
		StringTokenizer token = new StringTokenizer(userList, SelectionUserManager.SEPARATOR);
		// used prepareUserForSearch, because at the moment search with asterix has been used
		boolean nonUniqueIDsExist = false;
		Collection nonUniqueUsers = new ArrayList();
		Collection nonUniqueGroups = new ArrayList();
		Collection nonUniqueRoles = new ArrayList();
		String user = new String();
		while (token.hasMoreElements()) {
			user = token.nextToken();
			user = user.trim();
			// Brackets are stripped and a trailing "*" is appended, so every search is a prefix
			// search.
			String searchUser = prepareUserForSearch(getIntUserPresentation(user));

			String[] userResult;
			String[] groupResult;
			String[] roleResult;

			if (isGroup(user)) {
				groupResult = WPUMFactory.simpleGroupSearch(searchUser);
				userResult = new String[0];
				roleResult = new String[0];
			}
			else if (isRole(user)) {
				roleResult = WPUMFactory.simpleRoleSearch(searchUser);
				userResult = new String[0];
				groupResult = new String[0];
			}
			else {
				userResult = WPUMFactory.simpleUserSearch(searchUser);
				groupResult = WPUMFactory.simpleGroupSearch(searchUser);
				roleResult = WPUMFactory.simpleRoleSearch(searchUser);
			}

			// value returned by simpleGroupSearch or simpleRoleSearch could return null
			if (userResult == null) {
				userResult = new String[0];
			}
			if (groupResult == null) {
				groupResult = new String[0];
			}
			if (roleResult == null) {
				roleResult = new String[0];
			}

			// An entry is ambiguous when one search returns more than one hit, or when two kinds
			// each return a hit. Because of the trailing wildcard, "ab" with users "abc" and "abd"
			// counts as two hits. Bracketed entries search only one kind, so only the
			// more-than-one case applies to them.
			if (userResult.length > 1 ||
					groupResult.length > 1 ||
					roleResult.length > 1 ||
					(userResult.length > 0 && groupResult.length > 0) ||
					(userResult.length > 0 && roleResult.length > 0) ||
					(groupResult.length > 0 && roleResult.length > 0)) {

				nonUniqueIDsExist = true;
				if (userResult.length > 0) {
					nonUniqueUsers.addAll(StringArray2Collection(userResult));
				}
				if (groupResult.length > 0) {
					nonUniqueGroups.addAll(StringArray2Collection(groupResult));
				}
				if (roleResult.length > 0) {
					nonUniqueRoles.addAll(StringArray2Collection(roleResult));
				}
			}
		}

		if (!nonUniqueIDsExist) {
			return null;
		}
		else {
			HashMap returnMap = new HashMap(3);
			// Keys here are the type numbers as strings ("0", "1", "2"), unlike the Integer keys
			// of mapRecipients. All three keys are present even when some lists are empty.
			returnMap.put(new Integer(SelectionUserManager.TYPE_USER).toString(), nonUniqueUsers);
			returnMap.put(new Integer(SelectionUserManager.TYPE_GROUP).toString(), nonUniqueGroups);
			returnMap.put(new Integer(SelectionUserManager.TYPE_ROLE).toString(), nonUniqueRoles);
			return returnMap;
		}
	}

	/**
	 * Returns a map containing unique and valid IDs by type otherwise null
	 *
	 * @param userList String containing IDs possible, separator ";"
	 * @return The uniqueIDs value
	 */
	public HashMap getUniqueAndValidIDs(String userList) {
		StringTokenizer token = new StringTokenizer(userList, SelectionUserManager.SEPARATOR);
		// used prepareUserForSearch, because at the moment search with asterix has been used
		boolean uniqueIDsExist = false;
		Collection uniqueUsers = new ArrayList();
		Collection uniqueGroups = new ArrayList();
		Collection uniqueRoles = new ArrayList();
		String user = new String();
		while (token.hasMoreElements()) {
			user = token.nextToken();
			user = user.trim();
			String searchUser = prepareUserForSearch(getIntUserPresentation(user));
			String[] userResult;
			String[] groupResult;
			String[] roleResult;

			if (isGroup(user)) {
				groupResult = WPUMFactory.simpleGroupSearch(searchUser);
				userResult = new String[0];
				roleResult = new String[0];
			}
			else if (isRole(user)) {
				roleResult = WPUMFactory.simpleRoleSearch(searchUser);
				userResult = new String[0];
				groupResult = new String[0];
			}
			else {
				userResult = WPUMFactory.simpleUserSearch(searchUser);
				groupResult = WPUMFactory.simpleGroupSearch(searchUser);
				roleResult = WPUMFactory.simpleRoleSearch(searchUser);
			}

			// value returned by simpleGroupSearch or simpleRoleSearch could return null
			if (userResult == null) {
				userResult = new String[0];
			}
			if (groupResult == null) {
				groupResult = new String[0];
			}
			if (roleResult == null) {
				roleResult = new String[0];
			}

			// This is the exact negation of the ambiguity test. An entry with no hit at all also
			// passes, setting uniqueIDsExist without adding anything, so the returned map may hold
			// only empty lists.
			if (userResult.length <= 1 &&
					groupResult.length <= 1 &&
					roleResult.length <= 1 &&
					!(userResult.length > 0 && groupResult.length > 0) &&
					!(userResult.length > 0 && roleResult.length > 0) &&
					!(groupResult.length > 0 && roleResult.length > 0)) {
				uniqueIDsExist = true;
				if (userResult.length > 0) {
					uniqueUsers.addAll(StringArray2Collection(userResult));
				}
				if (groupResult.length > 0) {
					uniqueGroups.addAll(StringArray2Collection(groupResult));
				}
				if (roleResult.length > 0) {
					uniqueRoles.addAll(StringArray2Collection(roleResult));
				}
			}
		}

		if (!uniqueIDsExist) {
			return null;
		}
		else {
			HashMap returnMap = new HashMap(3);
			returnMap.put(new Integer(SelectionUserManager.TYPE_USER).toString(), uniqueUsers);
			returnMap.put(new Integer(SelectionUserManager.TYPE_GROUP).toString(), uniqueGroups);
			returnMap.put(new Integer(SelectionUserManager.TYPE_ROLE).toString(), uniqueRoles);
			return returnMap;
		}

	}

	/**
	 * Returns a display string of a selection user based on DisplayName
	 *
	 * @return The displayString value
	 */
	public String getDisplayString() {
		String temp = collectionToDisplayNames(getSelectionUsers(0)) +
				collectionToDisplayNames(getSelectionUsers(1)) +
				collectionToDisplayNames(getSelectionUsers(2)) +
				collectionToDisplayNames(getSelectionUsers(100)) +
				collectionToDisplayNames(getSelectionUsers(200));
		// Every entry is written as "; name", so the leading "; " is cut. For example, display
		// names A and B give "; A; B", which is returned as "A; B".
		if (temp.startsWith(";")) {
			return temp.substring(2);
		}
		else {
			return temp;
		}
	}

	/**
	 * Returns true if invalid IDs have been given
	 *
	 * @return The boolean value
	 */
	public boolean isInvalidIDGiven() {
		return invalidIDsGiven;
	}

	/**
	 * Returns true if non unique IDs have been given
	 *
	 * @return The boolean value
	 */
	public boolean isNonUniqueIDGiven() {
		return nonUniqueIDsGiven;
	}

	/**
	 * Returns hashmap with IDs which are not unique
	 *
	 * @return The nonUniqueIDs value
	 */
	public HashMap getNonUniqueIDs() {
		return nonUniqueIDs;
	}

	/**
	 * Returns string with invalid IDs
	 *
	 * @return The invalidIDs value
	 */
	public String getInvalidIDs() {
		return invalidIDs;
	}

	/**
	 * Creates List with strings for each entry
	 *
	 * @param persistentString persistent string as created by getSelectionList
	 * @return true if String could successfully be interpreted
	 * @exception WcmException
	 */
	public boolean initWithString(String persistentString) throws WcmException {
		if (persistentString == null) {
			return false;
		}
		// Entries are split on TAG_FINALIZER and fields on TAG_SEPARATOR. StringTokenizer drops
		// empty tokens, so an entry with fewer than three non-empty fields throws inside the try
		// and is skipped.
		StringTokenizer userList = new StringTokenizer(persistentString, SelectionUserManager.TAG_FINALIZER);
		Collection col = new ArrayList();
		String userType = new String();
		String userId = new String();
		String userDisplayName = new String();
		boolean worked = false;
		while (userList.hasMoreTokens()) {
			StringTokenizer singleUser = new StringTokenizer(userList.nextToken(), SelectionUserManager.TAG_SEPARATOR);
			try {
				userType = singleUser.nextToken();
				userId = singleUser.nextToken();
				userDisplayName = singleUser.nextToken();
			} catch (Exception ex) {
				continue;
			}
			worked = true;
			// A non-numeric type escapes this method as NumberFormatException. Type 100 or 200
			// throws WcmException when not enabled, and entries before it stay added. worked
			// becomes true once any entry had three fields.
			setList(userId, userDisplayName, new Integer(userType).intValue());
		}
		return worked;
	}

	/**
	 * Returns a string containing invalid IDs otherwise null
	 *
	 * @param userList String containing IDs possible, separator ";"
	 * @return The invalidIDs value
	 */
	public String[] checkForInvalidIDs(String userList) {
		StringTokenizer token = new StringTokenizer(userList, SelectionUserManager.SEPARATOR);
		// used prepareUserForSearch, because at the moment search with asterix has been used
		Collection inputIDs = new ArrayList();
		while (token.hasMoreElements()) {
			String user = token.nextToken().trim();
			// Three kinds of entry are never reported as invalid: entries already selected, emails
			// (an "@" after the first character) when emails are allowed, and quoted names when
			// unchecked names are allowed.
			if (checkForNewInput(user) == null
					|| allowEmailAdress && user.indexOf("@") > 0
					|| allowUncheckedNames && user.indexOf(DISPLAY_UNCHECKED_OPEN) > -1) {
				continue;
			}
			String searchUser = prepareUserForSearch(getIntUserPresentation(user));
			String[] userResult;
			if (isGroup(user)) {
				userResult = WPUMFactory.simpleGroupSearch(searchUser);
				if (userResult == null || userResult.length < 1) {
					inputIDs.add(user);
				}
				continue;
			}
			else if (isRole(user)) {
				userResult = WPUMFactory.simpleRoleSearch(searchUser);
				if (userResult == null || userResult.length < 1) {
					inputIDs.add(user);
				}
				continue;
			}

			// A plain entry is valid as soon as any of the user, group or role searches finds
			// something. It is invalid only when all three come back empty or null.
			userResult = WPUMFactory.simpleUserSearch(searchUser);
			if (userResult != null && userResult.length > 0) {
				continue;
			}
			userResult = WPUMFactory.simpleGroupSearch(searchUser);
			if (userResult != null && userResult.length > 0) {
				continue;
			}
			userResult = WPUMFactory.simpleRoleSearch(searchUser);
			if (userResult != null && userResult.length > 0) {
				continue;
			}
			inputIDs.add(user);
		}
		if (inputIDs.size() == 0) {
			return null;
		}
		else {
			return (String[]) inputIDs.toArray(new String[inputIDs.size()]);

		}
	}

	/**
	 * Returns the entries of the given list that are not unique, otherwise null
	 *
	 * @param userList Selection list to check for double entries (with full id)
	 * @return entries of the given list that are not unique
	 */
	public String[] checkForNonUniqueIDs(String userList) {
		StringTokenizer token = new StringTokenizer(userList, SelectionUserManager.SEPARATOR);
		// used prepareUserForSearch, because at the moment search with asterix has been used

		Collection inputIDs = new ArrayList();
		String user = new String();
		String searchUser = new String();
		String[] userResult;
		String[] groupResult;
		String[] roleResult;
		while (token.hasMoreElements()) {
			user = token.nextToken();
			user = user.trim();
			searchUser = prepareUserForSearch(getIntUserPresentation(user));
			if (isGroup(user)) {
				userResult = WPUMFactory.simpleGroupSearch(searchUser);
				// Bracketed entries must match exactly one. Zero hits are reported here too, so an
				// unknown group or role appears both as invalid and as non-unique. Plain entries
				// with no hit are not reported by this method.
				if (userResult == null || userResult.length != 1) {
					inputIDs.add(user);
				}
				continue;
			}
			else if (isRole(user)) {
				userResult = WPUMFactory.simpleRoleSearch(searchUser);
				if (userResult == null || userResult.length != 1) {
					inputIDs.add(user);
				}
				continue;
			}

			userResult = WPUMFactory.simpleUserSearch(searchUser);
			groupResult = WPUMFactory.simpleGroupSearch(searchUser);
			roleResult = WPUMFactory.simpleRoleSearch(searchUser);

			// value returned by simpleGroupSearch or simpleRoleSearch could return null
			if (userResult == null) {
				userResult = new String[0];
			}
			if (groupResult == null) {
				groupResult = new String[0];
			}
			if (roleResult == null) {
				roleResult = new String[0];
			}

			if (userResult.length > 1 ||
					groupResult.length > 1 ||
					roleResult.length > 1 ||
					(userResult.length > 0 && groupResult.length > 0) ||
					(userResult.length > 0 && roleResult.length > 0) ||
					(groupResult.length > 0 && roleResult.length > 0)) {
				inputIDs.add(user);
			}
		}
		if (inputIDs.size() == 0) {
			return null;
		}
		else {
			return (String[]) inputIDs.toArray(new String[inputIDs.size()]);
		}
	}

	/**
	 * Returns the entries of the input that are not yet selected, otherwise null
	 *
	 * @param userList Sting containing users present in the input field
	 * @return string with the value of new users
	 */

	public String[] checkForNewInput(String userList) {
		StringTokenizer token = new StringTokenizer(userList, SelectionUserManager.SEPARATOR);

		Collection inputIDs = new ArrayList();
		while (token.hasMoreTokens()) {
			inputIDs.add(token.nextToken().trim());
		}

		// Tokens are compared with stored entries by exact display name or by id ignoring case.
		// The email and unchecked lists are searched only when enabled, because otherwise
		// mapRecipients has no list for them to iterate. Repeated tokens in the input are all
		// kept.
		Collection newInput = new ArrayList(searchUserInCollection(inputIDs, 0));
		newInput = searchUserInCollection(newInput, 1);
		newInput = searchUserInCollection(newInput, 2);
		if (allowEmailAdress) {
			newInput = searchUserInCollection(newInput, 100);
		}
		if (allowUncheckedNames) {
			newInput = searchUserInCollection(newInput, 200);
		}

		if (newInput.size() == 0) {
			return null;
		}
		else {
			return (String[]) newInput.toArray(new String[newInput.size()]);
		}

	}

	/**
	 * Deletes user from input
	 *
	 * @param input Input to be deleted
	 */
	public void deleteFromInput(String input) {
		// These are working copies of the stored lists. Types 0, 1 and 2 always have a list, so
		// these copies never receive null. Email and unchecked lists exist only when enabled,
		// which is why their copies are guarded.
		Collection tempUsers = new ArrayList((Collection) mapRecipients.get(new Integer(TYPE_USER)));
		Collection tempGroups = new ArrayList((Collection) mapRecipients.get(new Integer(TYPE_GROUP)));
		Collection tempRoles = new ArrayList((Collection) mapRecipients.get(new Integer(TYPE_ROLE)));
		Collection tempEmail = new ArrayList();
		Collection tempUnchecked = new ArrayList();
		if (allowEmailAdress) {
			tempEmail = new ArrayList((Collection) mapRecipients.get(new Integer(TYPE_EMAIL)));
		}
		if (allowUncheckedNames) {
			tempUnchecked = new ArrayList((Collection) mapRecipients.get(new Integer(TYPE_UNCHECKED)));
		}

		StringTokenizer token = new StringTokenizer(input, SelectionUserManager.SEPARATOR);
		boolean userFound = false;

		while (token.hasMoreTokens()) {
			userFound = false;
			String tokenValue = token.nextToken().trim();
			// Stored entries are matched by display name only, ignoring case, trying users,
			// groups, roles, emails and unchecked names in that order. Each token removes at most
			// one entry from the copies. A stored entry whose display name no longer appears in
			// the input stays in the copies and is removed from the stored lists below.
			userFound = deleteUserIfDisplayNameChanged(tempUsers, tokenValue);
			if (!userFound) {
				userFound = deleteUserIfDisplayNameChanged(tempGroups, tokenValue);
			}
			if (!userFound) {
				userFound = deleteUserIfDisplayNameChanged(tempRoles, tokenValue);
			}
			if (!userFound && allowEmailAdress) {
				userFound = deleteUserIfDisplayNameChanged(tempEmail, tokenValue);
			}
			if (!userFound && allowUncheckedNames) {
				userFound = deleteUserIfDisplayNameChanged(tempUnchecked, tokenValue);
			}
		}

		// entries left over in the temporary lists are no longer in the input
		if (tempUsers.size() > 0) {
			updateCollectionAfterDelete(tempUsers, SelectionUserManager.TYPE_USER);
		}
		if (tempGroups.size() > 0) {
			updateCollectionAfterDelete(tempGroups, SelectionUserManager.TYPE_GROUP);
		}
		if (tempRoles.size() > 0) {
			updateCollectionAfterDelete(tempRoles, SelectionUserManager.TYPE_ROLE);
		}
		if (tempEmail.size() > 0) {
			updateCollectionAfterDelete(tempEmail, SelectionUserManager.TYPE_EMAIL);
		}
		if (tempUnchecked.size() > 0) {
			updateCollectionAfterDelete(tempUnchecked, SelectionUserManager.TYPE_UNCHECKED);
		}
	}

	/**
	 * Accepts new Input
	 *
	 * @param userList UserList to be added
	 * @param checkInput if true, nothing is added when the input contains invalid or non-unique IDs
	 * @return Successfull operation ?
	 * @exception WcmException
	 */
	public boolean addFromInput(String userList, boolean checkInput) throws WcmException {
		String[] newInput = checkForNewInput(userList);
		String searchUser = null;

		Collection newUser = new ArrayList();
		Collection newGroup = new ArrayList();
		Collection newRole = new ArrayList();
		Collection newEmail = new ArrayList();
		Collection newUnchecked = new ArrayList();

		// With checkInput, the new entries are joined back with ";" and the whole call stores
		// nothing if any entry is invalid or non-unique.
		if (checkInput && newInput != null) {

			String user = new String();
			for (int i = 0; i < newInput.length; i++) {
				user += newInput[i] + SelectionUserManager.SEPARATOR;
			}
			// The loop appends a separator after every entry, so the last one is cut off.
			if (user.endsWith(SelectionUserManager.SEPARATOR)) {
				user = user.substring(0, user.length() - 1);
			}

			if (checkForInvalidIDs(user) != null || checkForNonUniqueIDs(user) != null) {
				return false;
			}
		}

		if (newInput == null) {
			return true;
		}

		for (int i = 0; i < newInput.length; i++) {
			searchUser = getIntUserPresentation(newInput[i]);
			// Bracketed entries are stored only when the search yields exactly one match;
			// otherwise they are dropped without notice. The stored id is the search result, not
			// the typed text.
			if (isGroup(newInput[i])) {
				String[] groupResult = WPUMFactory.simpleGroupSearch(prepareUserForSearch(searchUser));
				if (groupResult != null && groupResult.length == 1) {
					newGroup.add(new SelectionUser(groupResult[0], TYPE_GROUP));
				}
				continue;
			}
			else if (isRole(newInput[i])) {
				String[] roleResult = WPUMFactory.simpleRoleSearch(prepareUserForSearch(searchUser));
				if (roleResult != null && roleResult.length == 1) {
					newRole.add(new SelectionUser(roleResult[0], TYPE_ROLE));
				}
				continue;
			}
			// if it is an email it contains an "@"
			else if (newInput[i].indexOf("@") > 0) {
				newEmail.add(new SelectionUser(newInput[i], TYPE_EMAIL));
				continue;
			}
			else if (newInput[i].indexOf(DISPLAY_UNCHECKED_OPEN) > -1) {
				newUnchecked.add(new SelectionUser(newInput[i], TYPE_UNCHECKED));
				continue;
			}

			// for now there is no indicator that the input is a user:
			String[] userResult = WPUMFactory.simpleUserSearch(prepareUserForSearch(searchUser));
			// value returned by simpleGroupSearch or simpleRoleSearch could return null
			if (userResult == null) {
				userResult = new String[0];
			}
			String[] groupResult = WPUMFactory.simpleGroupSearch(prepareUserForSearch(searchUser));
			if (groupResult == null) {
				groupResult = new String[0];
			}
			String[] roleResult = WPUMFactory.simpleRoleSearch(prepareUserForSearch(searchUser));
			if (roleResult == null) {
				roleResult = new String[0];
			}
			// ambiguous input is skipped
			if (userResult.length > 1 ||
					groupResult.length > 1 ||
					roleResult.length > 1 ||
					userResult.length == 1 && groupResult.length == 1 ||
					userResult.length == 1 && roleResult.length == 1 ||
					roleResult.length == 1 && groupResult.length == 1) {
				continue;
			}
			// A plain entry with no hit in any search falls to the final else and returns false.
			// Storing happens only after the loop, so in that case no entry of this call is
			// stored, not even ones resolved earlier.
			if (userResult.length == 1) {
				newUser.add(new SelectionUser(userResult[0], TYPE_USER));
			}
			else if (groupResult.length == 1) {
				newGroup.add(new SelectionUser(groupResult[0], TYPE_GROUP));
			}
			else if (roleResult.length == 1) {
				newRole.add(new SelectionUser(roleResult[0], TYPE_ROLE));
			}
			else {
				// Wrong Input
				return false;
			}
		}

		// Emails and unchecked names are appended without a duplicate check. Users, groups and
		// roles go through addWithoutDoubles.
		if (allowEmailAdress) {
			((Collection) mapRecipients.get(new Integer(100))).addAll(newEmail);
		}
		if (allowUncheckedNames) {
			((Collection) mapRecipients.get(new Integer(200))).addAll(newUnchecked);
		}
		addWithoutDoubles((Collection) mapRecipients.get(new Integer(0)), newUser);
		addWithoutDoubles((Collection) mapRecipients.get(new Integer(1)), newGroup);
		addWithoutDoubles((Collection) mapRecipients.get(new Integer(2)), newRole);
		return true;
	}

	/**
	 * Adds new email addresses from the input; they are only stored if emails are allowed
	 *
	 * @param userList UserList to be added
	 * @return Successfull operation ?
	 * @exception WcmException
	 */
	public boolean addEmailFromInput(String userList) throws WcmException {
		// Only entries with "@" after the first character are taken. Everything else is ignored,
		// and the result is always true.
		String[] newInput = checkForNewInput(userList);
		Collection newEmail = new ArrayList();

		if (newInput == null) {
			return true;
		}

		for (int i = 0; i < newInput.length; i++) {
			if (newInput[i].indexOf("@") > 0) {
				newEmail.add(new SelectionUser(newInput[i], TYPE_EMAIL));
			}
		}
		if (allowEmailAdress) {
			((Collection) mapRecipients.get(new Integer(100))).addAll(newEmail);
		}
		return true;
	}

	/**
	 * handles entire user selection in one method and sets all needed members according to the double
	 * checking and deletion
	 *
	 * @param userInput input
	 * @exception WcmException
	 */
	public void handleAll(String userInput) throws WcmException {
		int oldNumberOfRecipients = getNumberOfRecipients();
		deleteFromInput(userInput);
		// deleteFromInput must run before checkForNewInput. Entries the user took out of the field
		// are dropped first, and checkForNewInput then compares the remaining field text against
		// what is still stored. deletedRecipients is only ever set to true here and is never
		// reset.
		if (oldNumberOfRecipients > getNumberOfRecipients()) {
			deletedRecipients = true;
		}

		String[] temp = checkForNewInput(userInput);
		// When nothing new was typed, this returns before the invalid and non-unique flags are
		// reset, so those flags and their values stay as the previous call left them.
		if (temp == null) {
			newRecipientsGiven = false;
			return;
		}
		else {
			newRecipientsGiven = true;
			newRecipients = convertStringArray2String(temp);
		}
		invalidIDsGiven = false;
		temp = checkForInvalidIDs(newRecipients);
		if (temp != null) {
			invalidIDs = convertStringArray2String(temp);
			invalidIDsGiven = true;
		}

		nonUniqueIDsGiven = false;
		nonUniqueIDs = getNonUniqueIDs(newRecipients);
		if (nonUniqueIDs != null) {
			nonUniqueIDsGiven = true;
		}

		// checkInput is false here, so entries that resolve uniquely are stored even when
		// invalidIDsGiven or nonUniqueIDsGiven was set above. The return value is not used.
		addFromInput(newRecipients, false);
	}

	// Strips the group or role brackets from the entry
	private String getIntUserPresentation(String user) {
		if (isGroup(user) || isRole(user)) {

			// The first and last character are dropped, so "(admins)" gives "admins".
			return user.substring(1, user.length() - 1);
		}
		return user;
	}

	private boolean isGroup(String user) {
		if (user.startsWith(SelectionUserManager.DISPLAY_GROUP_OPEN) && user.endsWith(SelectionUserManager.DISPLAY_GROUP_CLOSE)) {
			return true;
		}
		else {
			return false;
		}
	}

	private boolean isRole(String user) {
		if (user.startsWith(SelectionUserManager.DISPLAY_ROLE_OPEN) && user.endsWith(SelectionUserManager.DISPLAY_ROLE_CLOSE)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Gets the numberOfRecipients attribute of the SelectionUserManager object
	 *
	 * @return The numberOfRecipients value
	 */
	private int getNumberOfRecipients() {
		int result = 0;
		Iterator iter = mapRecipients.keySet().iterator();
		while (iter.hasNext()) {
			// The cast holds because doInitialize stores only ArrayList values.
			result += ((ArrayList) mapRecipients.get((Integer) iter.next())).size();
		}
		return result;
	}

	private void doInitialize(boolean allowEmails, boolean allowUncheckedNames) {
		allowEmailAdress = allowEmails;
		this.allowUncheckedNames = allowUncheckedNames;

		mapRecipients = new HashMap();
		mapRecipients.put(new Integer(TYPE_USER), new ArrayList());
		mapRecipients.put(new Integer(TYPE_GROUP), new ArrayList());
		mapRecipients.put(new Integer(TYPE_ROLE), new ArrayList());
		if (allowEmailAdress) {
			mapRecipients.put(new Integer(100), new ArrayList());
		}
		if (this.allowUncheckedNames) {
			mapRecipients.put(new Integer(TYPE_UNCHECKED), new ArrayList());
		}
	}

	// Builds the persistent form: type, id and display name per entry
	private String collectionToString(Collection user) {
		if (user == null) {
			return "";
		}
		else {
			Iterator iter = user.iterator();
			String userList = new String();
			while (iter.hasNext()) {
				SelectionUser selectUser = (SelectionUser) iter.next();
				userList = userList + selectUser.getType() + TAG_SEPARATOR
						 + selectUser.getId() + TAG_SEPARATOR
						 + selectUser.getDisplayName() + TAG_FINALIZER;
			}
			return userList;
		}
	}

	private String collectionToDisplayNames(Collection user) {
		if (user == null) {
			return new String();
		}
		else {
			Iterator iter = user.iterator();
			StringBuffer displayNames = new StringBuffer();
			while (iter.hasNext()) {
				SelectionUser selectUser = (SelectionUser) iter.next();
				displayNames = displayNames.append(";" + " " + selectUser.getDisplayName());
			}
			return displayNames.toString();
		}
	}

	// Returns the entries that are not yet selected under the given type
	private Collection searchUserInCollection(Collection userList, int userType) {
		Collection inputIDs = new ArrayList();
		Collection usersList = new ArrayList(userList);
		String user = new String();
		Iterator listIterator = usersList.iterator();
		boolean found = false;
		while (listIterator.hasNext()) {
			user = (String) listIterator.next();

			Collection userCollection = getSelectionUsers(userType);
			Iterator iter = userCollection.iterator();

			found = false;
			while (iter.hasNext()) {

				SelectionUser userSelection = (SelectionUser) iter.next();
				// The display name must match exactly, while the id is compared ignoring case.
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

	private boolean deleteUserInCollection(Collection list, String input) {
		Iterator iter = list.iterator();
		SelectionUser user;

		while (iter.hasNext()) {
			user = (SelectionUser) iter.next();
			if (user.getDisplayName().equalsIgnoreCase(input) ||
					user.getId().equalsIgnoreCase(input)) {
				iter.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes an user from a collection if the displayname has been changes (and is identical to the
	 * entered String) returns true if the user has found and deleted; otherwise it returns false
	 *
	 * @param list Collection to search
	 * @param input String to be deleted
	 * @return true if the user has been found and deleted
	 */
	private boolean deleteUserIfDisplayNameChanged(Collection list, String input) {
		Iterator iter = list.iterator();
		SelectionUser user;

		while (iter.hasNext()) {
			user = (SelectionUser) iter.next();
			if (user.getDisplayName().equalsIgnoreCase(input)) {
				iter.remove();
				return true;
			}
		}
		return false;
	}

	// Removes the given users from the stored list of the given type
	private boolean updateCollectionAfterDelete(Collection temp, int type) {
		Collection persistentCollection = (Collection) mapRecipients.get(new Integer(type));
		Iterator iter = temp.iterator();
		while (iter.hasNext()) {
			// Removal is by id, compared ignoring case against both display name and id, and only
			// the first match per call is removed.
			deleteUserInCollection(persistentCollection, ((SelectionUser) iter.next()).getId());
		}

		return true;
	}

	private Collection StringArray2Collection(String[] list) {
		Collection result = new ArrayList();
		for (int i = 0; i < list.length; i++) {
			result.add(list[i]);
		}
		return result;
	}

	// Appends the wildcard used by the searches
	private String prepareUserForSearch(String user) {
		// "abc" becomes "abc*"; "abc*" stays as is.
		if (!user.endsWith("*")) {
			return user + "*";
		}
		else {
			return user;
		}
	}

	private String convertStringArray2String(String[] arrayList) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < arrayList.length; i++) {
			result.append(arrayList[i] + SelectionUserManager.SEPARATOR);
		}
		// The trailing separator is dropped, so {"a", "b"} gives "a;b". Callers pass only
		// non-empty arrays; an empty one would make the end index -1 and throw.
		return result.substring(0, result.length() - 1);
	}

	private void addWithoutDoubles(Collection coll, SelectionUser su) {
		// Duplicate detection uses contains, so it depends on how SelectionUser compares for
		// equality.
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
