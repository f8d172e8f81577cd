/*
 * Describes one variable carried in a Command's propagatedVariables array. It holds an attribute
 * name, a parameter name, a type from VariableTypeEnumeration and a text value. The constructor
 * registers the four attributes with the view. newInstance and newRecord both return a new empty
 * record for PropagatedVariableArray to fill.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndView;

public class PropagatedVariable extends FndView
{
   /**
    * Private, like the metadata in AuthorizationObject and Command, so other classes cannot name
    * this record type directly.
    */
   private static final FndRecordMeta viewMeta = new FndRecordMeta("PLSQL_SERVER", "PROPAGATED_VARIABLE");

   /**
    * The attribute and parameter names are built with identical meta arguments, differing only in
    * their names.
    */
   private static final FndAttributeMeta attributeNameMeta = new FndAttributeMeta(viewMeta,
               "ATTRIBUTE_NAME", null, 0, 30);
   private static final FndAttributeMeta parameterNameMeta = new FndAttributeMeta(viewMeta,
               "PARAMETER_NAME", null, 0, 30);
   private static final FndAttributeMeta variableTypeMeta = new FndAttributeMeta(viewMeta,
               "VARIABLE_TYPE");
   private static final FndAttributeMeta variableValueMeta = new FndAttributeMeta(viewMeta,
               "VARIABLE_VALUE");

   public final FndAlpha             attributeName     = new FndAlpha(attributeNameMeta);
   public final FndAlpha             parameterName     = new FndAlpha(parameterNameMeta);
   public final VariableTypeEnumeration variableType      = new VariableTypeEnumeration(variableTypeMeta);
   /**
    * The value is built with an extra true argument to FndText, which no other attribute in these
    * records passes.
    */
   public final FndText              variableValue     = new FndText(variableValueMeta, true);

   public PropagatedVariable()
   {
      super(viewMeta);

      this.add(attributeName);
      this.add(parameterName);
      this.add(variableType);
      this.add(variableValue);
   }

   public FndAbstractRecord newInstance()
   {
      return new PropagatedVariable();
   }

   public static PropagatedVariable newRecord()
   {
      return new PropagatedVariable();
   }
}
