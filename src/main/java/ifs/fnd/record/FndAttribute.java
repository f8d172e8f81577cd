package ifs.fnd.record;

import ifs.fnd.base.EncryptionException;
import ifs.fnd.base.FndTranslatableText;
import ifs.fnd.base.FndTranslation;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.ValidationException;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlSerializer;
import ifs.fnd.record.serialization.FndXmlStreamSerializer;

import java.io.Serializable;
import java.util.ArrayList;

public class FndAttribute implements Cloneable, Serializable, FndSortField
{
   protected FndAttributeMeta meta;
   protected Object           value;
   //Flags uses in the attribute header/flags bitmap
   private final static int DIRTY            = 0x00000001;
   private final static int QUERY            = 0x00000002;
   private final static int EXIST            = 0x00000004;
   private final static int SET              = 0x00000008;
   private final static int MANDATORY        = 0x00000010;
   private final static int UPDATEALLOWED    = 0x00000020;
   private final static int NOT_INSTALLED    = 0x00000040;
   private final static int CHANGED_VALUE    = 0x00000080;
   private int flags = QUERY | UPDATEALLOWED;
   //Query result category
   private final static int QRC_SHIFT         = 28;
   private final static int QRC_MASK          = 0x7 << QRC_SHIFT;
   private final static int QRC_CLEAR_MASK    = 0x0fffffff;

   protected FndAbstractRecord rec = null;

   //
   //Extra attribute info, created on demand
   //
   private static class ExtraInfo implements Cloneable, Serializable
   {
      private String type;
      private String unknownState;
      private int    count = -1;
      private String invalidValueInfo;
      public Object clone() throws CloneNotSupportedException
      {
         return (ExtraInfo)super.clone();
      }
   }
   //create extra info if not created already
   private ExtraInfo getOrCreateExtraInfo() { if (this.extra==null) this.extra = new ExtraInfo(); return this.extra; }
   //the reference to the extra info is only instantiated if it is really needed
   private ExtraInfo extra;

   public interface Iterator
   {
      public boolean hasNext();

      public FndAttribute next();
   }

   protected FndAttribute()
   {
   }

   /**
    * Used for creating 'unknown' attribute.
    */
   protected FndAttribute(String name)
   {
      this.meta = new FndAttributeMeta(FndAttributeType.TEXT,name);
   }

   /**
    * Used whem parsing.
    */
   protected FndAttribute(String type, String name)
   {
      FndAttributeType attrType = FndAttributeType.toAttributeType(type);
      if (attrType==null)
      {
         attrType = FndAttributeType.UNKNOWN;
         this.getOrCreateExtraInfo().type = type;
      }
      this.meta = new FndAttributeMeta(attrType,name);
      this.setExistent();
   }

   protected FndAttribute(String type, String name, Object value)
   {
      this(type,name);
      this.value = value;
      this.set();
   }

   protected FndAttribute(FndAttributeType type)
   {
      this.meta = new FndAttributeMeta(type);
   }

   protected FndAttribute(FndAttributeType type,String name)
   {
      this.meta = new FndAttributeMeta(type,name);
   }

   protected FndAttribute(FndAttributeType type,String name,Object value)
   {
      this(type,name);
      this.value = value;
      this.set();
      this.setExistent();
   }

   protected FndAttribute(FndAttributeMeta meta)
   {
      this.meta = meta;
      if (meta.isMandatory())   this.setMandatory(true);
      if (!meta.isUpdateAllowed()) this.setUpdateAllowed(false);
   }

   protected FndAttribute(FndAttributeMeta meta, Object value)
   {
      this(meta);
      this.value = value;
      this.set();
      this.setExistent();
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      return new FndAttribute(meta);
   }

   private boolean isFlagSet(int flag)        { return (this.flags&flag)!=0; }
   private void    setFlag(int flag)          { this.flags |= flag;          }
   private void    unsetFlag(int flag)        { this.flags &= ~flag;         }

   private int getQrc()         { return (this.flags&QRC_MASK)>>>QRC_SHIFT; }
   private void setQrc(int ordinal)
   {
      this.flags = (this.flags&QRC_CLEAR_MASK) | (ordinal<<QRC_SHIFT);
   }

   /**
    * Sets the invalid value info and marks the attribute as existent.
    */
   final public void setInvalidValueInfo( String info ) { this.getOrCreateExtraInfo().invalidValueInfo = info; this.setExistent(); }
   /**
    * Add (concatenate) a invalid value message to existing messages.
    */
   final public void addInvalidValueInfo( String info )
   {
      this.getOrCreateExtraInfo();
      if (this.extra.invalidValueInfo==null) this.extra.invalidValueInfo = info;
      else this.extra.invalidValueInfo += "\r\n"+info;
      this.setExistent();
   }
   /**
    * Returns the invalid value info, or null if none is present.
    */
   final public String getInvalidValueInfo() { return this.extra==null ? null : this.extra.invalidValueInfo; }

   final public void invalidate( String msg )                                                                        { final String info = FndTranslation.translate(msg);                           this.addInvalidValueInfo(info); }
   final public void invalidate( String msg, String p1 )                                                             { final String info = FndTranslation.translate(msg,p1);                        this.addInvalidValueInfo(info); }
   final public void invalidate( String msg, String p1, String p2 )                                                  { final String info = FndTranslation.translate(msg,p1,p2);                     this.addInvalidValueInfo(info); }
   final public void invalidate( String msg, String p1, String p2, String p3 )                                       { final String info = FndTranslation.translate(msg,p1,p2,p3);                  this.addInvalidValueInfo(info); }
   final public void invalidate( String msg, String p1, String p2, String p3, String p4 )                            { final String info = FndTranslation.translate(msg,p1,p2,p3,p4);               this.addInvalidValueInfo(info); }
   final public void invalidate( String msg, String p1, String p2, String p3, String p4, String p5 )                 { final String info = FndTranslation.translate(msg,p1,p2,p3,p4,p5);            this.addInvalidValueInfo(info); }
   final public void invalidate( FndTranslatableText msg )                                                            { this.addInvalidValueInfo(msg!=null ? msg.translate() : null); }
   final public void invalidate( FndTranslatableText msg, String p1 )                                                 { this.addInvalidValueInfo(msg!=null ? msg.translate(p1) : null); }
   final public void invalidate( FndTranslatableText msg, String p1, String p2 )                                      { this.addInvalidValueInfo(msg!=null ? msg.translate(p1,p2) : null); }
   final public void invalidate( FndTranslatableText msg, String p1, String p2, String p3 )                           { this.addInvalidValueInfo(msg!=null ? msg.translate(p1,p2,p3) : null); }
   final public void invalidate( FndTranslatableText msg, String p1, String p2, String p3, String p4 )                { this.addInvalidValueInfo(msg!=null ? msg.translate(p1,p2,p3,p4) : null); }
   final public void invalidate( FndTranslatableText msg, String p1, String p2, String p3, String p4, String p5 )     { this.addInvalidValueInfo(msg!=null ? msg.translate(p1,p2,p3,p4,p5) : null); }

   final public boolean checkValuePresent() throws ValidationException
   {
      return checkValuePresent((FndTranslatableText)null,true);
   }

   final public boolean checkValuePresent( boolean abort ) throws ValidationException
   {
      return checkValuePresent((FndTranslatableText)null,abort);
   }

   final public boolean checkValuePresent( String msg ) throws ValidationException
   {
      return checkValuePresent(msg,true);
   }

   final public boolean checkValuePresent( FndTranslatableText msg ) throws ValidationException
   {
      return checkValuePresent(msg,true);
   }

   /**
    * @return true if check passed, otherwise false if invalidate called
    */
   final public boolean checkValuePresent( String msg, boolean abort ) throws ValidationException
   {
      if ((isSet() && isNull()) || !isSet())
      {
         if (msg==null)
            validationError(abort,Texts.MUSTHAVEVALUE,meta.getFullName(),null,null,null,null);
         else
            validationError(abort,msg,meta.getFullName(),null,null,null,null);
         return false;
      }
      return true;
   }

   /**
    * @return true if check passed, otherwise false if invalidate called
    */
   final public boolean checkValuePresent( FndTranslatableText msg, boolean abort ) throws ValidationException
   {
      if (msg==null) msg = Texts.MUSTHAVEVALUE;
      if ((isSet() && isNull()) || !isSet())
      {
         validationError(abort,msg,meta.getFullName(),null,null,null,null);
         return false;
      }
      return true;
   }

   //Range checks are not implemented
   final public void checkRange() throws ValidationException
   {
   }

   final public void checkRange( boolean abort )
   {
   }

   final public void checkRange( String msg )
   {
   }

   final public void checkRange( FndTranslatableText msg )
   {
   }

   final public void checkRange( String smsg, boolean abort )
   {
   }

   final public void checkRange( FndTranslatableText msg, boolean abort )
   {
   }

   final public void checkNotModified() throws ValidationException
   {
      this.checkNotModified((FndTranslatableText)null,true);
   }

   final public void checkNotModified( boolean abort ) throws ValidationException
   {
      this.checkNotModified((FndTranslatableText)null,abort);
   }

   final public void checkNotModified( String msg ) throws ValidationException
   {
      this.checkNotModified(msg,true);
   }

   final public void checkNotModified( FndTranslatableText msg ) throws ValidationException
   {
      this.checkNotModified(msg,true);
   }

   final public void checkNotModified( String msg, boolean abort ) throws ValidationException
   {
      if (isDirty())
      {
         if (msg==null)
            validationError(abort,Texts.NOMODIFY,meta.getFullName(),null,null,null,null);
         else
            validationError(abort,msg,meta.getFullName(),null,null,null,null);
      }
   }

   final public void checkNotModified( FndTranslatableText msg, boolean abort ) throws ValidationException
   {
      if (isDirty())
      {
         if (msg==null) msg = Texts.NOMODIFY;
         validationError(abort,msg,meta.getFullName(),null,null,null,null);
      }
   }

   /**
    * Validates attribute for missing mandatory values, wrong capitalization etc.
    */
   public final void validate() throws ValidationException
   {
      this.validate(true);
   }

   /**
    * Validates attribute for missing mandatory values, wrong capitalization etc.
    * @param abort if false then attributes causing validation errors will be marked as invalid
    */
   public final void validate( boolean abort ) throws ValidationException
   {
      //If not set why bother
      if (!isDirty()) return;

      //The attribute should always have a reference to its owner except if it is an attribute in an aggregate array
      if (this.rec==null && this instanceof FndAggregate) return;
      assert this.rec != null;

      FndRecordState state = this.rec.getState();
      if (state==FndRecordState.MODIFIED_RECORD && !this.isCompound() && this.isDirty() && !this.isUpdateAllowed())
      {
         validationError(abort,Texts.VALIDATEATTRUPDATE,this.getName(),null,null,null,null);
         return;
      }

      //Validate that value is set if mandatory
      //This happens either because it is defined as mandatory in meta or if set manually.
      if (meta.isMandatory() || this.isMandatory())
      {
         if (state==FndRecordState.NEW_RECORD)
         {
            if (!meta.isServerGenerated() && !meta.isEntityAttribute() && !(this instanceof FndGuid))
            {
               if (!this.checkValuePresent(abort)) return;
            }
         }
         else if (state==FndRecordState.MODIFIED_RECORD)
         {
            if (!this.checkValuePresent(abort)) return;
         }
      }

      this.checkFormat(abort);

      //If update is not allowed, inserting new records into an existing array or aggregate is invalid
      if (this.getType() == FndAttributeType.ARRAY)
      {
         FndAbstractArray arr = (FndAbstractArray)this;
         for (int i = 0; i < arr.size(); i++)
         {
            FndAbstractRecord record = arr.getInternalRecords().get(i);
            if (state != FndRecordState.NEW_RECORD && !this.isUpdateAllowed()) //already contains records -> INSERT = invalid
            {
               if (record.getState() == FndRecordState.NEW_RECORD)
               {
                  validationError(true,Texts.VALIDATEARRINSERT,this.getName(),null,null,null,null);
               }
            }
            record.validate(abort);
         }
      }
      else if (this.getType() == FndAttributeType.AGGREGATE)
      {
         FndAbstractAggregate aggr = (FndAbstractAggregate)this;
         FndAbstractRecord record = aggr.internalGetRecord();
         if (record!=null)
         {
            if (state != FndRecordState.NEW_RECORD && !this.isUpdateAllowed())
            {
               if (record.getState() == FndRecordState.NEW_RECORD)
               {
                  validationError(true,Texts.VALIDATEAGGINSERT,this.getName(),null,null,null,null);
               }
            }
            record.validate(abort);
         }
      }
   }

   /**
    * Validates attribute for missing mandatory values.
    * Used to just validate mandatory values.
    */
   final void validateMandatory() throws ValidationException
   {
      this.validateMandatory(true);
   }

   /**
    * Validates attribute for missing mandatory values.
    * Used to just validate mandatory values.
    * @param abort if false then attributes causing validation errors will be marked as invalid
    */
   final void validateMandatory( boolean abort ) throws ValidationException
   {
      if (this.isMandatory()) this.checkValuePresent(abort);
      if (this instanceof FndAbstractArray)
      {
         FndAbstractArray arr = (FndAbstractArray)this;
         for (int i=0; i<arr.size(); i++)
            arr.internalGet(i).validateMandatory(abort);
      }
      else if (this instanceof FndAbstractAggregate)
      {
         if (this.isNull()) return;
         FndAbstractRecord rec = ((FndAbstractAggregate)this).internalGetRecord();
         if (rec!=null) rec.validateMandatory(abort);
      }
   }

   public final void checkFormat() throws ValidationException
   {
      this.checkFormat(true);
   }

   public final void checkFormat( boolean abort ) throws ValidationException
   {
      if (!this.isNull() && meta.isUpperCase() && (meta.getType()==FndAttributeType.ALPHA||meta.getType()==FndAttributeType.TEXT))
         this.checkUpperCase(abort);
   }

   public final void checkUpperCase() throws ValidationException
   {
      this.checkUpperCase(true);
   }

   public final void checkUpperCase( boolean abort ) throws ValidationException
   {
      if (!value.toString().equals(value.toString().toUpperCase()))
      {
         validationError(abort,Texts.UPPERVALUE,value.toString(),meta.getFullName(),null,null,null);
      }
   }

   private void validationError( boolean abort, String msg, String p1, String p2, String p3, String p4, String p5 ) throws ValidationException
   {
      if (abort)
         throw new ValidationException(null,msg,p1,p2,p3,p4,p5);
      else
         invalidate(msg,p1,p2,p3,p4,p5);
   }

   private void validationError( boolean abort, FndTranslatableText msg, String p1, String p2, String p3, String p4, String p5 ) throws ValidationException
   {
      if (abort)
         throw new ValidationException(null,msg,p1,p2,p3,p4,p5);
      else
         invalidate(msg,p1,p2,p3,p4,p5);
   }

   /**
    * @return length of the string value for ALPHA and TEXT attributes, otherwise -1
    */
   public int getLength()
   {
      if (!this.isNull() && (meta.getType()==FndAttributeType.ALPHA||meta.getType()==FndAttributeType.TEXT))
         return value.toString().length();
      else
         return -1;
   }

   public final FndAbstractRecord getParentRecord()
   {
      return this.rec;
   }

   protected final void setParentRecord( FndAbstractRecord rec )
   {
      this.rec = rec;
   }

   protected void assign( FndAttribute from ) throws SystemException
   {
      try
      {
         if (from.isSet())
            this.internalSetValue(from.cloneValue());
      }
      catch (CloneNotSupportedException e)
      {
         throw new SystemException(e,"ATTRASSIGN:Could not assign &1 to &2.",from.getName(),this.getName());
      }
   }

   protected void copy( FndAttribute target, boolean cloning ) throws CloneNotSupportedException, SystemException
   {
      target.flags = this.flags;
      target.extra = this.extra==null ? null : (ExtraInfo)this.extra.clone();
      if (cloning)
         target.value = this.cloneValue();
      else
         target.value  = this.value;
   }

   protected Object cloneValue() throws CloneNotSupportedException
   {
      return this.value; //this is a immutable (no need to deep clone)
   }

   public Object clone() throws CloneNotSupportedException
   {
      FndAttribute attr = (FndAttribute)super.clone();
      attr.rec = null; //set parent to null since a new object was created
      attr.value = cloneValue();
      attr.extra = this.extra==null ? null : (ExtraInfo)this.extra.clone();
      return attr;
   }

   public final String getName()
   {
      return meta.getName();
   }

   protected final void setName(String name)
   {
      meta.setName(name);
   }

   public final FndAttributeType getType()
   {
      if (this.meta!=null) return meta.getType();
      return null;
   }

   protected final void setType( FndAttributeType type )
   {
      meta.setType(type);
   }

   protected final FndAttributeType[] getInnerTypes()
   {
      return meta.getInnerTypes();
   }

   protected final String[] getColumns()
   {
      return meta.getColumns();
   }

   public final String getState()
   {
      if (this.extra!=null && this.extra.unknownState!=null) return extra.unknownState;

      String state = "";
      if (isDirty())
         state = "*";
      else if (isQuery())
      {
         state = "Q";
         state += FndQueryResultCategory.getInstance(getQrc()).toString();
      }

      if (isMandatory()) state += "M";
      if (!isUpdateAllowed()) state += "N";

      return state;
   }

   final public void setState(String state)
   {
      if (state==null)
      {
         this.setQuery(false);
         this.include();
         this.setDirty(false);
      }
      else if ("IN".equals(state)||"OUT".equals(state)||"IN_OUT".equals(state)||state.startsWith("__")) //unknown state
      {
         getOrCreateExtraInfo().unknownState = state;
      }
      else
      {
         //Determine and set
         this.setQuery(state.indexOf("Q")>=0);
         this.include(FndQueryResultCategory.getInstance(state));
         this.setDirty(state.indexOf("*")>=0);
         this.setMandatory(state.indexOf("M")>=0);
         this.setUpdateAllowed(state.indexOf("N")<0);
      }
   }

   final public FndAttributeMeta getMeta()
   {
      return this.meta;
   }

   final public boolean isKey()
   {
      return meta.isKey();
   }

   /**
    * Returns <code>true</code> if the attribute is marked DIRTY. The use of the method is limited.
    * @return <code>true</code> if attribute is dirty, otherwise <code>false</code>
    */
   public final boolean isDirty()
   {
      return isFlagSet(DIRTY);
   }

   public boolean isVector()
   {
      return false;
   }

   /**
    * Returns <code>true</code> if the attribute exists.
    * @return <code>true</code> if attribute exists, otherwise <code>false</code>
    */
   final public boolean exist()
   {
      return isFlagSet(EXIST);
   }

   public void clear()
   {
      value = null;
      flags = QUERY | UPDATEALLOWED;
      extra = null;
   }

   /**
    * Sets the exist-flag to <code>false</code>.
    */
   public void setNonExistent()
   {
      unsetFlag(EXIST);
   }

   public final void setExistent()
   {
      setFlag(EXIST);
   }

   final void setChangedValue() { setFlag(CHANGED_VALUE); }
   final boolean getChangedValueFlag() { return isFlagSet(CHANGED_VALUE); }

   /**
    * Returns <code>true</code> if the attribute is allowed to be updated, otherwise <code>false</code>.
    * For a non-compound attribute in a new record, update is allowed unless the attribute is server generated.
    * @return <code>true</code> if update allowed, otherwise <code>false</code>
    */
   public final boolean isUpdateAllowed()
   {
      if (rec==null || this.isCompound()) return isFlagSet(UPDATEALLOWED);
      FndRecordState state = rec.getState();
      if (state==FndRecordState.NEW_RECORD)
         return !meta.isServerGenerated(); // NEW_RECORD
      return isFlagSet(UPDATEALLOWED);
   }

   /**
    * Marks the attribute as updateable/non-updateable when inserted/update. Also known as "NO_UPDATE" feature.
    * Non key attributes can be marked as non-updateable to prevent them from being updated to new values. Mostly this
    * can be done to fields like "LAST_MODIFIED_BY" columns.
    * @param updateable if <code>true</code> update is allowed, otherwise <code>false</code>
    */
   final public void setUpdateAllowed(boolean updateable)
   {
      if (updateable)
         setFlag(UPDATEALLOWED);
      else
      {
         unsetFlag(UPDATEALLOWED);
         this.setExistent();
      }
   }

   /**
    * Returns <code>true</code> if the attribute is mandatory, otherwise <code>false</code>.
    * @return <code>true</code> if attribute is mandatory, otherwise <code>false</code>
    */
   final public boolean isMandatory()
   {
      return isFlagSet(MANDATORY);
   }

   final public void setMandatory(boolean mandatory)
   {
      if (mandatory)
      {
         setFlag(MANDATORY);
         this.setExistent();
      }
      else
         unsetFlag(MANDATORY);
   }

   final void setNotInstalled()             { setFlag(NOT_INSTALLED);   }
   final boolean isNotInstalled()           { return isFlagSet(NOT_INSTALLED);       }

   /**
    * Marks the attribute as modified.
    */
   final public void setDirty()                 { setDirty(true); }
   final public void setDirty(boolean dirty)
   {
      if (dirty) { setFlag(DIRTY); this.setExistent(); } else unsetFlag(DIRTY);
      if (dirty && rec!=null)
         rec.propagateModify(this.isCompound());
   }

   final public void setQuery(boolean query)
   {
      if (query)
         setFlag(QUERY);
      else
         unsetFlag(QUERY);
   }

   final public boolean isQuery()
   {
      return isFlagSet(QUERY);
   }

   final public void exclude() { this.include(FndQueryResultCategory.EXCLUDE); }
   final public void include() { this.include(FndQueryResultCategory.INCLUDE); }

   final public void include(FndQueryResultCategory category)
   {
      this.setQrc(category.getOrdinal());
      this.setExistent();
   }

   final public boolean isExcluded()
   {
      return getQrc()==FndQueryResultCategory.EXCLUDE.getOrdinal();
   }

   /**
    * Returns <code>true</code> if the attribute contains a null value.
    * @return <code>true</code> if attribute has a null value, otherwise <code>false</code>
    */
   public boolean isNull()
   {
      return value==null;
   }

   public void setNull()
   {
      internalSetValue(null);
   }

   /**
    * Sets the value of this attribute.
    * @param value the value to set or null if the attribute should be NULL
    */
   protected final void internalSetValue(Object value)
   {
      this.value = value;
      this.set();
      this.setDirty();
      this.setExistent();
      this.setQuery(false);
      this.setChangedValue();
   }

   /**
    * Returns the value of this attribute.
    * @return value of this attribute
    */
   protected final Object internalGetValue()
   {
      return this.value;
   }

   public String toString()
   {
      if (value!=null)
         return value.toString();
      else
         return null;
   }

   protected String toDatabaseString()
   {
      return toString();
   }

   protected void formatValue(FndTokenWriter stream,boolean releaseMemory) throws ParseException
   {
      stream.write('\u0015');
      String toSerialize;
      if (meta.isEncrypted())
      {
         try
         {
            toSerialize = FndEncrypter.encrypt(this.toString());
         }
         catch (EncryptionException e)
         {
            throw new ParseException("ENCRYPTERROR: Error during encrypting attribute (&1) of record (&2): &3",
                  this.getName(), rec.getName(), e.getMessage());
         }
      }
      else
      {
         toSerialize = this.toString();
      }

      if (getType()!=FndAttributeType.TEXT && getType()!=FndAttributeType.ALPHA)
         stream.write(toSerialize);
      else
         stream.writeStringToken(toSerialize);
      if (releaseMemory) value=null; //free expensive Strings and arrays
   }

   int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode)
   {
      int size = 0;

      final FndAttributeType type = getType();
      if (type==FndAttributeType.ALPHA || type==FndAttributeType.ENUMERATION)
         size += toString().length();
      else if (type==FndAttributeType.TEXT)
         size += toString().length()*105/100;
      else if (type==FndAttributeType.BINARY || type==FndAttributeType.SIMPLE_ARRAY)
      {
         final int len = ((FndBinary)this).getLength();
         size += len/3*4;
         if (len%3>0) size +=4;
      }
      else if (type==FndAttributeType.BOOLEAN)
         size += 5;
      else if (type==FndAttributeType.DATE)
         size += 10;
      else if (type==FndAttributeType.DECIMAL)
         size += 20;
      else if (type==FndAttributeType.INTEGER)
         size += 4;
      else if (type==FndAttributeType.NUMBER)
         size += 6;
      else if (type==FndAttributeType.TIME)
         size += 8;
      else if (type==FndAttributeType.TIMESTAMP)
         size += 18;
      else if (type==FndAttributeType.UNKNOWN)
         size += toString().length();

      return size;
   }

   /**
    Formats the attribute (name, type, state, invalid value info, count and value) to a token stream.
    @param stream Output stream where the attribute is written
    @param mode   Undefined or changed values should be serialized.
    @exception ParseException exceptions thrown during formatting
    */
   void format( FndTokenWriter stream, FndAbstractRecord.ChangedValueMode mode, boolean releaseMemory ) throws ParseException
   {
      String name;
      if ((name=getName())!=null)
      {
         stream.write('\u0018'); // Name
         stream.write(name);
      }

      FndAttributeType type;
      if ((type=getType())!=null)
      {
         if (type==FndAttributeType.UNKNOWN)
         {
            if (this.extra!=null && this.extra.type!=null)
            {
               stream.write('\u0017'); // Type
               stream.write(this.extra.type);
            }
         }
         else
         {
            String typeString = type.toString();
            stream.write('\u0017');
            if (getType()!=FndAttributeType.ALPHA && getType()!=FndAttributeType.TEXT)
               stream.write(typeString);
            else
               stream.writeStringType(typeString);
         }
      }

      String state = this.getState();
      if (!"".equals(state))
      {
         stream.write('\u0016'); // State
         stream.write(state); // State
      }

      //Invalid value info
      if (this.extra!=null && this.extra.invalidValueInfo!=null)
      {
         stream.write('\u0012');
         stream.write(this.extra.invalidValueInfo);
      }
      //Count replaces the value when present
      if (this.extra!=null && this.extra.count>=0)
      {
         stream.write('\u0011');
         stream.write(String.valueOf(this.extra.count));
      }
      else
      {
         if (mode==FndAbstractRecord.SERIALIZE_CHANGED_VALUE && isFlagSet(CHANGED_VALUE)) stream.write('\u0010'); // Marker for changed value

         if (mode==FndAbstractRecord.SERIALIZE_UNCHANGED_VALUE && !isFlagSet(CHANGED_VALUE)) stream.write('\u000f'); // Marker for unchanged value
         else if (!isSet()) stream.write('\u0013'); // UNSET
         else if (isNull()) stream.write('\u0014'); // NULL
         else this.formatValue(stream,releaseMemory);
      }
   }

   int serializedSize(FndAbstractRecord.ChangedValueMode changedValueMode)
   {
      int size = 0;

      String name = getName();
      if (name != null)
         size += name.length()+1;

      FndAttributeType type = getType();
      if (type != null)
         size += type.toString().length()+1;

      size += 3;

      String invalidValueInfo = getInvalidValueInfo();
      if (invalidValueInfo != null)
         size += invalidValueInfo.length()+1;

      boolean attrValue = !this.isNull();
      if (attrValue && !this.getChangedValueFlag() && changedValueMode==FndAbstractRecord.SERIALIZE_UNCHANGED_VALUE)
         attrValue = false;

      if (changedValueMode==FndAbstractRecord.SERIALIZE_CHANGED_VALUE && isFlagSet(CHANGED_VALUE))
         size += 1; // Marker for changed value

      if (attrValue)
         size += this.serializedValueSize(changedValueMode)+1;
      else
         size += 1; // Marker for unchanged value or unset or null

      return size;
   }

   public void parseString( String value ) throws ParseException
   {
      if (value==null || value.length()==0)
         this.value = null;
      else if (meta.isEncrypted())
      {
         try
         {
            this.value = FndEncrypter.decrypt(value);
         }
         catch (EncryptionException e)
         {
            throw new ParseException(e, "DECRYPTERROR: Error during decrypting attribute (&1) of record (&2): &3",
                  this.getName(), rec.getName(), e.getMessage());
         }
      }
      else
         this.value = value;

      this.set();
      this.setExistent();
   }

   public void parseXmlString(String value) throws ParseException
   {
      parseString(value);
   }

   protected void parseDatabaseString(String value) throws ParseException
   {
      parseString(value);
      this.setChangedValue(); // to make this appear as a set value not db mapped if formatted to a stream after the database load
   }

   protected void parseBuffer(FndTokenReader stream)throws ParseException
   {
   }

   protected void parse( FndTokenReader stream ) throws ParseException
   {
      String type  = null;
      String state = null;
      String invalidValueInfo = null;

      this.setExistent();

      // Name
      char delimiter = stream.getDelimiter();
      if (delimiter=='\u0018')
      {
         String name = stream.getToken();
         this.setName(name);
         delimiter = stream.getDelimiter();
      }

      // Type
      if (delimiter=='\u0017')
      {
         type = stream.getToken();
         FndAttributeType attrType = FndAttributeType.toAttributeType(type);
         this.setType(attrType);
         //Set flag to length prefixed or trailing
         if (this instanceof FndAbstractString && ("LPA".equals(type)||"LPT".equals(type)))
         {
            ((FndAbstractString)this).setLengthPrefixed();
         }
         delimiter = stream.getDelimiter();
      }

      // State
      if (delimiter=='\u0016')
      {
         state = stream.getToken();
         this.setState(state);
         delimiter = stream.getDelimiter();
      }

      // Invalid value info
      if (delimiter=='\u0012')
      {
         invalidValueInfo = stream.getToken();
         delimiter = stream.getDelimiter();
      }

      //Count info
      if (delimiter=='\u0011')
      {
         String str = stream.getToken();
         try
         {
            this.setCount(Integer.parseInt(str));
         }
         catch (NumberFormatException nfe)
         {
            throw new ParseException(nfe,"PARSECOUNT:Invalid format for attribute count [&1].",str);
         }
      }
      else
      {
         if (delimiter=='\u0010')
         {
            this.setChangedValue();
            //Read the next delimiter
            delimiter = stream.getDelimiter();
         }
         switch (delimiter)
         {
            case '\u000f':
               throw new ParseException("UNCHANGED_VALUE_MARKER: Parsing of UNCHANGED_VALUE_MARKER is not supported on server-side");
            case '\u0013': this.unset(); break; // UNSET
            case '\u0014': this.value=null; this.set(); break; // NULL
            case '\u0015':
               if (this instanceof FndBinary && meta.isEncrypted())
               {
                  // FndBinary.formatValue writes an encrypted value as encrypted Base64 text.
                  try
                  {
                     ((FndBinary)this).parseString(FndEncrypter.decrypt(stream.getToken()));
                  }
                  catch (EncryptionException e)
                  {
                     throw new ParseException(e, "DECRYPTERROR: Error during decrypting attribute (&1) of record (&2): &3",
                           this.getName(), rec.getName(), e.getMessage());
                  }
               }
               else if (this instanceof FndBinary)
                  ((FndBinary)this).setBinaryValue(stream.getBinaryToken());
               else if (this instanceof FndAbstractString && ((FndAbstractString)this).isLengthPrefixed()) //fixed or trailing length prefixed strings
                  this.parseString(stream.getLPStringToken());
               else
                  this.parseString(stream.getToken());
               break;
            case '\u001a':
               //Raw types reading
               break;
            case '\u001b':
               //Raw types reading
               this.parseBuffer(stream);
               break;
            default:
               throw new ParseException("Expecting '*', '=' or '(' but found character code "+(int)delimiter);
         }
      }
      if (invalidValueInfo!=null) getOrCreateExtraInfo().invalidValueInfo = invalidValueInfo;
   }

   protected void formatAttributeToXml(FndXmlSerializer s, FndAttribute customAttr,
                                       FndAttributeXmlFormatter customFormatter) throws ParseException
   {
      if (!exist())
         return;

      FndXmlElementAttributeList attributes = new FndXmlElementAttributeList();
      if (s.isFlagSet(FndXmlSerializer.FLAG_DATATYPE_INFO))
         attributes.add("ifsrecord:datatype", meta.getType().getName());
      if (isDirty() && s.isFlagSet(FndXmlSerializer.FLAG_DIRTY_INFO))
         attributes.add("ifsrecord:dirty", "true");
      if (isExcluded() && s.isFlagSet(FndXmlSerializer.FLAG_EXCLUDE_INFO))
         attributes.add("ifsrecord:exclude", "1");

      if (isNull())
      {
         attributes.add("xsi:nil", "1");
         s.addElement(getName(), attributes);
         s.newLine();
      }
      else
      {
         s.startElement(this.getName(), attributes);
         if (this==customAttr)
            customFormatter.formatAttributeValue(this, ((FndXmlStreamSerializer)s).getWriter());
         else
            formatValueToXml(s);
         s.endElement(this.getName());
         s.newLine();
         if (s.destroyFormattedRecords())
            value = null; //free expensive strings and arrays
      }
   }

   /**
    * Format value of attribute to XML.
    * @param s The XML serializer instance to format to.
    * @throws ParseException in case value is encrypted and an error occurs during encryption.
    */
   protected void formatValueToXml(FndXmlSerializer s) throws ParseException
   {
      if (meta.isEncrypted())
      {
         try
         {
            s.append(s.encode(FndEncrypter.encrypt(this.toString())));
         }
         catch (EncryptionException e)
         {
            throw new ParseException(e, "ENCRYPTERROR: Error during encrypting attribute (&1) of record (&2): &3",
                  this.getName(), rec.getName(), e.getMessage());
         }
      }
      else
      {
         s.append(s.encode(this.toString()));
      }
   }

   public int compareTo(FndAttribute attr)
   {
      return 0;
   }

   public boolean isCompound()
   {
      return false;
   }

   protected FndSqlValue toFndSqlValue()
   {
      return null;
   }

   protected void setSqlValue(FndSqlData sd, int column) throws IfsException
   {
   }

   public final boolean isPartOfPrimaryKey()
   {
      FndAttribute key = null;
      FndAttribute.Iterator keys = rec.keys();
      while (keys.hasNext())
      {
         key = keys.next();
         if (this==key) return true;
      }
      return false;
   }

   protected FndSqlType getSqlType()
   {
      return null;
   }

   public boolean isLong()
   {
      return false;
   }

   public final boolean isSet()
   {
      return isFlagSet(SET);
   }

   final protected void set()
   {
      setFlag(SET);
      if (this.extra!=null) this.extra.invalidValueInfo = null; //is a invalid value info is present it is removed when value is set.
   }

   final protected void unset()
   {
      unsetFlag(SET);
   }

   public final boolean hasValue()
   {
      return exist() && isSet() && !isNull();
   }

   /**
    * Used to set the count of return value rows for the row.
    */
   final void setCount(int count) { getOrCreateExtraInfo().count = count; this.setExistent(); }
   //Used to get the count of return value rows for the row
   int getCount()    { if (this.extra==null) return -1; return this.extra.count; }

   public final FndQueryResultCategory getResultCategory()
   {
      return FndQueryResultCategory.getInstance(getQrc());
   }

   /**
    *    Create a FndSimpleCondition between two values.
    *    @return FndSimpleCondition with the specified values and operator BETWEEN
    */
   protected FndSimpleCondition  createBetweenCondition(Object value1, Object value2)
   {
      ArrayList<Object> l = new ArrayList<Object>(2);
      l.add(value1);
      l.add(value2);
      return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, l);
   }

   /**
    *    Create a FndSimpleCondition with a value.
    *    @return FndSimpleCondition with the specified value and operator EQUAL
    */
   protected FndSimpleCondition  createEqualCondition(Object value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, value);
   }

   /**
    *    Create a FndSimpleCondition with a value.
    *    @return FndSimpleCondition with the specified value and operator GREATER_THAN
    */
   protected FndSimpleCondition  createGreaterThanCondition(Object value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, value);
   }

   /**
    *    Create a FndSimpleCondition with a value.
    *    @return FndSimpleCondition with the specified value and operator GREATER_THAN_OR_EQUAL
    */
   protected FndSimpleCondition  createGreaterThanOrEqualCondition(Object value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, value);
   }

   /**
    *    Create a FndSimpleCondition with a value.
    *    @return FndSimpleCondition with the specified value and operator LESS_THAN
    */
   protected FndSimpleCondition  createLessThanCondition(Object value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, value);
   }

   /**
    *    Create a FndSimpleCondition with a value.
    *    @return FndSimpleCondition with the specified value and operator LESS_THAN_OR_EQUAL
    */
   protected FndSimpleCondition  createLessThanOrEqualCondition(Object value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, value);
   }

   /**
    *    Create a FndSimpleCondition with a value.
    *    @return FndSimpleCondition with the specified value and operator NOT_EQUAL
    */
   protected FndSimpleCondition  createNotEqualCondition(Object value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, value);
   }

   final String getPath()
   {
      FndAbstractRecord parent = this.rec;

      if (parent==null)
         return this.getName();

      final StringBuilder path = new StringBuilder();

      FndAttribute container = null;
      path.insert(0,this.getName());
      path.insert(0,".");
      path.insert(0,parent.getName());
      container = parent.getContainer();
      while (container!=null)
      {
         path.insert(0,".");
         if (container instanceof FndAbstractAggregate)
            path.insert(0,"(0)");
         else if (container instanceof FndAbstractArray)
         {
            FndAbstractArray array = ((FndAbstractArray)container);
            path.insert(0,"("+array.internalIndexOf(parent)+")");
         }
         if (container.getName()!=null)
         {
            path.insert(0,container.getName());
            parent = container.getParentRecord();
            if (parent!=null)
            {
               path.insert(0,".");
               path.insert(0,parent.getName());
               container = parent.getContainer();
            }
            else
               container = null;
         }
         else
            container = null;
      }
      return path.toString();
   }

   public final Iterator sortFieldIterator()
   {
      return new Iterator()
           {
              FndAttribute attr = FndAttribute.this;
              public boolean hasNext() { return attr!=null; }
              public FndAttribute next() { FndAttribute tmp = attr; attr = null; return tmp; }
           };
   }

   /**
    * Used to build sort orders. Use: attr.descending() in FndSort.build(attr1).descending()
    * @return FndDescendingSortField
    */
   public final FndSortField descending()
   {
      return new FndDescendingSortField(this);
   }

   final public FndSort.Direction getSortDirection()
   {
      return FndSort.ASCENDING;
   }
}
