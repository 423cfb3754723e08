/*
 * Fixed set of option constants built on AbstractEnum, each wrapping a distinct int from 1 to 11;
 * because the constructor is private, the eleven public static fields are the only instances that
 * exist.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * @stereotype entity
 */
public final class SupportedOption extends AbstractEnum {
    
    public static final SupportedOption CLASSIFY= new SupportedOption(1);
    public static final SupportedOption CLASS_DOCUMENTS= new SupportedOption(2);
    public static final SupportedOption CLASS_FEATURES= new SupportedOption(3);
    public static final SupportedOption CLUSTER= new SupportedOption(4);
    public static final SupportedOption DO_GENERIC= new SupportedOption(5);
    public static final SupportedOption SEARCH= new SupportedOption(6);
    public static final SupportedOption DOCUMENT_FEATURES= new SupportedOption(7);
    public static final SupportedOption DOCUMENT_ABSTRACTS= new SupportedOption(8);
    public static final SupportedOption SIMILAR_TERMS= new SupportedOption(9);
    public static final SupportedOption SIMILAR_DOCUMENTS= new SupportedOption(10);
    public static final SupportedOption SEARCH_RESULTS_SORTED_BY_PROPERTY= new SupportedOption(11);
  
    /**
     * Private so that the constants above remain the complete set; the int goes to AbstractEnum,
     * and a new option needs a value not yet used by the others.
     */
    private SupportedOption( int val ) {
        super( val );
    }

 }
