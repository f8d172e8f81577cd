/*
 * Collects, for one entity state, the states reachable from it, the events usable from it, and the
 * record and attribute rules tied to it. Setup code calls addTransition and add to fill the lists.
 * Afterwards checkTransition and isTransitionAllowed test a target state or event against them,
 * applyRules runs the rules over a record, and isRemoveAllowed asks every record rule.
 */
package ifs.fnd.record;

import ifs.fnd.base.SystemException;
import ifs.fnd.service.Util;

import java.util.Iterator;
import java.util.List;

/**
 Defines allowed transitions and rules for a specific state.
 */

public final class FndStateRules
{
   private final List<FndAttributeRule> attributeRules = Util.newArrayList();
   private final List<FndRecordRule> recordRules = Util.newArrayList();
   // List of all states that can be reached from this state.
   private final List<FndEntityState.Enum> transitions = Util.newArrayList();
   // List of all events that can be used from this state
   private final List<FndEntityState.Enum> events = Util.newArrayList();
   private final FndEntityState.Enum state;

   public FndStateRules(FndEntityState.Enum state)
   {
      this.state = state;
   }

   public FndEntityState.Enum getState()
   {
      return state;
   }

   public void addTransition(FndEntityState.Enum toState)
   {
      transitions.add(toState);
   }

   public void addTransition(FndEntityState.Enum toState, FndEntityState.Enum transition)
   {
      addTransition(toState);
      // The event goes into a list kept apart from transitions, so the one-argument overload
      // leaves isTransitionAllowed false for that move.
      events.add(transition);
   }

   public void checkTransition(FndEntityState.Enum toState) throws SystemException
   {
      if( ! transitions.contains(toState))
      {
         // A null state stands for the initial state and is shown by that name in the message.
         String currentState = state == null ? "<initial state>" : state.toString();
         throw new SystemException("CHECKSTATETRANSITION:State transition from state &1 to &2 not allowed", currentState, toState.toString());
      }
   }

   public void add(FndAttributeRule rule)
   {
      attributeRules.add(rule);
   }

   public void add(FndRecordRule rule)
   {
      recordRules.add(rule);
   }

   // Apply all record rules to the record
   private void applyRecordRules(FndAbstractRecord view)
   {
      Iterator recordRulesIterator = recordRules.iterator();
      while (recordRulesIterator.hasNext())
         ((FndRecordRule)recordRulesIterator.next()).applyRules(view, null);
   }

   public void applyRules( FndAbstractRecord view)
   {
      // Record rules run before any attribute rule; each attribute rule then runs on every
      // attribute, so 3 attributes and 2 rules give 6 calls.
      applyRecordRules(view);
      int attrCount = view.getAttributeCount();
      for (int i = 0; i < attrCount; i++)
      {
         FndAttribute attr = view.getAttribute( i );
         Iterator rules = attributeRules.iterator();
         while( rules.hasNext())
         {
            FndAttributeRule r = (FndAttributeRule)rules.next();
            r.applyRules( attr);
         }
      }
   }

   public boolean isRemoveAllowed( FndAbstractRecord view)
   {
      Iterator recordRulesIterator = recordRules.iterator();
      while (recordRulesIterator.hasNext())
      {
         FndRecordRule rule = (FndRecordRule)recordRulesIterator.next();
         // The first refusing rule ends the check; with no record rules, removal is allowed.
         if( !rule.isRemoveAllowed( view ))
            return false;
      }
      return true;
   }
   
   public boolean isTransitionAllowed(FndEntityState.Enum event)
   {
      return events.contains(event);
   }

}
