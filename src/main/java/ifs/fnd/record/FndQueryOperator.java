package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;

/**
 * Holds one query operator token as an FndAlpha named OPERATOR. The constructor is private, so the
 * only instances are the constants at the end of this class.
 */
public final class FndQueryOperator extends FndAlpha {
    private FndQueryOperator(String value) {
        super("OPERATOR");
        try {
            setValue(value);
        } catch (ApplicationException e) {
            // setValue declares a checked ApplicationException that these static constants cannot
            // propagate. If it is ever thrown, it surfaces as an unchecked error during class
            // initialisation.
            throw new IfsRuntimeException(e, "QUERYOPCONSTR:Failed creating query operator");
        }
    }

    // --- SQL STRINGS -----------------------------------------------------------------------------------------------------------------------

    private static final String EQUAL_SQL = "=";
    /**
     * Internal token for not-equal. toSqlString renders it as "<>".
     */
    private static final String NOT_EQUAL_SQL = "/=";
    private static final String LESS_THAN_SQL = "<";
    private static final String LESS_THAN_OR_EQUAL_SQL = "<=";
    private static final String GREATER_THAN_SQL = ">";
    private static final String GREATER_THAN_OR_EQUAL_SQL = ">=";
    private static final String LIKE_SQL = "like";
    private static final String NOT_LIKE_SQL = "not like";
    private static final String BETWEEN_SQL = "..";
    private static final String VALUE_IN_SQL = "in";
    private static final String VALUE_NOT_IN_SQL = "not in";
    /**
     * Tokens ending in "ic" are the case-insensitive forms.
     */
    private static final String EQUAL_IGNORE_CASE_SQL = "=ic";
    private static final String NOT_EQUAL_IGNORE_CASE_SQL = "/=ic";
    private static final String LIKE_IGNORE_CASE_SQL = "like ic";
    private static final String NOT_LIKE_IGNORE_CASE_SQL = "not like ic";
    /**
     * Tokens containing "$" are the domain forms. They translate to the same SQL as their plain
     * forms.
     */
    private static final String EQUAL_DOMAIN_SQL = "=$";
    private static final String NOT_EQUAL_DOMAIN_SQL = "/=$";
    private static final String DOMAIN_IN_SQL = "$in";
    private static final String DOMAIN_NOT_IN_SQL = "$not in";

    // --- EXTERNAL PACKAGE METHODS
    // ---------------------------------------------------------------------------------------------

    /**
     * Check if the given operator is an IN or NOT IN operator.
     * 
     * @param op
     *            the operator to check
     * 
     * @return true if the operator is IN or NOT IN, otherwise false
     */
    public static boolean isInOperator(FndAlpha op) {
        // Matches both the plain and the "$" list forms. Like the other checks here, a null
        // operator value throws NullPointerException.
        if (op.getValue().equals(VALUE_IN_SQL) || op.getValue().equals(VALUE_NOT_IN_SQL) || op.getValue().equals(DOMAIN_IN_SQL)
                || op.getValue().equals(DOMAIN_NOT_IN_SQL))
            return true;
        else
            return false;
    }

    /**
     * Check if the given operator is domain operator.
     * 
     * @param op
     *            the operator to check
     * 
     * @return true the operator is a domain operator, otherwise false
     */
    public static boolean isDomainOperator(FndAlpha op) {
        // Only the four "$" tokens count as domain operators.
        if (op.getValue().equals(DOMAIN_IN_SQL) || op.getValue().equals(DOMAIN_NOT_IN_SQL) || op.getValue().equals(EQUAL_DOMAIN_SQL)
                || op.getValue().equals(NOT_EQUAL_DOMAIN_SQL))
            return true;
        else
            return false;
    }

    /**
     * Check if the given operator is "ignore case" operator.
     * 
     * @param op
     *            the operator to check
     * 
     * @return true if the operator is ignoring case, otherwise false
     */
    public static boolean isIgnoreCaseOperator(FndAlpha op) {
        // Only the four "ic" tokens count as ignore-case operators. isLikeOperator does not cover
        // the LIKE ignore-case forms.
        if (op.getValue().equals(EQUAL_IGNORE_CASE_SQL) || op.getValue().equals(NOT_EQUAL_IGNORE_CASE_SQL)
                || op.getValue().equals(LIKE_IGNORE_CASE_SQL) || op.getValue().equals(NOT_LIKE_IGNORE_CASE_SQL))
            return true;
        else
            return false;
    }

    /**
     * Translates an operator to an SQL condition with given column and current value template.
     * 
     * @param op
     *            the operator to translate
     * @param column
     *            the column that needs to be part of the SQL condition
     * 
     * @return the SQL condition text
     * 
     * @throws SystemException
     *             if the operator is not valid.
     */
    public static String toSqlString(FndAlpha op, String column) throws SystemException {
        // Returns only the column, the SQL operator and a trailing space; the caller appends the
        // value. For example, "/=$" with column NAME gives "NAME <> ". BETWEEN gives "NAME BETWEEN
        // ", so the caller supplies both bounds. Ignore-case forms wrap only the column in the
        // JDBC escape {fn lcase(...)} and leave the value as given. Any other token throws
        // SystemException.
        if (op.getValue().equals(EQUAL_SQL) || op.getValue().equals(EQUAL_DOMAIN_SQL))
            return (column + " = ");
        else if (op.getValue().equals(NOT_EQUAL_SQL) || op.getValue().equals(NOT_EQUAL_DOMAIN_SQL))
            return (column + " <> ");
        else if (op.getValue().equals(LESS_THAN_SQL))
            return (column + " < ");
        else if (op.getValue().equals(LESS_THAN_OR_EQUAL_SQL))
            return (column + " <= ");
        else if (op.getValue().equals(GREATER_THAN_SQL))
            return (column + " > ");
        else if (op.getValue().equals(GREATER_THAN_OR_EQUAL_SQL))
            return (column + " >= ");
        else if (op.getValue().equals(VALUE_IN_SQL) || op.getValue().equals(DOMAIN_IN_SQL))
            return (column + " IN ");
        else if (op.getValue().equals(VALUE_NOT_IN_SQL) || op.getValue().equals(DOMAIN_NOT_IN_SQL))
            return (column + " NOT IN ");
        else if (op.getValue().equals(BETWEEN_SQL))
            return (column + " BETWEEN ");
        else if (op.getValue().equals(LIKE_SQL))
            return (column + " LIKE ");
        else if (op.getValue().equals(NOT_LIKE_SQL))
            return (column + " NOT LIKE ");
        else if (op.getValue().equals(EQUAL_IGNORE_CASE_SQL))
            return ("{fn lcase(" + column + ")} = ");
        else if (op.getValue().equals(NOT_EQUAL_IGNORE_CASE_SQL))
            return ("{fn lcase(" + column + ")} <> ");
        else if (op.getValue().equals(LIKE_IGNORE_CASE_SQL))
            return ("{fn lcase(" + column + ")} LIKE ");
        else if (op.getValue().equals(NOT_LIKE_IGNORE_CASE_SQL))
            return ("{fn lcase(" + column + ")} NOT LIKE ");
        else
            throw new SystemException("QRYOPTOSQL:Unable to convert operator &1 to SQL string", op.toString());
    }

    /**
     * Translates an operator to an SQL condition with given column and a Null value.
     * 
     * @param op
     *            the operator to translate
     * @param column
     *            the column that needs to be part of the SQL condition
     * 
     * @return the SQL condition text
     * 
     * @throws SystemException
     *             if the operator is not valid.
     */
    public static String toNullSqlString(FndAlpha op, String column) throws SystemException {
        // Equal and not-equal forms become IS NULL and IS NOT NULL, because comparing with "=
        // NULL" never matches in SQL. The ignore-case LIKE forms are handled here without lcase
        // around the column.
        if (op.getValue().equals(EQUAL_SQL) || op.getValue().equals(EQUAL_DOMAIN_SQL) || op.getValue().equals(EQUAL_IGNORE_CASE_SQL))
            return column + " IS NULL";
        else if (op.getValue().equals(NOT_EQUAL_SQL) || op.getValue().equals(NOT_EQUAL_DOMAIN_SQL)
                || op.getValue().equals(NOT_EQUAL_IGNORE_CASE_SQL))
            return column + " IS NOT NULL";
        else if (op.getValue().equals(LIKE_IGNORE_CASE_SQL))
            return column + " LIKE NULL";
        else if (op.getValue().equals(NOT_LIKE_IGNORE_CASE_SQL))
            return column + " NOT LIKE NULL";

        // Every other operator appends NULL to the usual text, so "<" on AGE gives "AGE < NULL".
        // Unknown tokens still throw from toSqlString.
        return toSqlString(op, column) + "NULL";
    }

    /**
     * Decide if the operator is defined as between.
     * 
     * @return a boolean
     */
    public static boolean isBetweenOperator(FndAlpha op) {
        return op.getValue().equals(BETWEEN_SQL);
    }

    /**
     * True only for the plain "=" token; "=ic" and "=$" return false.
     */
    public static boolean isEqualOperator(FndAlpha op) {
        return op.getValue().equals(EQUAL_SQL);
    }

    /**
     * Decide if the operator is defined as "like" or "not like".
     * 
     * @return a boolean
     */
    public static boolean isLikeOperator(FndAlpha op) {
        // Only the case-sensitive forms; "like ic" and "not like ic" return false.
        String value = op.getValue();
        return value.equals(LIKE_SQL) || value.equals(NOT_LIKE_SQL);
    }

    // --- OPERATOR TYPES
    // ----------------------------------------------------------------------------------------------

    protected static final FndQueryOperator EQUAL = new FndQueryOperator(EQUAL_SQL);
    protected static final FndQueryOperator NOT_EQUAL = new FndQueryOperator(NOT_EQUAL_SQL);
    protected static final FndQueryOperator LESS_THAN = new FndQueryOperator(LESS_THAN_SQL);
    protected static final FndQueryOperator LESS_THAN_OR_EQUAL = new FndQueryOperator(LESS_THAN_OR_EQUAL_SQL);
    protected static final FndQueryOperator GREATER_THAN = new FndQueryOperator(GREATER_THAN_SQL);
    protected static final FndQueryOperator GREATER_THAN_OR_EQUAL = new FndQueryOperator(GREATER_THAN_OR_EQUAL_SQL);
    protected static final FndQueryOperator LIKE = new FndQueryOperator(LIKE_SQL);
    protected static final FndQueryOperator NOT_LIKE = new FndQueryOperator(NOT_LIKE_SQL);
    protected static final FndQueryOperator BETWEEN = new FndQueryOperator(BETWEEN_SQL);
    protected static final FndQueryOperator VALUE_IN = new FndQueryOperator(VALUE_IN_SQL);
    protected static final FndQueryOperator VALUE_NOT_IN = new FndQueryOperator(VALUE_NOT_IN_SQL);
    protected static final FndQueryOperator EQUAL_IGNORE_CASE = new FndQueryOperator(EQUAL_IGNORE_CASE_SQL);
    protected static final FndQueryOperator NOT_EQUAL_IGNORE_CASE = new FndQueryOperator(NOT_EQUAL_IGNORE_CASE_SQL);
    protected static final FndQueryOperator LIKE_IGNORE_CASE = new FndQueryOperator(LIKE_IGNORE_CASE_SQL);
    protected static final FndQueryOperator NOT_LIKE_IGNORE_CASE = new FndQueryOperator(NOT_LIKE_IGNORE_CASE_SQL);
    protected static final FndQueryOperator EQUAL_DOMAIN = new FndQueryOperator(EQUAL_DOMAIN_SQL);
    protected static final FndQueryOperator NOT_EQUAL_DOMAIN = new FndQueryOperator(NOT_EQUAL_DOMAIN_SQL);
    protected static final FndQueryOperator DOMAIN_IN = new FndQueryOperator(DOMAIN_IN_SQL);
    protected static final FndQueryOperator DOMAIN_NOT_IN = new FndQueryOperator(DOMAIN_NOT_IN_SQL);
}
