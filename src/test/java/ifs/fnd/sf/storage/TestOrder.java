/*
 * Defines the record types behind the order tests. TestOrder joins its Customer as an aggregate
 * through CUSTOMER_REF and holds its Lines as a detail array keyed by the order number. Summary is
 * an advanced query view that counts lines per order. Ref, Array, LineArray and CustomerAggregate
 * are the small container classes these views share, and the aggregate and the line array set the
 * parent key in each element they hold. Each view's static metas must exist before its instance
 * fields, which add the attributes in a fixed order.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAdvancedQueryView;
import ifs.fnd.record.FndAggregate;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTimestamp;

/**
 * The application's views used by the storage tests (tables in test_order.sql): an order with
 * its customer as a joined aggregate and its lines as a detail array, and a line-count summary
 * as an advanced query view.
 */
public class TestOrder extends FndLUEntityView {
   /**
    * The same persistent and queryable flags are used for every column in these views.
    */
   private static final int COLUMN = FndAttributeMeta.PERSISTENT | FndAttributeMeta.QUERYABLE;

   public static final FndRecordMeta viewMeta = new FndRecordMeta("TEST", "TESTORDER", "TEST_ORDER", "TEST_ORDER", "TestOrder", "TEST_ORDER_API");
   private static final FndAttributeMeta ORDER_NO = new FndAttributeMeta(viewMeta, "ORDER_NO", "ORDER_NO", COLUMN);
   private static final FndAttributeMeta CUSTOMER_NO = new FndAttributeMeta(viewMeta, "CUSTOMER_NO", "CUSTOMER_NO", COLUMN);
   private static final FndAttributeMeta ORDER_DATE = new FndAttributeMeta(viewMeta, "ORDER_DATE", "ORDER_DATE", COLUMN);
   private static final FndCompoundReferenceMeta KEY = new FndCompoundReferenceMeta(viewMeta, "TEST_ORDER_KEY", new FndAttributeMeta[] {ORDER_NO}, viewMeta, true);
   /**
    * Links the order's CUSTOMER_NO to the Customer view. Unlike KEY, it has no trailing true and
    * points to another view.
    */
   private static final FndCompoundReferenceMeta CUSTOMER_REF = new FndCompoundReferenceMeta(viewMeta, "CUSTOMER_REF", new FndAttributeMeta[] {CUSTOMER_NO}, Customer.viewMeta);
   /**
    * Pairs Customer.KEY with CUSTOMER_REF, so the join matches a customer's key to the order's
    * customer number.
    */
   private static final FndCompoundAttributeMeta CUSTOMER = new FndCompoundAttributeMeta(viewMeta, "CUSTOMER", Customer.KEY, CUSTOMER_REF);
   /**
    * Pairs Line.ORDER_REF with the order's KEY: a line belongs to the order whose number equals
    * its own order number.
    */
   private static final FndCompoundAttributeMeta LINES = new FndCompoundAttributeMeta(viewMeta, "LINES", Line.ORDER_REF, KEY);

   public final FndText orderNo = new FndText(ORDER_NO);
   public final FndText customerNo = new FndText(CUSTOMER_NO);
   public final FndTimestamp orderDate = new FndTimestamp(ORDER_DATE);
   /**
    * The references are built before the aggregate and the array that take them as parent keys;
    * field initialisers run in this order.
    */
   public final Ref primaryKey = new Ref(KEY, orderNo);
   public final Ref customerRef = new Ref(CUSTOMER_REF, customerNo);
   public final CustomerAggregate customer = new CustomerAggregate(CUSTOMER, customerRef);
   public final LineArray lines = new LineArray(LINES, primaryKey);

   public TestOrder() {
      super(viewMeta);
      add(orderNo);
      add(customerNo);
      add(orderDate);
      add(primaryKey);
      add(customerRef);
      add(customer);
      add(lines);
   }

   @Override
   public FndAbstractRecord newInstance() {
      return new TestOrder();
   }

   @Override
   public FndAbstractArray newArrayInstance() {
      return new Array(new TestOrder());
   }

   /** A reference over one or more attributes of a view. */
   public static class Ref extends FndCompoundReference {
      /**
       * Adds each attribute in the order given, which matches the attribute list of its meta
       * (orderNo then lineNo for a line key).
       */
      public Ref(FndCompoundReferenceMeta meta, FndAttribute... attrs) {
         super(meta);
         for (FndAttribute a : attrs)
            add(a);
      }
   }

   /** A plain array of records. */
   public static class Array extends FndAbstractArray {
      /**
       * For top-level arrays: only a template, with no meta and no parent key.
       */
      public Array(FndAbstractRecord template) {
         setTemplateRecord(template);
      }

      /**
       * For detail arrays inside a record, where the parent key in the parent links the array to
       * its owner.
       */
      Array(FndAttributeMeta meta, FndCompoundReference parentKeyInParent, FndAbstractRecord template) {
         super(meta, parentKeyInParent);
         setTemplateRecord(template);
      }

      /**
       * Public access to an element by its 0-based index.
       */
      public FndAbstractRecord get(int i) {
         return internalGet(i);
      }

      @Override
      protected FndAttribute newAttribute(FndAttributeMeta meta) {
         // A copy keeps the template and drops the parent key.
         return new Array(meta, null, getTemplateRecord());
      }
   }

   /** The order's lines; each line's parent key is its ORDER_REF. */
   public static class LineArray extends Array {
      LineArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent) {
         // A new Line serves as the template for every element.
         super(meta, parentKeyInParent, new Line());
      }

      @Override
      protected void connectElementToParent(FndAbstractRecord element) {
         // Sets the parent key in each line through its orderRef, so a line takes its order's
         // number.
         setParentKeyInElement(element, ((Line) element).orderRef);
      }

      @Override
      protected FndAttribute newAttribute(FndAttributeMeta meta) {
         // A copy of the line array has no parent key.
         return new LineArray(meta, null);
      }
   }

   /** The order's customer, joined by CUSTOMER_NO. */
   public static class CustomerAggregate extends FndAggregate {
      CustomerAggregate(FndAttributeMeta meta, FndCompoundReference parentKeyInParent) {
         super(meta);
         // The parent key in the parent is the order's customerRef.
         setParentKeyInParent(parentKeyInParent);
      }

      @Override
      protected FndAbstractRecord getTemplateRecord() {
         // Returns a new Customer on each call, so no template is shared.
         return new Customer();
      }

      @Override
      protected void connectElementToParent(FndAbstractRecord element) {
         // The customer's primary key is the element side of the join.
         setParentKeyInElement(element, ((Customer) element).primaryKey);
      }

      @Override
      protected FndAttribute newAttribute(FndAttributeMeta meta) {
         return new CustomerAggregate(meta, null);
      }
   }

   /**
    * The customer view joined into an order, keyed by its own customer number.
    */
   public static class Customer extends FndLUEntityView {
      public static final FndRecordMeta viewMeta = new FndRecordMeta("TEST", "TESTCUSTOMER", "TEST_CUSTOMER", "TEST_CUSTOMER", "TestCustomer", "TEST_CUSTOMER_API");
      private static final FndAttributeMeta CUSTOMER_NO = new FndAttributeMeta(viewMeta, "CUSTOMER_NO", "CUSTOMER_NO", COLUMN);
      private static final FndAttributeMeta NAME = new FndAttributeMeta(viewMeta, "NAME", "NAME", COLUMN);
      static final FndCompoundReferenceMeta KEY = new FndCompoundReferenceMeta(viewMeta, "TEST_CUSTOMER_KEY", new FndAttributeMeta[] {CUSTOMER_NO}, viewMeta, true);

      public final FndText customerNo = new FndText(CUSTOMER_NO);
      public final FndText name = new FndText(NAME);
      public final Ref primaryKey = new Ref(KEY, customerNo);

      public Customer() {
         super(viewMeta);
         add(customerNo);
         add(name);
         add(primaryKey);
      }

      @Override
      public FndAbstractRecord newInstance() {
         return new Customer();
      }

      @Override
      public FndAbstractArray newArrayInstance() {
         return new Array(new Customer());
      }
   }

   /**
    * An order line view whose key has two attributes, the order number and the line number.
    */
   public static class Line extends FndLUEntityView {
      public static final FndRecordMeta viewMeta = new FndRecordMeta("TEST", "TESTORDERLINE", "TEST_ORDER_LINE", "TEST_ORDER_LINE", "TestOrderLine", "TEST_ORDER_LINE_API");
      private static final FndAttributeMeta ORDER_NO = new FndAttributeMeta(viewMeta, "ORDER_NO", "ORDER_NO", COLUMN);
      private static final FndAttributeMeta LINE_NO = new FndAttributeMeta(viewMeta, "LINE_NO", "LINE_NO", COLUMN);
      private static final FndAttributeMeta ITEM = new FndAttributeMeta(viewMeta, "ITEM", "ITEM", COLUMN);
      static final FndCompoundReferenceMeta KEY = new FndCompoundReferenceMeta(viewMeta, "TEST_ORDER_LINE_KEY", new FndAttributeMeta[] {ORDER_NO, LINE_NO}, viewMeta, true);
      /**
       * ORDER_REF points from a line to TestOrder's view; LineArray uses it to set each line's
       * parent key.
       */
      static final FndCompoundReferenceMeta ORDER_REF = new FndCompoundReferenceMeta(viewMeta, "ORDER_REF", new FndAttributeMeta[] {ORDER_NO}, TestOrder.viewMeta);

      public final FndText orderNo = new FndText(ORDER_NO);
      public final FndInteger lineNo = new FndInteger(LINE_NO);
      public final FndText item = new FndText(ITEM);
      public final Ref primaryKey = new Ref(KEY, orderNo, lineNo);
      public final Ref orderRef = new Ref(ORDER_REF, orderNo);

      public Line() {
         super(viewMeta);
         add(orderNo);
         add(lineNo);
         add(item);
         add(primaryKey);
         add(orderRef);
      }

      @Override
      public FndAbstractRecord newInstance() {
         return new Line();
      }

      @Override
      public FndAbstractArray newArrayInstance() {
         return new Array(new Line());
      }
   }

   /** Number of lines per order, over a query text naming two tables. */
   public static class Summary extends FndAdvancedQueryView {
      /**
       * The third argument is a SELECT that joins orders to their lines and groups them by order
       * number; ORDER_NO and LINE_COUNT name its two output columns.
       */
      public static final FndRecordMeta viewMeta = new FndRecordMeta("TEST", "TESTORDERSUMMARY",
         "(SELECT o.order_no, COUNT(l.line_no) line_count FROM &AO.test_order o JOIN &AO.test_order_line l ON l.order_no = o.order_no GROUP BY o.order_no)");
      private static final FndAttributeMeta ORDER_NO = new FndAttributeMeta(viewMeta, "ORDER_NO", "ORDER_NO", COLUMN);
      private static final FndAttributeMeta LINE_COUNT = new FndAttributeMeta(viewMeta, "LINE_COUNT", "LINE_COUNT", COLUMN);
      static final FndCompoundReferenceMeta KEY = new FndCompoundReferenceMeta(viewMeta, "TEST_ORDER_SUMMARY_KEY", new FndAttributeMeta[] {ORDER_NO}, viewMeta, true);

      public final FndText orderNo = new FndText(ORDER_NO);
      /**
       * COUNT is read into an FndInteger, whose value the test compares to a Long.
       */
      public final FndInteger lineCount = new FndInteger(LINE_COUNT);
      public final Ref primaryKey = new Ref(KEY, orderNo);

      public Summary() {
         super(viewMeta);
         add(orderNo);
         add(lineCount);
         add(primaryKey);
      }

      @Override
      public FndAbstractRecord newInstance() {
         return new Summary();
      }

      @Override
      public FndAbstractArray newArrayInstance() {
         // FndAdvancedQueryHandler returns this array type, which the test casts to
         // TestOrder.Array.
         return new Array(new Summary());
      }
   }
}
