/*
 * Records one EJB method call: the bean instance running it, the method name, the
 * TransactionAttribute read from the Method, and an FndTransaction attached later. FndJ2eeContext
 * keeps these records on a stack. It treats the bean of the top entry as the current bean and
 * reads the current transaction from that entry.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.sf.storage.FndTransaction;

import java.lang.reflect.Method;

import javax.ejb.TransactionAttribute;

/**
 * Keeps track of the currently executing ActivityBean object and the transaction for an activity call.
 * Also keeps track of the transaction attribute specified for the current EJB method.
 */
class FndEjbMethod
{
   private final FndAbstractBean bean;
   private final TransactionAttribute attr;
   private final String name;
   /**
    * This is the only mutable field. It stays null until setFndTransaction is called, and toString
    * leaves out the transaction part while it is null.
    */
   private FndTransaction fndTransaction;


   FndEjbMethod( FndAbstractBean bean, Method method )
   {
      this.bean = bean;
      // getAnnotation returns null when the method has no TransactionAttribute, so attr may be
      // null.
      this.attr = method.getAnnotation(TransactionAttribute.class);
      this.name = method.getName();
   }


   TransactionAttribute getTransactionAttribute()
   {
      return attr;
   }


   FndAbstractBean getBean()
   {
      return bean;
   }


   String getName()
   {
      return name;
   }


   String getPackage()
   {
      return bean.getClass().getPackage().getName();
   }


   FndTransaction getFndTransaction()
   {
      return fndTransaction;
   }


   void setFndTransaction( FndTransaction fndTransaction )
   {
      this.fndTransaction = fndTransaction;
   }


   @Override
   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      // For example, bean class Foo in package a.b running save annotated REQUIRED, with no
      // transaction set, gives "[Foo.save/REQUIRED] (a.b)".
      buf.append('[').append(bean.getClass().getSimpleName()).append('.').append(getName());
      if( attr != null )
         buf.append('/').append(attr.value().name());
      buf.append(']');
      if( fndTransaction != null )
         buf.append(" transaction [").append(fndTransaction.getId()).append(']');
      buf.append(" (").append(getPackage()).append(')');
      return buf.toString();
   }
}
