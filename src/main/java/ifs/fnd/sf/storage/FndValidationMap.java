package ifs.fnd.sf.storage;

import ifs.fnd.record.FndValidation;
import ifs.fnd.record.FndView;
import ifs.fnd.util.ResetableListMap;

import java.util.Iterator;

/**
 * A map keyed on view type, maintains a set of validation rules associated to each type.
 */
public class FndValidationMap
{
   private final ResetableListMap<Class<?>,FndValidation> map = ResetableListMap.newMap(FndValidationMap.class.getSimpleName());


   @SuppressWarnings("unchecked")
   public <V extends FndView> void addRules( FndValidation<V> rules )
   {
      // Rules are keyed on the view class they declare, not on a class given by the caller.
      map.add( rules.getViewClass(), rules );
   }


   /**
    * Applies the validation rules registered for the class of the given view and for each of its
    * superclasses, until the base class FndView has been reached.
    */
   @SuppressWarnings("unchecked")
   public <V extends FndView> void applyRules( V view )
   {
      Class clazz = view.getClass();
      // Starts with the runtime class and stops when the superclass is FndView, so rules
      // registered for FndView itself are never applied.
      do {
         Iterator<FndValidation> iter = map.iterator(clazz);
         while (iter.hasNext())
         {
            FndValidation<? super V> rules = iter.next();
            rules.applyRules( view );
         }
         clazz = clazz.getSuperclass();
      }
      while (clazz != FndView.class);
   }

   /**
    * Its constructor is package-private, so instances come from mark and are meant to be passed
    * back to reset.
    */
   public static class State
   {
      private final ResetableListMap.State<FndValidation> state;
      State( ResetableListMap.State<FndValidation> state )
      {
         this.state = state;
      }
   }


   public State mark()
   {
      return new State( map.mark() );
   }

   /**
    * Restores the registered rules to those present when state was marked.
    */
   public void reset( State state )
      throws IllegalStateException
   {
      map.reset( state.state );
   }

   @Override
   public String toString()
   {
      return map.toString();
   }
}
