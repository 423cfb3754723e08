package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IPropertyName;

/**
 * One row of a search query: a term, an attribute condition, an operator or a bracket. The action
 * byte says how a term or attribute value is matched.
 */
public interface IQueryEntry
{
  public static final String ROW_TYPE_TERM = "term";
  public static final String ROW_TYPE_ATTRIBUTE = "attribute";
  public static final String ROW_TYPE_OPERATOR = "operator";
  public static final String ROW_TYPE_BRACKET = "bracket";

  public static final String OPERATOR_AND = "AND";
  public static final String OPERATOR_OR = "OR";
  public static final String OPERATOR_NOT = "NOT";
  public static final String BRACKET_OPEN = "(";
  public static final String BRACKET_CLOSE = ")";

  /** exact match (for an attribute: equal) */
  public static final byte ACTION_EXACT = 0;
  public static final byte ACTION_FUZZY = 1;
  public static final byte ACTION_LINGUISTIC = 2;
  /** attribute value greater than or equal to the value */
  public static final byte ACTION_GREATER_OR_EQUAL = 3;
  /** attribute value less than or equal to the value */
  public static final byte ACTION_LESS_OR_EQUAL = 4;
  /** attribute value between the value and the second value (both included) */
  public static final byte ACTION_BETWEEN = 5;

  public String getRowType();

  public void setRowType(String rowType);

  /** The term, the attribute value, the operator or the bracket. */
  public String getValue();

  public void setValue(String value);

  /** The upper bound of ACTION_BETWEEN. */
  public String getValue2();

  public void setValue2(String value2);

  /** The attribute of an attribute row. */
  public IPropertyName getPropertyName();

  public void setPropertyName(IPropertyName propertyName);

  public byte getTermAction();

  public void setTermAction(byte termAction);

  public float getTermWeight();

  public void setTermWeight(float termWeight);
}
