/*
 * Sets whether record views may be removed, matching a view either by its record class or by the
 * exact compound attribute meta it sits under. applyRules walks the record tree recursively
 * through each non-null array element and aggregate record, passing down the containing
 * attribute's meta so that aggregate-based rules can match. isRemoveAllowed checks only the class
 * match.
 */
package ifs.fnd.record;

public final class FndRecordRule
{
   private final int flags;
   private Class recordClass = null;
   private FndCompoundAttributeMeta aggregateMeta = null;

   public FndRecordRule(Class recordClass, int flags)
   {
      this.recordClass = recordClass;
      this.flags = flags;
   }

   public FndRecordRule(FndCompoundAttributeMeta aggregateMeta, int flags)
   {
      this.flags = flags;
      this.aggregateMeta = aggregateMeta;
   }

   private boolean isFlagSet(int flag)
   {
      return (flags & flag) != 0;
   }

   void applyRules(FndAbstractRecord view, FndCompoundAttributeMeta meta)
   {
      boolean ruleApplies = false;

      // The aggregate meta is compared by identity; when the rule does not apply, the view's
      // remove flag is left unchanged.
      if (aggregateMeta != null && aggregateMeta == meta)
         ruleApplies = true;
      else if (recordClass != null && recordClass.isInstance(view))
         ruleApplies = true;

      // flag 4 marks records that may not be removed
      if (ruleApplies)
         view.setRemoveAllowed(!isFlagSet(FndAbstractRecord.REMOVE_NOT_ALLOWED));

      // iterate through the details to see if they need to be processed
      FndAttribute.Iterator details = view.details();
      while (details.hasNext())
      {
         FndAttribute attr = details.next();

         if (attr.isNull())
            continue;

         if (attr instanceof FndAbstractArray)
         {
            FndAbstractArray arr = (FndAbstractArray)attr;
            // Each array element is visited with the array attribute's own meta as its container.
            for (int i = 0; i < arr.size(); i++)
               applyRules(arr.internalGet(i), (FndCompoundAttributeMeta)attr.getMeta());
         }
         else if (attr instanceof FndAbstractAggregate)
         {
            FndAbstractAggregate agg = (FndAbstractAggregate)attr;
            applyRules(agg.internalGetRecord(), (FndCompoundAttributeMeta)attr.getMeta());
         }
      }
   }

   boolean isRemoveAllowed(FndAbstractRecord view)
   {
      // Rules built from an aggregate meta never restrict removal here, so they always return
      // true.
      if (recordClass != null && recordClass.isInstance(view))
         return !isFlagSet(FndAbstractRecord.REMOVE_NOT_ALLOWED);

      // default to "yes"
      return true;
   }
}
