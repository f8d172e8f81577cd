package ifs.fnd.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * An unsynchronized stack. Elements are indexed from the bottom: get(0) is the
 * element pushed first and get(size() - 1) the top.
 */
public class SimpleStack<T>
{
   private final ArrayList<T> elements = new ArrayList<>();

   public SimpleStack()
   {
   }

   /**
    * Puts an element on top of the stack.
    */
   public void push(T element)
   {
      elements.add(element);
   }

   /**
    * Removes and returns the top element.
    * @throws EmptyStackException if the stack is empty
    */
   public T pop()
   {
      if (elements.isEmpty())
         throw new EmptyStackException();
      return elements.remove(elements.size() - 1);
   }

   /**
    * Returns the top element without removing it.
    * @throws EmptyStackException if the stack is empty
    */
   public T peek()
   {
      if (elements.isEmpty())
         throw new EmptyStackException();
      return elements.get(elements.size() - 1);
   }

   /**
    * Returns true if the stack holds no element.
    */
   public boolean empty()
   {
      return elements.isEmpty();
   }

   /**
    * Returns the number of elements on the stack.
    */
   public int size()
   {
      return elements.size();
   }

   /**
    * Returns the element at the given position, counted from the bottom.
    */
   public T get(int index)
   {
      return elements.get(index);
   }

   @Override
   public String toString()
   {
      return elements.toString();
   }
}
