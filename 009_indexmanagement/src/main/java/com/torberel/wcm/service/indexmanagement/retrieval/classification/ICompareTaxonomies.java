package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;

import java.util.List;

/**
 * One comparison run between an old and a new taxonomy. Its progress is reported through the
 * STATE_* strings.
 */
public interface ICompareTaxonomies {

   /**
    * State values are compared as plain strings, so setState must be given exactly one of these
    * four constants.
    */
   public final static String STATE_INITIAL = "Initial";
   public final static String STATE_STARTED = "Started";
   public final static String STATE_OK = "Ok";
   public final static String STATE_FAILED = "Failed";

    /**
     * Compares the source and target taxonomies of the Classification Index specialized through
     * the corresponding index Ids.
     * This method fills the operation parameter of the comparison. The result message (also found
     * in the operation parameter) is not directly returned because it is too long so this parameter
     * must be set before calling this method.
     *
     * The CompareTaxonomies trigger internal handling is used.
     *
     *
     * @param indexSrc The index which holds the old (original) taxonomy.
     * @param taxonomyNameSrc The taxonomy name of the old taxonomy.
     * @param indexDest The index which holds the new (i.e. updated original) taxonomy.
     * @param taxonomyNameDest The taxonomy name of the updated taxonomy.
     * @param context The resource context i.e. user identitfication information.
     * @throws WcmException
     */
    public void compareTaxonomies(IClassificationIndex indexSrc, String taxonomyNameSrc, IClassificationIndex indexDest, String taxonomyNameDest, IResourceContext context) throws WcmException;

    /**
     * Operations filled in by compareTaxonomies; read them after the call finishes.
     */
    public List getOperations();

    /**
     * One of STATE_INITIAL, STATE_STARTED, STATE_OK or STATE_FAILED.
     */
    public String getState();

    /**
     * Internaly used method to set the state of this taxonomy compare operation.
     * @param state Use one of the defines states of this class.
     */
    public void setState(String state);

    /**
     * The value is expected to lie between 0 and 1, as set through setChildrenMatchBorder.
     */
    public double getChildrenMatchBorder();

    /**
     * A class and all is children are compared. If the "mean" ("median") of all
     * single quality factors for all children (each for itself) is greater than
     * this defined limit, then all children matched sufficent.
     *
     * @param childrenMatchBorder The border (a value between 0 and 1).
     */
    public void setChildrenMatchBorder(double childrenMatchBorder);

	/**
	 * The returned content is a HTML formated string.
	 *
	 * @return The message for the compare of the classes (and the internaly
	 * created parrent-child class relations.
	 * @throws ResourceException
	 */
	public String getCompareMessage() throws ResourceException;
}
