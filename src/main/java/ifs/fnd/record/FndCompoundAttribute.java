/*
 * Base for attributes that hold detail records beneath a parent record. It links each element to
 * this container and keeps the compound reference that ties it to the parent. connectElement and
 * disconnectElement set or clear the element's container, and disconnecting also clears the
 * element's parent key through setParentKeyInElement. reconnect points the stored parent key at
 * the matching reference of another view. format writes the attribute's header and value to a
 * token stream, and serializedSize estimates the length of that output.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenWriter;

public abstract class FndCompoundAttribute extends FndAttribute {

   /**
    * Reference in the parent record that this attribute is tied to; when it is null, reconnect
    * does nothing.
    */
   private FndCompoundReference parentKeyInParent;

   
   public interface Iterator {
      public boolean hasNext();
      public FndCompoundAttribute next();
   }
   

   protected FndCompoundAttribute(FndAttributeType type) {
      super(type);
   }

   protected FndCompoundAttribute(FndAttributeType type, String name) {
      super(type, name);
   }

   protected FndCompoundAttribute(FndAttributeMeta meta) {
      super(meta);
   }

   protected FndCompoundAttribute(FndAttributeMeta meta, FndCompoundReference parentKeyInParent, FndAttributeType type) {
      this(meta);
      this.parentKeyInParent = parentKeyInParent;
      setType(type);
   }

   protected void setParentKeyInParent(FndCompoundReference parentKeyInParent) {
      this.parentKeyInParent = parentKeyInParent;
   }

   public boolean isCompound() {
      return true;
   }

   public boolean hasPersistentParts() {
      if (getMeta() instanceof FndCompoundAttributeMeta) {
         // Persistent parts are judged by the element record meta; an attribute whose meta is not
         // compound meta reports none.
         return getCompoundMeta().getElement().hasPersistentParts();
      }

      return false;
   }

   public FndCompoundAttributeMeta getCompoundMeta() {
      return (FndCompoundAttributeMeta) getMeta();
   }

   public FndCompoundReference getParentKeyInParent() {
      return parentKeyInParent;
   }

   protected FndDetailCondition createCondition(FndPersistentView detail, FndQueryReferenceCategory category) {
      FndAbstractRecord parent = getParentRecord();
      if (parent != null) {
         // No condition is built for an attribute that is not attached to a parent record.
         return new FndDetailCondition(this, detail, category);
      }

      return null;
   }

   public boolean cascadeDelete() {
      return false;
   }

   public boolean containsDependentDetails() {
      return false;
   }

   
   /**
    * Empty hook that connectElement runs after the container is set; subclasses can link the
    * element to the parent here.
    */
   protected void connectElementToParent(FndAbstractRecord element) {
   }
   
   protected void setParentKeyInElement(FndAbstractRecord element, FndCompoundReference ref) {
      element.setParentKey(ref);
   }

   
   protected void connectElement(FndAbstractRecord element) {
      element.setContainer(this);
      connectElementToParent(element);
   }

   
   void disconnectElement(FndAbstractRecord element) {
      element.setContainer(null);
      setParentKeyInElement(element, null);
   }

   void reconnect(FndView to) {
      if (parentKeyInParent != null) {
         // The first reference in the target view whose meta matches wins; if none matches, the
         // old reference is kept.
         for (int i = 0; i < to.getCompoundReferenceCount(); i++) {
            FndCompoundReference ref = to.getCompoundReference(i);
            if (ref.getMeta().match(parentKeyInParent.getMeta())) {
               parentKeyInParent = ref;
               break;
            }
         }
      }
   }

   
   protected void format(FndTokenWriter stream, FndAbstractRecord.ChangedValueMode mode, boolean releaseMemory) throws ParseException {
      String name;
      if ((name = getName()) != null) {
         // Each header part is written as a marker character followed by its text, and the name
         // and the type are each skipped when null.
         stream.write('\u0018');
         stream.write(name);
      }

      FndAttributeType type;
      if ((type = getType()) != null) {
         stream.write('\u0017');
         stream.write(type.toString());
      }

      String state = getState();
      // An empty state writes nothing, so the state marker appears only for a non-empty state.
      if (!"".equals(state)) {
         stream.write('\u0016');
         stream.write(state);
      }

      // A null value writes only a null marker in place of the value.
      if (isNull()) {
         stream.write('\u0014');
      }
      else {
         formatValue(stream, releaseMemory);
      }
   }

   /**
    * Estimates format's output: a present name or type counts its length plus one marker, the
    * state always counts three characters whatever it holds, and a null value counts one. Example:
    * name "LINES", no type and a null value give 6 + 3 + 1 = 10.
    */
   int serializedSize(FndAbstractRecord.ChangedValueMode changedValueMode) {
      int size = 0;
      
      String name = getName();
      if (name != null) {
         size += name.length() + 1;
      }

      FndAttributeType type = getType();
      if (type != null) {
         size += type.toString().length() + 1;
      }

      size += 3;  // state
      
      if (isNull()) {
         size += 1;
      }
      else {
         size += serializedValueSize(changedValueMode);
      }
      
      return size;
   }
   
   /**
    * Marks the owning record dirty when one is attached; with no owning record nothing happens.
    */
   void setParentDirty() {
      if (rec != null) {
         rec.setDirty();
      }
   }
}
