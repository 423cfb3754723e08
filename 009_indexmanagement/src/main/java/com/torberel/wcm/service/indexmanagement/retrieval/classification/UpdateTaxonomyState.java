/*
 * Holds a snapshot of a taxonomy update's progress: the taxonomy name, a status string matched
 * against the six constants, category counts, and start and last timestamps. getEndTime reports
 * the last time only once the status is a finished or failed one. getStatusMessage maps the status
 * to text from a resource bundle for the snapshot's locale, falling back to built-in English.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.util.Locale;

public final class UpdateTaxonomyState {
   private static Location log = Location.getLocation(UpdateTaxonomyState.class.getName());
   private static ResourceBundles resoureBundle = ResourceBundles.getBundle(UpdateTaxonomyState.class.getName());
   public static final String NO_UPDATE = "noUpdate";
   public static final String START_UPDATE = "startUpdate";
   public static final String ACTIVE_UPDATE = "activeUpdate";
   public static final String END_UPDATE = "endUpdate";
   public static final String FAILED_UPDATE = "failedUpdate";
   public static final String NO_INFO_UPDATE = "noInfoUpdate";
   private String taxonomyName;
   private String status;
   private Integer visitedCategories;
   private Integer toUpdateCategories;
   private Integer allCategories;
   private Long startTime;
   private Long lastTime;
   private Locale locale;

   public UpdateTaxonomyState(String taxonomyName, String status, Integer visitedCategories, Integer toUpdateCategories, Integer allCategories, Long startTime, Long lastTime) {
      // Without a locale, every status message falls back to the built-in English text.
      this(taxonomyName, status, visitedCategories, toUpdateCategories, allCategories, startTime, lastTime, null);
   }

   public UpdateTaxonomyState(String taxonomyName, String status, Integer visitedCategories, Integer toUpdateCategories, Integer allCategories, Long startTime, Long lastTime, Locale locale) {
      this.taxonomyName = taxonomyName;
      this.status = status;
      this.visitedCategories = visitedCategories;
      this.toUpdateCategories = toUpdateCategories;
      this.allCategories = allCategories;
      this.startTime = startTime;
      this.lastTime = lastTime;
      this.locale = locale;
   }

   public Integer getAllCategories() {
      return this.allCategories;
   }

   public Long getLastTime() {
      return this.lastTime;
   }

   public Long getEndTime() {
      // Only endUpdate and failedUpdate count as finished, so for any other status the result is
      // null even if lastTime is set. A null status throws NullPointerException here.
      return !this.status.equals("endUpdate") && !this.status.equals("failedUpdate") ? null : this.lastTime;
   }

   public Long getStartTime() {
      return this.startTime;
   }

   public String getStatus() {
      return this.status;
   }

   public String getStatusMessage() {
      // Statuses are checked in order. Any string other than the five named ones, including
      // noInfoUpdate itself, yields the noInfoUpdate message. As with getEndTime, a null status
      // throws NullPointerException.
      if (this.status.equals("activeUpdate")) {
         return this.getSecureBundle("activeUpdate", "Update in progress");
      } else if (this.status.equals("endUpdate")) {
         return this.getSecureBundle("endUpdate", "Update finished");
      } else if (this.status.equals("failedUpdate")) {
         return this.getSecureBundle("failedUpdate", "Update failed");
      } else if (this.status.equals("noUpdate")) {
         return this.getSecureBundle("noUpdate", "No update started");
      } else {
         return this.status.equals("startUpdate") ? this.getSecureBundle("startUpdate", "Update started") : this.getSecureBundle("noInfoUpdate", "No information available");
      }
   }

   public String getTaxonomyName() {
      return this.taxonomyName;
   }

   public Integer getVisitedCategories() {
      return this.visitedCategories;
   }

   public Integer getToUpdateCategories() {
      return this.toUpdateCategories;
   }

   /**
    * Looks up key in the class's bundle for the stored locale. It returns alternative when there
    * is no locale, when the lookup throws (the error is logged with its call stack), or when the
    * lookup returns null.
    */
   private String getSecureBundle(String key, String alternative) {
      if (this.locale == null) {
         return alternative;
      } else {
         String r = null;

         try {
            r = UpdateTaxonomyState.resoureBundle.getString(key, this.locale);
         } catch (Exception e) {
            UpdateTaxonomyState.log.errorT("Error reading bundle: - " + LoggingFormatter.extractCallstack(e));
         }

         return r == null ? alternative : r;
      }
   }
}
