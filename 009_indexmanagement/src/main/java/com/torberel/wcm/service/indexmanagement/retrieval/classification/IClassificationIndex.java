package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.TaxonomyType;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Index that stores taxonomies and assigns documents to their classes, in addition to the general
 * index operations.
 */
public interface IClassificationIndex extends IIndex
{
  /**
   * Prefix for all namespaces (virtual folder hierarchies, repository
   * manager, ...) of taxonomies.
   */
  String TAXONOMY_NAMESPACE = ":tax";

  /** Taxonomy property name: classification threshold level 1 **/
  String PROP_NAME_THRESHOLD_LEVEL1 = "ThresholdLevel1";

  /** Taxonomy property name: classification threshold level 2 **/
  String PROP_NAME_THRESHOLD_LEVEL2 = "ThresholdLevel2";

  /** Taxonomy property name: best classes sensitivity **/
  String PROP_NAME_BEST_CLASSES_SENSITIVITY = "BestClassesSensitivity";

  /** Taxonomy property name: URI of training collection **/
  String PROP_NAME_TRAINING_URI = "TrainingURI";

  /**  Default classification threshold used by various classification index
   * methods **/
  String DEFAULT_THRESHOLD_LEVEL1  = "defaultThresholdLevel1";
  String DEFAULT_THRESHOLD_LEVEL2  = "defaultThresholdLevel2";

  /** Value for default (= index level) thresholds */
  String TAX_THRESHOLD_DEFAULT_VALUE = "default";

  /** Name of the KM Worklist-like folder for not-yet classified documents.
   * For new documents not yet classified or documents which need to be classified
   * a new review this folder is used. This folder is located within the document
   * collection in which the documents to be classified is located. This folder
   * is not above the data source, but also within a separate index folder (called
   * "index only folder, which is invisible within the data source'. */
  String WORKLIST_FOLDER_NAME = "to be classified";

  /**
   * The AINbox category indictaing that a document need to be classified.
   */
  String AINBOX_CATEGORY_TO_CLASSIFY = "ToClassify";



   /**
    * Returns a list of all taxonomies attached to this classification index.
    *
    * @return A list with taxonomy names (IClassificationIndex[Impl].PROP_NAME_TAXONOMIES).
    */
   public List getTaxonomies();

   /**
    * Adds a new taxonomy to the classification index.
    *
    * @param taxonomyName The taxonomy name which must be unique within an index.
    * @throws WcmException
    */
   public void addTaxonomy(String taxonomyName) throws WcmException;

   /**
    * Adds a new taxonomy to the classification index.
    *
    * @param taxonomyName The taxonomy name which must be unique within an index.
    * @param resourceContext Holds user credentials/information to authorization. This user
    * needs the permissions to delegate the training collection.
    * @throws WcmException
    */
   public void addTaxonomy(String taxonomyName, IResourceContext resourceContext) throws WcmException;

   /**
    * Removes a taxonomy from the classification index.
    *
    * @param taxonomyName
    */
   public void removeTaxonomy(String taxonomyName);

   /**
    * Removes a taxonomy from the classification index.
    *
    * @param taxonomyName
    * @param resourceContext Holds user credentials/information to authorization.
    * @throws WcmException
    */
   public void removeTaxonomy(String taxonomyName, IResourceContext resourceContext) throws WcmException;

   /**
    * This method is similar to delegateTrainingCollection but it does not really
    * delegate the training collecton but only indexes the contained documents,
    * that the index workers are not started.
    * Note: Please always use this method to add documents to the training
    * collection.
    *
    * @param trainingDocument The training document
    * @param taxonomyName The taxonomy name
    * @param classList Holds the class names to which this trainging document belongs.
    * @param overwrite If true, the documents of the index maybe already exists
    * with the same ID will be overwritten.
    * @throws IllegalArgumentException
    * @throws WcmException
    */
   public void indexDocument(IResource trainingDocument, String taxonomyName, IUriList classList, boolean overwrite) throws ResourceException, WcmException, IOException;

   /**
    * This method is similar to delegateTrainingCollection but it does not really
    * delegate the training collecton but only indexes the contained documents,
    * that the index workers are not started.
    * Note: Please always use this method to add documents to the training
    * collection.
    *
    * @param trainingDocument The training document
    * @param taxonomyName The taxonomy name
    * @param classRidList Holds the class RIDs to which this trainging document belongs.
    * @param overwrite If true, the documents of the index maybe already exists
    * with the same ID will be overwritten.
    * @throws IllegalArgumentException
    * @throws WcmException
    */
   public void indexDocument(IResource trainingDocument, String taxonomyName, IRidList classRidList, boolean overwrite) throws ResourceException, WcmException, IOException;

   /**
    * This method is similar to delegateTrainingCollection but it does not really
    * delegate the training collecton but only indexes the contained documents,
    * that the index workers are not started.
    * Note: Please always use this method to add documents to the training
    * collection.
    *
    * @param trainingDocuments The training documents
    * @param taxonomyName The taxonomy name
    * @param classList Holds the class names to which this trainging document belongs.
    * @param overwrite If true, the documents of the index maybe already exists
    * with the same ID will be overwritten.
    * @throws IllegalArgumentException
    * @throws WcmException
    */
   public void indexDocuments(IResourceList trainingDocuments, String taxonomyName, IUriList classList, boolean overwrite) throws ResourceException, WcmException, IOException;

   /**
    * This method is similar to delegateTrainingCollection but it does not really
    * delegate the training collecton but only indexes the contained documents,
    * that the index workers are not started.
    * Note: Please always use this method to add documents to the training
    * collection.
    *
    * @param trainingDocuments The training documents
    * @param taxonomyName The taxonomy name
    * @param classRidList Holds the class RIDs to which this trainging document belongs.
    * @param overwrite If true, the documents of the index maybe already exists
    * with the same ID will be overwritten.
    * @throws IllegalArgumentException
    * @throws WcmException
    */
   public void indexDocuments(IResourceList trainingDocuments, String taxonomyName, IRidList classRidList, boolean overwrite) throws ResourceException, WcmException, IOException;

   /**
    * Returns for a list of documents a collection of class features of the corresponding
    * classification class.
    *
    * @param docIdList List of document IDs.
    * @param taxonomyName The taxonomy name.
    * @param resultCount Number of results to process
    * @return A collection of IClassificationClassFeature objects.
    * @throws IllegalArgumentException If indexId or documentId parameters are null or empty strings.
    * @throws WcmException If classification index implementation does not support classification.
    */
   public Collection getClassFeatures(Collection docIdList, String taxonomyName, int resultCount) throws WcmException;

   /**
    * Returns for a list of documents a collection of class features of the corresponding
    * classification class.
    *
    * @param docRidList RID list of documents.
    * @param taxonomyName The taxonomy name.
    * @param resultCount Number of results to process
    * @return A collection of IClassificationClassFeature objects.
    * @throws IllegalArgumentException If indexId or documentId parameters are null or empty strings.
    * @throws WcmException In case of errors.
    */
   public Collection getClassFeatures(IRidList docRidList, String taxonomyName, int resultCount) throws WcmException;

   /**
    * Returns classes for a list of documents.
    *
    * @param docList Document list which should be classified.
    * @param taxonomyName The taxonomy name.
    * @param resultCount Number of results to process.
    * @return A collection of IClassificationClass objects.
    * @throws IllegalArgumentException
    * @throws WcmException If classification is not supported (e.g. training not done).
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName, int resultCount) throws WcmException;

   /**
    * Returns for a list of documents classes.
    *
    * @param docList Document list which should be classified.
    * @param taxonomyName The taxonomy name.
    * @return A collection of IClassificationClass objects.
    * @throws WcmException If classification is not supported (e.g. training not done).
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName) throws WcmException;

   /**
    * Returns for a list of documents classes.
    *
    * @param docList A list of documents to be classified.
    * @param taxonomyName The taxonomy name.
    * @param rankingCutOff Ranking cut-off for choosen classes
    * @param noOfResults Max. number of results of choosen classes
    * @return A collection of IClassificationClass objects.
    * @throws IllegalArgumentException
    * @throws WcmException If classification is not supported (e.g. training not done).
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName, float rankingCutOff, int noOfResults) throws WcmException;

   /**
    * Returns for a list of documents classes.
    *
    * @param docList A list of documents to be classified.
    * @param taxonomyName The taxonomy name.
    * @param rankingCutOff Ranking cut-off for choosen classes
    * @param noOfResults Max. number of results of choosen classes
    * @param includeCurrentCategories When declassifying categories which are
    * assigned to the document before are also processed.
    * @return A collection of IClassificationClass objects.
    * @throws IllegalArgumentException
    * @throws WcmException If classification is not supported (e.g. training not done).
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName, float rankingCutOff, int noOfResults, boolean includeCurrentCategories) throws WcmException;

   /**
    * Returns for a list of documents a cluster results collection.
    *
    * @param docList A list of documents to be clustered.
    * @param numberOfClusters The number of clusters (classes) to be build.
    * @return A collection of ICluster objects.
    * @throws IllegalArgumentException
    * @throws WcmException
    */
   public Collection clusterDocuments(IResourceList docList, int numberOfClusters) throws WcmException;

   /**
    * Creates a new classification index collection.
    *
    * @return A new collection object.
    * @throws ResourceException
    */
   public IClassificationIndexCollection getNewClassificationIndexCollection() throws ResourceException;

   /**
    * Returns the documents to be classified into the given collection.
    * All documents returned must also be contained in the index collection
    * of this index.
    *
    * @param collection The collection for which the documents to be classified
    * should be returned.
    * @return A document list.
    * @throws WcmException
    * @throws ResourceException
    */
   public IResourceList getClassDocuments(com.torberel.wcm.repository.ICollection collection) throws WcmException, ResourceException;

   /**
    * Use this method to initialize the taxonomies for this index.
    *
    * @param taxonomies
    */
   public void initTaxonomies(List taxonomies);


   /**
    * Do some index specific command. This method exists to have an extension
    * point for new commands for which an complete separation of interace/implementation
    * is not needed.
    *
    * @param operation The operation command.
    * @param param A parameter for the operation, not every operation needs this parameter.
    * It depends on the operation.
    * @return A result parameter for the operation. Not every operation has to return
    * something.
    *
    * @throws WcmException
    */
   public Map doGeneric(String operation, Map param) throws WcmException;

   /**
    * Returns for a given document all classification information.
    *
    * @param document The document to ask.
    * @return A MAP which contains taxonomy names (String) as keys an an list (ArrayList)
    * of class RIDs (Strings!) as value.
    * @throws WcmException
    */
   public Map getDocumentClassification(IResource document) throws WcmException;

   /**
    * Returns for a given document in property map format all classification information.
    *
    * @param document
    * @return The result.
    * @throws WcmException
    */
   public IDocClassificationMap getDocClassification(IResource document) throws WcmException;

   /**
    * @param documents
    * @return A list of IDocClassificationMap.
    * @throws WcmException
    */
   public IDocClassificationMapList getDocListClassification(IResourceList documents) throws WcmException;


   /**
    * @param docClassificationMap
    * @throws WcmException
    */
   public void setDocClassification(IDocClassificationMap docClassificationMap) throws WcmException;

   /**
    * Sets the classification of the assigned categories of a document for the
    * given taxonomy.
    *
    * @param docClassificationMap
    * @param taxonomyName
    * @throws WcmException
    */
   public void setDocClassification(IDocClassificationMap docClassificationMap, String taxonomyName) throws WcmException;

   /**
    * Sets the classification of the assigned categories of a document (every
    * taxonomy name stored in the docClassificationMap object and all assigned
    * classes are set).
    * The classification information is used for searching, categorizing, etc.
    *
    * @param docClassificationMap An object, which hols the document and a list of category RIDs for
    * every taxonomy which must be set for this document. Note: A empty class list
    * means, that all content of this taxonomy must be deleted for the document
    * belonging to the object.
    * @param useQueue If true, the assignment of categories to documents is done in
    * 'background' by a (thread-based) queue mechanism (i.e. the classification index
    * internal implementation may decide to use the workflow engine in this case).
    *
    * @throws WcmException
    */
   public void setDocClassification(IDocClassificationMap docClassificationMap, boolean useQueue) throws WcmException;

   /**
    * This variant of the above method must be called if the logic for the special
    * training collection handling should be executed.
    * If this is not needed (i.e. setting some classes for a single document without
    * any other classes automatically for a document of a training collection)
    * or the document for which a classification (i.e. a class assignment) should
    * be done is definetly NOT a training document, please call the method without
    * the "force"-parameter. Using this method parameter for documents which are
    * NON-training documents may fail!
    *
    * @param docClassificationMap An object, which hols the document and a list of category RIDs for
    * every taxonomy which must be set for this document. Note: A empty class list
    * means, that all content of this taxonomy must be deleted for the document
    * belonging to the object.
    * @param useQueue If true, the assignment of categories to documents is done in
    * 'background' by a (thread-based) queue mechanism (i.e. the classification index
    * internal implementation may decide to use the workflow engine in this case).
    * @param force If true, this method ensures that the behaviour if calling has
    * exactly the same effect as calling the not-forced method but without the logic
    * for special training document handling.
    * @throws WcmException
    */
   public void setDocClassification(IDocClassificationMap docClassificationMap, boolean useQueue, boolean force) throws WcmException;

   /**
    * @param docClassificationMapList
    * @throws WcmException
    */
   public void setDocListClassification(IDocClassificationMapList docClassificationMapList) throws WcmException;

   /**
    * Sets the classification for the given document.
    *
    * @param document The document for which the classification must be set.
    * @param classification The classification to set.
    * @throws WcmException
    */
   public void setDocumentClassification(IResource document, Map classification) throws WcmException;

   /**
    * Sets the classification for the given document.
    *
    * @param document The document for which the classification must be set.
    * @param classification The classification to set.
    * @param useQueue If true, the assignment of categories to documents is done in
    * 'background' by a (thread-based) queue mechanism (i.e. the classification index
    * internal implementation may decide to use the workflow engine in this case).
    *
    * @throws WcmException
    */
   public void setDocumentClassification(IResource document, Map classification, boolean useQueue) throws WcmException;

   /**
    * Sets the classification for the given document.
    *
    * @param document The document for which the classification must be set.
    * @param classification The classification to set.
    * @param useQueue If true, the assignment of categories to documents is done in
    * 'background' by a (thread-based) queue mechanism (i.e. the classification index
    * internal implementation may decide to use the workflow engine in this case).
    * @param force If true, this method ensures that the behaviour if calling has
    * exactly the same effect as calling the not-forced method but without the logic
    * for special training document handling.
    * @throws WcmException
    */
   public void setDocumentClassification(IResource document, Map classification, boolean useQueue, boolean force) throws WcmException;

   /**
    * Create and queue a training crawler for initiating a taxonomy training.
    *
    * @param taxonomyName
    * @param trainingDocCollection Collection with training docs.
    * @param includeSubfolders If TRUE all subfolders of training document
    * collection are included to the training collection.
    *
    * @throws WcmException
    */
   public void queueTaxonomyTrainingCrawler(String taxonomyName, com.torberel.wcm.repository.ICollection trainingDocCollection, boolean includeSubfolders) throws WcmException;

   /**
    * Can be used to create the taxonomy hierarchy of a test index to the final
    * index without waiting for the serach and classification data to be computed.
    *
    * @param srcTaxonomyName Name of the source taxonomy
    * @param destClassificationIndexId Destination classification index ID
    * @throws WcmException
    */
   public void createTaxonomyHierarchyByCopiing(String srcTaxonomyName, com.torberel.wcm.repository.ICollection destClassificationIndexId) throws WcmException;

   /**
    * thresholdLevel names which of the taxonomy's threshold levels is read or written.
    */
   public float getTaxonomyClassificationThreshold(String taxonomyName, String thresholdLevel) throws WcmException;
   /**
    * Stores the threshold for one taxonomy and level; it is read back by
    * getTaxonomyClassificationThreshold.
    */
   public void setTaxonomyClassificationThreshold(String taxonomyName, String thresholdLevel, float threshold) throws WcmException;

   /**
    * The training collection location is offered as both URI and RID. The setters of each form
    * affect the same taxonomy's training location.
    */
   public com.torberel.wcm.util.uri.URI getTaxonomyTrainingUri(String taxonomyName) throws WcmException;
   public RID getTaxonomyTrainingRid(String taxonomyName) throws WcmException;
   public void setTaxonomyTrainingUri(String taxonomyName, com.torberel.wcm.util.uri.URI trainingUri) throws WcmException;
   public void setTaxonomyTrainingRid(String taxonomyName, RID trainingRid) throws WcmException;

  /**
   * Returns the repository manager prefix of taxonomies.
   *
   * @return The prefix.
   */
  public String getTaxonomyRmPrefix();

  /**
   * Shall best classes be used?
   *
   * @return True if best classes shall be used, false otherwise.
   */
  public boolean useBestClasses();

  /**
   *  For one document OR a result set of documents, return the best matching classes
   * of the classes stored withing the classification data.
   * <br>BE CAREFUL: Only classes already stored in the index (i.e. classification data)
   * are searched. If a class is a good result for the document(s) which are not contained
   * within the index itself, this method does not return this class!
   * The threshold for searching of this ththe index level (i.e. taken from the index
   * properties object). If no threshold is configured at this level, then the internal
   * default ("CoverageMap.LocalThreshold.Constant") is taken.
   *
   *
   * @param docList The document list  for which the match quality is calculated.
   * @param taxonomyName The taxonomy name.
   * @return The result is a list of class RID and match quality.
   * @throws WcmException
   */
  public Collection getBestClasses(IResourceList docList, String taxonomyName) throws WcmException;


 /**
   *  For one document OR a result set of documents, return the best matching classes
   * of the classes stored withing the classification data.
   * <br>BE CAREFUL: Only classes already stored in the index (i.e. classification data)
   * are searched. If a class is a good result for the document(s) which are not contained
   * within the index itself, this method does not return this class!
   * The threshold for searching of this ththe index level (i.e. taken from the index
   * properties object). If no threshold is configured at this level, then the internal
   * default ("CoverageMap.LocalThreshold.Constant") is taken.
   *
   *
   * @param docList The document list  for which the match quality is calculated.
   * @param taxonomyName The taxonomy name.
   * @param maxCount If not -1, the number of results should be limited to this value.
   * Note: This parameter is only used as max. value. If taxonomy is configured to use
   * threshold levels, classes below this limit (or the defined threshold) as
   * supressed in the result. If the taxonomy i configured to display this threshold
   * result to a user but a small number of best matches, this parameter can be
   * used to limit the number of maximum results (which are results matching the
   * threshold level) to this given value.
   * @return The result is a list of class RID and match quality.
   * @throws WcmException
   */
  public Collection getBestClasses(IResourceList docList, String taxonomyName, int maxCount) throws WcmException;

  /**
   * Get the sensitivity for taxonomy best classes detection.
   *
   * @param taxonomyName
   * @return The sensitivity.
   * @throws WcmException
   */
  public BestClassesSensitivity getTaxonomyBestClassesSensitivity(String taxonomyName) throws WcmException;

  /**
   * Get the taxonomy best classes sensitivity value.
   *
   * @param taxonomyName
   * @return The sensitivity value (the corresponding sensitivity factor).
   * @throws WcmException
   */
  public float getTaxonomyBestClassesSensitivityValue(String taxonomyName) throws WcmException;

  /**
   * Set the best classes sensitivity.
   *
   * @param taxonomyName
   * @param sensitivity
   * @throws WcmException
   */
  public void setTaxonomyBestClassesSensitivity(String taxonomyName, BestClassesSensitivity sensitivity) throws WcmException;

  /**
   * Checks if a document is used as a training OR if it is an categories arrayExample
   * document for declassification.
   * Example: In EPRM a document to be classified can be a document to be declassified too (for example in case
   * of a adaptive agent). This method decides based on the classification data
   * (i.e. the classification index depends implementation) if the given document
   * is a training or declassification document.
   *
   * @param document
   * @return TRUE if it is a training document OR a declassification document (example), FALSE otherwise.
   * @throws WcmException
   */
  public boolean isTrainingDocument(IResource document, RID documentClassRid) throws WcmException;

  /**
   * Get the documents classification status.
   * Note: This status is relative to a certain taxonomy. Therefore this method
   * interprets that the given document has a dedicated taxonomy name as property
   * which described if this status is relevant for the document categorization
   * with the classification index. In case of EPRM this is a metadata property
   * with the name of the used taxonomy (e.g. xcl::Taxonomy1=Untagged).
   *
   * @param document The document for which the status must be queried.
   * @param taxonomy The taxonomy name. Set this parameter to 'null' if not interesting.
   * @return The status. Default must be "UNTAGGED" (i.e. if no status is set at all
   * - is been queried by the adaptor to trigger it to set a default value if
   * it is not currently set).
   * @throws WcmException
   */
  public ClassificationStatus getDocumentClassificationStatusNewEnum(IResource document, String taxonomy) throws WcmException;

  /**
   * Set a new (classification) value or document property for taxonomy.
   *
   * @param document The document
   * @param taxonomy The taxonomy name.
   * @param status One of the above defined status keys.
   * @throws WcmException
   */
  public void setDocumentClassificationStatus(IResource document, String taxonomy, ClassificationStatus status) throws WcmException;

  /**
   * Set a new (classification) value or document property for taxonomy. Use
   * this method only if message must be set except when this taxonomy supports
   * notification.
   *
   * @param document The document
   * @param taxonomy The taxonomy name.
   * @param status One of the above defined status keys.
   * @param message Null if the message should be left untouched
   * @throws WcmException
   */
  public void setDocumentClassificationStatus(IResource document, String taxonomy, ClassificationStatus status, String message) throws WcmException;

  /**
   * Set a new (classification) value or document property for taxonomy.
   *
   * @param document The document
   * @param taxonomy The taxonomy name.
   * @param status One of the above defined status keys.
   * @param setMessage true to set message. Not set the message parameter is ignored.
   * @param message Null if the message should be left untouched
   * @throws WcmException
   */
  public void setDocumentClassificationStatus(IResource document, String taxonomy, ClassificationStatus status, boolean setMessage, String message) throws WcmException;

  /**
   * Set classification status for many resources at once.
   *
   * @param docList The document list.
   * @param taxonomyName The taxonomy name. Set this parameter to 'null' if not interesting.
   * @param status One of the above defined status keys.
   *
   */
   public void setDocumentClassificationStatus(IResourceList docList, String taxonomyName, ClassificationStatus status) throws WcmException;

  /**
   * Some information is stored within the classification index itself for every
   * document, which indicates if this document must be classified.
   * The document list returned by this method can be used as input for the
   * classifyDocuments(), clusterDocuments() and getClassFeatures() methods.
   *
   * @param taxonomyName The taxonomy name.
   * @return Returns a document RID list.
   */
  public IResourceList getDocumentsToClassify(String taxonomyName) throws WcmException;

  /**
   * Some information is stored within the classification index itself for every
   * document, which indicates if this document must be classified.
   * The document list returned by this method can be used as input for the
   * classifyDocuments(), clusterDocuments() and getClassFeatures() methods.
   *
   * @param taxonomyName The taxonomy name.
   * @return Returns a document RID list.
   */
  public IResourceList getDocumentsNeverToClassify(String taxonomyName) throws WcmException;

  /**
   * Some information is stored within the classification index itself for every
   * document, which indicates if this document must be classified.
   * The document list returned by this method can be used as input for the
   * classifyDocuments(), clusterDocuments() and getClassFeatures() methods.
   *
   * @param taxonomyName The taxonomy name.
   * @param context The used resource context.
   * @return Returns a document RID list.
   */
  public IResourceList getDocumentsToClassify(String taxonomyName, IResourceContext context) throws WcmException;

  /**
   * Some information is stored within the classification index itself for every
   * document, which indicates if this document must be classified.
   * The document list returned by this method can be used as input for the
   * classifyDocuments(), clusterDocuments() and getClassFeatures() methods.
   *
   * @param taxonomyName The taxonomy name.
   * @param context The used resource context.
   * @return Returns a document RID list.
   */
  public IResourceList getDocumentsNeverToClassify(String taxonomyName, IResourceContext context) throws WcmException;

  /**
   * Some information is stored within the classification index itself for every
   * document, which indicates if this document must be classified.
   * The document RID list returned by this method can be used as input for the
   * classifyDocuments(), clusterDocuments() and getClassFeatures() methods.
   *
   * @param taxonomyName The taxonomy name.
   * @param context The used resource context.
   * @return Returns a document RID list.
   */
  public IRidList getDocumentRidsToClassify(String taxonomyName, IResourceContext context) throws WcmException;

  /**
   * Some information is stored within the classification index itself for every
   * document, which indicates if this document must be classified.
   * The document RID list returned by this method can be used as input for the
   * classifyDocuments(), clusterDocuments() and getClassFeatures() methods.
   *
   * @param taxonomyName The taxonomy name.
   * @param context The used resource context.
   * @return Returns a document RID list.
   */
  public IRidList getDocumentRidsNeverToClassify(String taxonomyName, IResourceContext context) throws WcmException;

  /**
   * Get the location (RID) of a special folder.
   *
   * @param taxonomyName
   * @param folder
   * @return The RID.
   * @throws WcmException
   */
  public RID getSpecialFolderRID(String taxonomyName, SpecialFolder folder) throws WcmException;


  /**
   * Returns the type of the given taxonomy.
   *
   * @param taxonomyName The taxonomy name.
   * @return The taxonomy type.
   * @throws WcmException
   */
  public TaxonomyType getTaxonomyTypeNewEnum(String taxonomyName) throws WcmException;

  /**
   * Counterpart of getTaxonomyTypeNewEnum for one taxonomy.
   */
  public void setTaxonomyType(String taxonomyName, TaxonomyType taxType) throws WcmException;

  /**
   * Returns a documents training class RIDs for the given document.
   * User context is by default NULL.
   *
   * @param document The document.
   * @return A list of class RIDs.
   * @throws WcmException
   */
  public IRidList getDocumentTrainingClasses(IResource document) throws WcmException;

  /**
   * Returns a documents manual declassifications class RIDs for the given
   * document. User context is by default NULL.
   *
   * @param document The document.
   * @return A list of class RIDs.
   * @throws WcmException
   */
  public IRidList getManuallyDeclassifiedClasses(IResource document) throws WcmException;

  /**
   * @param collection
   * @throws WcmException
   */
  public void removeCategoryAssignments(com.torberel.wcm.repository.ICollection collection) throws WcmException;

  /**
   * Starts the manual job which automatically declassifies/classifies docs.
   *
   * @param taxonomyName The taxonomies name which must be used.
   * @param docRidList List of document RIDs.
   * @param context User context.
   * @throws WcmException
   */
  public void autoClassifyDocs(String taxonomyName, IRidList docRidList, IResourceContext context) throws WcmException;

  /**
   * Starts the manual job which automatically declassifies/classifies docs.
   *
   * @param taxonomyName The taxonomies name which must be used.
   * @param docList List of documents.
   * @param context User context.
   * @throws WcmException
   */
  public void autoClassifyDocs(String taxonomyName, IResourceList docList, IResourceContext context) throws WcmException;

  /**
   * Starts the manual job which automatically declassifies/classifies docs.
   *
   * @param taxonomyName The taxonomies name which must be used.
   * @param context User context.
   * @throws WcmException
   */
  public void autoClassifyDocs(String taxonomyName, IResourceContext context) throws WcmException;

  /**
   * Indicates that the whole taxonomy changed or was regenerated so that the
   * metadata information about used categories on search/classification index-level
   * must be recalculated. Category assignments on document level remain unchanged
   * (with the exception that names or category RID changed).
   *
   * @param taxonomyName
   * @throws WcmException
   */
  public void synchronizeTaxonomyMetaData(String taxonomyName) throws WcmException;

  /**
   * Update the search category attributes for all documents stored within the
   * document list and stored in target document list for a given category
   * (category RID might be changed).
   * A search category attribute store informations such as classification,
   * trained class RID, etc in a search-able information to allow more comfortable
   * search queries.
   *
   * @param cmList List of collections that are used in searching for update (registration of documents in cueue, models)
   * @param targetList List of target collections that are effected in searching for update (registration of documents in cueue).
   * The docuemtns to be updated must be included in targetList.
   * @param taxonomyName The taxonomy name.
   * @param categoryRid The category RID.
   * @throws WcmException
   */
  public void updateSearchCategoryAttributes(IResourceList cmList, IResourceList targetList, String taxonomyName, RID categoryRid) throws WcmException;

	/**
	 * Does the index already contain a taxonomie with that name? Showld only be needed
	 * to find duplicates.
	 *
	 * @param taxName The name of the taxonomy to be checked for existancy.
	 * @return TRUE if truth.
	 */
	public boolean hasTaxonomy(String taxName);


	/**
	 * Reports the progress of a taxonomy update for the named taxonomy.
	 */
	public UpdateTaxonomyState getUpdateTaxonomyState(String taxonomyName) throws WcmException;

	/**
	 * Same as the one-argument form, with locale selecting the language of any text in the
	 * returned state.
	 */
	public UpdateTaxonomyState getUpdateTaxonomyState(String taxonomyName, Locale locale) throws WcmException;
}
