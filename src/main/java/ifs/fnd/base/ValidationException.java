package ifs.fnd.base;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndUtil;

import java.io.IOException;

/**
 * ValidationException is thrown when invalid data is sent from the client.
 * <p>
 * The invalid record, if given, is formatted and passed to the client
 * as Base64 encoded extra info.
 */
public class ValidationException extends ApplicationException{

   public ValidationException(String extraInfo, FndTranslatableText msg) {
      super(msg);
      // The error code is assigned after the super call, so every constructor reports
      // VALIDATION_ERROR.
      error = "VALIDATION_ERROR";
      this.extraInfo = extraInfo;
   }

   public ValidationException(FndAbstractRecord rec, FndTranslatableText msg, String... params) {
      super(msg,params);
      error = "VALIDATION_ERROR";
      // A null record leaves extraInfo null; a formatting failure surfaces as an unchecked
      // IfsRuntimeException from the constructor.
      setExtraInfo(rec);
   }

   public ValidationException(String msg) {
      super(msg);
      error = "VALIDATION_ERROR";
   }

   public ValidationException(String extraInfo, String msg) {
      super(msg);
      error = "VALIDATION_ERROR";
      this.extraInfo = extraInfo;
   }

   public ValidationException(FndAbstractRecord rec, String msg, String... params) {
      super(msg,params);
      error = "VALIDATION_ERROR";
      setExtraInfo(rec);
   }

   /**
    * The extra info can be used to give hints to the client, typically
    * the invalid record in Base64 encoded buffer format.
    *
    * @return The extra info, may be null.
    */
   @Override
   public String getExtraInfo(){
      return extraInfo;
   }

   private String extraInfo;

   /**
    * Final because constructors call it, so subclasses cannot override it.
    */
   public final void setExtraInfo(FndAbstractRecord rec) {
      if (rec != null) {
         setInvalidRecord(rec);
      }
   }

   public void setInvalidRecord(FndAbstractRecord rec) {
      try {
         // The record is formatted to buffer text, then Base64 encoded for the client.
         extraInfo = FndUtil.toBase64Text(FndBufferUtil.formatRecord(rec));
      } catch (IOException | ParseException e) {
         throw new IfsRuntimeException(e,"FNDSETINVREC:Formatting of invalid record failed: &1",e.getMessage());
      }
   }
}
